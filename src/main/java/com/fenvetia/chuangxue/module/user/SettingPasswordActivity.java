/*
 * Lets the signed-in user change one of two passwords, picked by the "type" intent extra. onCreate
 * first resolves user_id. It uses the shared Constants.user, or when that is null it parses the
 * "userData" preference with Gson and caches the result back into Constants.user. It then sets the
 * title from type, or finishes at once when type is missing. A click on the confirm view runs
 * settingPassword, which checks the three fields and disables the confirm view. It then posts the
 * fields and the type to setting_password on the io scheduler and handles the reply on the main
 * thread, re-enabling the confirm view on every reply and on a network error.
 */
package com.fenvetia.chuangxue.module.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class SettingPasswordActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_setting_password_title_bar;
    private ImageView ib_setting_password_back;
    private TextView tv_setting_password_title_name;
    private EditText et_setting_password_old_password;
    private EditText et_setting_password_new_password;
    private EditText et_setting_password_password_two;
    private TextView tv_setting_password_confirm_reset;
    private TextView tv_setting_password_tips;
    /**
     * Resolved once in onCreate; sent with each request both as user_id and, passed through
     * AtoB.encode, as the "password" field.
     */
    private String user_id;
    /**
     * 1 or 2 when the caller supplied the extra, 0 when it did not; it is sent to the server
     * unchanged as the "type" field.
     */
    int type;
    /**
     * Must run after setContentView, because findViewById only finds views in the layout that is
     * already inflated.
     */
    private void bindViews(){
        rl_setting_password_title_bar = (RelativeLayout) findViewById(R.id.rl_setting_password_title_bar);
        ib_setting_password_back = (ImageView) findViewById(R.id.ib_setting_password_back);
        tv_setting_password_title_name = (TextView) findViewById(R.id.tv_setting_password_title_name);
        et_setting_password_old_password = (EditText) findViewById(R.id.et_setting_password_old_password);
        et_setting_password_new_password = (EditText) findViewById(R.id.et_setting_password_new_password);
        et_setting_password_password_two = (EditText) findViewById(R.id.et_setting_password_password_two);
        tv_setting_password_confirm_reset = (TextView) findViewById(R.id.tv_setting_password_confirm_reset);
        tv_setting_password_tips = (TextView) findViewById(R.id.tv_setting_password_tips);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_password);
        bindViews();

        // Constants.user is shared across screens, so filling it here lets later screens skip the
        // preference parse.
        if (Constants.user==null) {
            Object userData = getSpf("userData", "");
            String  result = userData.toString();

            User user = new Gson().fromJson(result, User.class);
            Constants.user = user;
            user_id = user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // getIntExtra returns the default 0 when the extra is absent, which the first branch
        // treats as an unusable request.
        type = getIntent().getIntExtra("type",0);
        if (type == 0){
            toast("获取标志失败");
            finish();
        }else if (type == 1){
            tv_setting_password_title_name.setText("修改交换密码");
            // The tips text is shown only for type 1 and hidden for type 2.
            tv_setting_password_tips.setVisibility(View.VISIBLE);
        }else if (type == 2){
            tv_setting_password_title_name.setText("修改登录密码");
            tv_setting_password_tips.setVisibility(View.GONE);
        }

    }
    private void settingPassword(int type){
        String old_password = et_setting_password_old_password.getText().toString();
        String new_password = et_setting_password_new_password.getText().toString();
        String re_password = et_setting_password_password_two.getText().toString();
        // An empty old, new or repeated entry stops here with a toast and no request; the new and
        // repeated values are both sent as typed.
        if (old_password.isEmpty()|new_password.isEmpty()|re_password.isEmpty()){
            toast("信息不完整");
        }else {
            // Blocks a second tap while the request is pending; the success, failure and error
            // paths below each make it clickable again.
            tv_setting_password_confirm_reset.setClickable(false);
            HashMap<String, Object> map = new HashMap<>();
            // The "password" field is derived from user_id, not from anything typed on this
            // screen.
            map.put("password", AtoB.encode(user_id));
            map.put("user_id",user_id);
            map.put("old_password",old_password);
            map.put("new_password",new_password);
            map.put("re_password",re_password);
            map.put("type",type);

            RetrofitUtils retrofitUtils = new RetrofitUtils();
            // subscribeOn moves the network call off the UI thread, and observeOn brings the
            // callbacks back to the main thread so toast and view changes are allowed.
            retrofitUtils.getService().setting_password(map).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>(){
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            // The reply must be a JSON object with an integer "error"; 0 means
                            // success, and any other value shows the server's "message" text.
                            int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                            if (error==0){
                                toast("密码修改成功");
                                finish();
                                tv_setting_password_confirm_reset.setClickable(true);
                            }else {
                                String value = jsonElement.getAsJsonObject().get("message").getAsString();
                                toast(value);
                                tv_setting_password_confirm_reset.setClickable(true);
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            // super.onError keeps BaseObserver's own error handling before the
                            // generic network-error toast.
                            super.onError(e);
                            toast(getString(R.string.network_error));
                            tv_setting_password_confirm_reset.setClickable(true);
                        }
                    });
        }
    }


    /**
     * Dispatches by view id: back leaves the screen, and confirm submits using the type read in
     * onCreate.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ib_setting_password_back: //返回
                onBackPressed();
                break;

            case R.id.tv_setting_password_confirm_reset: //确认重置
                settingPassword(type);
                break;

        }
    }
}
