/*
 * Shows the installed app's versionName and a text block fetched from the server with the title
 * ANDROID_CONTENT. The TextView is passed into getUpdateInfo, and the response's data string is
 * written into it on the main thread.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class VersionActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        TextView tv_version_version_name = findViewById(R.id.tv_version_version_name);
        TextView tv_update_info = findViewById(R.id.tv_update_info);
        // Stays empty if the package lookup fails, so the label then shows with nothing after it.
        String version = "";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tv_version_version_name.setText("版本信息:"+version);
        getUpdateInfo(tv_update_info);
    }

    /**
     * On failure only a toast appears and the text view keeps whatever the layout gave it.
     */
    private void getUpdateInfo(TextView tv_update_info) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("password", "123456");
        param.put("title", "ANDROID_CONTENT");
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .getXY(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // A missing data key makes get return null and the chained getAsString
                        // throw.
                        String data = jsonElement.getAsJsonObject().get("data").getAsString();
                        tv_update_info.setText(data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });

    }

    public void onClick(View view) {
        // Only the back button id is handled; clicks on other views are ignored.
        switch (view.getId()) {
            case R.id.ib_version_back:
                onBackPressed();
                finish();
                break;
        }
    }
}
