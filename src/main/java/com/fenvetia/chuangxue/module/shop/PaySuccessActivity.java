/*
 * Shows the payment-success screen. It prints the order number taken from the launching intent's
 * "orderNum" extra. It offers two exits: one back to the previous screen, and one that opens
 * MainActivity with page 1 and closes this screen.
 */
package com.fenvetia.chuangxue.module.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.MainActivity;

/**
 * Describe:支付成功页面
 */

public class PaySuccessActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_event_detail_title_bar;
    private ImageView iv_pay_success_back;
    private TextView tv_order_num;
    private TextView tv_back_shop;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        bindViews();
        String orderNum = getIntent().getStringExtra("orderNum");
        // A null or empty order number skips the text, so tv_order_num keeps whatever its layout
        // defines.
        if (orderNum != null && !orderNum.equals("")) {
            tv_order_num.setText("您的订单号为:" + orderNum);
        }
    }

    private void bindViews() {
        rl_event_detail_title_bar = (RelativeLayout) findViewById(R.id.rl_event_detail_title_bar);
        iv_pay_success_back = (ImageView) findViewById(R.id.iv_pay_success_back);
        tv_order_num = (TextView) findViewById(R.id.tv_order_num);
        tv_back_shop = (TextView) findViewById(R.id.tv_back_shop);

    }

    /**
     * Compares the clicked view by identity with the bound fields, so it only reacts to views
     * bindViews found.
     */
    public void onClick(View view) {
        if (view == iv_pay_success_back) {
            onBackPressed();
            finish();
        }

        if (view == tv_back_shop) {
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity receives "currentPage" = 1 and decides which page that is. finish()
            // then drops this screen so back does not return to it.
            intent.putExtra("currentPage", 1);
            startActivity(intent);
            finish();
        }
    }

}
