/*
 * Loads the registration agreement from the server and shows it as formatted text. onCreate binds
 * the views and calls getXY, which sends title "WEB_REGISTER" with an empty password. The request
 * runs on the IO scheduler and is observed on the main thread, so the HTML string in the
 * response's "data" field can be set straight into tv_xieyi_content. A request failure only shows
 * the generic network error toast. The back button closes the screen.
 */
package com.fenvetia.chuangxue.module.user;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class ZhuCeXieYiActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_register_title_bar;
    private ImageView ib_zcxy_back;
    private TextView tv_xieyi_content;

    private void bindViews() {
        rl_register_title_bar = findViewById(R.id.rl_register_title_bar);
        ib_zcxy_back = findViewById(R.id.ib_zcxy_back);
        tv_xieyi_content = findViewById(R.id.tv_xieyi_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhu_ce_xie_yi);
        bindViews();
        getXY();
    }

    private void getXY() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", "");
        params.put("title", "WEB_REGISTER");
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getXY(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement data) {
                        JsonObject data_object = data.getAsJsonObject();
                        // The response is expected to hold the agreement as a string under "data";
                        // Html.fromHtml turns its markup into styled text for the TextView.
                        String dataString = data_object.get("data").getAsString();
                        tv_xieyi_content.setText(Html.fromHtml(dataString));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    public void onClick(View view) {
        if (view.getId() == R.id.ib_zcxy_back) {
            onBackPressed();
            finish();
        }
    }
}
