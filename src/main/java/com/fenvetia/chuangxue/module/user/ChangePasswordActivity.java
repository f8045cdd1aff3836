/*
 * Shows two password options and opens SettingPasswordActivity for whichever row is tapped. It
 * passes a type extra that selects the flow: 1 for the change-password row and 2 for the
 * login-password row. onCreate only inflates the layout and binds views; all navigation happens in
 * onClick.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;

public class ChangePasswordActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_change_password_title_bar;
    private ImageView ib_change_password_back;
    private ImageButton ib_change_password_change_password;
    private ImageButton ib_change_password_login_password;

    private LinearLayout ll_login_password;

    private LinearLayout ll_change_password;


    /**
     * Looks up views from activity_change_password; it must run after setContentView.
     */
    private void bindViews() {
        rl_change_password_title_bar = (RelativeLayout) findViewById(R.id.rl_change_password_title_bar);
        ib_change_password_back = (ImageView) findViewById(R.id.ib_change_password_back);
        ib_change_password_change_password = (ImageButton) findViewById(R.id.ib_change_password_change_password);
        ib_change_password_login_password = (ImageButton) findViewById(R.id.ib_change_password_login_password);
        ll_login_password = (LinearLayout) findViewById(R.id.ll_login_password);

        ll_change_password = (LinearLayout) findViewById(R.id.ll_change_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        bindViews();

    }

    /**
     * Routes taps by view id. The back button calls onBackPressed and then finish.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_change_password:
                changePassword();
                break;
            case R.id.ll_login_password:
               loginPassword();
                break;
            case R.id.ib_change_password_back:
                onBackPressed();
                finish();
                break;
        }
    }

    /**
     * Starts SettingPasswordActivity with type 2 for the login-password row. This screen stays
     * underneath, so returning lands back here.
     */
    private void loginPassword() {

        Intent intent=new Intent(ChangePasswordActivity.this,SettingPasswordActivity.class);
        intent.putExtra("type",2);
        startActivity(intent);
    }

    /**
     * Same launch, with type 1 for the change-password row.
     */
    private void changePassword() {
        Intent intent=new Intent(ChangePasswordActivity.this,SettingPasswordActivity.class);
        intent.putExtra("type",1);
        startActivity(intent);
    }
}
