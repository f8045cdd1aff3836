/*
 * Placeholder screen that only shows the activity_my_promotion layout, with no data or handlers of
 * its own.
 */
package com.fenvetia.chuangxue.module.promotion;

import android.os.Bundle;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;

public class MyPromotionActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_promotion);
    }
}
