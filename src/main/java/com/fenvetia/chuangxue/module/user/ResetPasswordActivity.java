/*
 * Resets a password using a phone number and an SMS code. Tapping the get-code view calls
 * getSmsCode(phone, 3), disables the view and starts a TimerThread that posts a message to handler
 * about once a second. The handler shows the seconds left; at zero it stops the thread, restores
 * the label and re-enables the view. The confirm view requires all four fields and posts the
 * phone, code and both new passwords, plus AtoB.encode of the code, to resetPassword. On success
 * it opens LoginActivity and closes.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class ResetPasswordActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_reset_title_bar;
    private ImageView ib_register_back;
    private EditText et_reset_user_name;
    private EditText et_reset_verification_code;
    private TextView tv_reset_get_verification;
    private EditText et_reset_set_password;
    private EditText et_reset_set_password_two;
    private TextView tv_reset_confirm_reset;
    private Handler handler;
    /**
     * Holds the most recently started countdown thread. A new one is created on each get-code tap.
     */
    private TimerThread timerThread;
    /**
     * Loop flag shared by the timer thread, which reads it, and the handler, which sets it when
     * the countdown ends.
     */
    private Boolean stop = false;
    /**
     * Seconds left on the code button, reset to 60 when a countdown finishes.
     */
    int countdown = 60;
    /**
     * False while a countdown runs. The handler re-enables the get-code view only once this is
     * true again.
     */
    boolean click = true;

    private void bindViews() {
        rl_reset_title_bar = (RelativeLayout) findViewById(R.id.rl_reset_title_bar);
        ib_register_back = (ImageView) findViewById(R.id.ib_register_back);
        et_reset_user_name = (EditText) findViewById(R.id.et_reset_user_name);
        et_reset_verification_code = (EditText) findViewById(R.id.et_reset_verification_code);
        tv_reset_get_verification = (TextView) findViewById(R.id.tv_reset_get_verification);
        et_reset_set_password = (EditText) findViewById(R.id.et_reset_set_password);
        et_reset_set_password_two = (EditText) findViewById(R.id.et_reset_set_password_two);
        tv_reset_confirm_reset = (TextView) findViewById(R.id.tv_reset_confirm_reset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        bindViews();
        // The handler is built on the main thread in onCreate, so handleMessage runs there and may
        // update views that the timer thread must not touch.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    //到达设定的时间停止timerThread线程
                    if (countdown == 0) {
                        stop = true;
                        countdown = 60;
                        click = true;
                        tv_reset_get_verification.setText("获取验证码");
                    } else {
                        tv_reset_get_verification.setText(countdown + "");
                        countdown--;
                    }
                    if (click){
                        tv_reset_get_verification.setClickable(true);
                    }
                }
            }
        };


    }

    /**
     * Dispatches taps by view id: back closes the screen, the code view starts the countdown, and
     * confirm submits the reset.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_register_back:
                finish();
                break;
            case R.id.tv_reset_get_verification:
                setDownTime();
                break;
            case R.id.tv_reset_confirm_reset:
                resetPassword();
                break;
        }
    }



    //获取验证码倒计时
    private void setDownTime() {
        // An empty phone only shows a toast; no code is requested and no timer starts.
        String phone = et_reset_user_name.getText().toString();
        if (phone.isEmpty()){
            toast(getString(R.string.fill_in_phone_number));
        }else {
            getSmsCode(phone,3);
            // The view is disabled and click cleared before the thread starts, so another tap
            // cannot start a second countdown. stop is reset so the new thread's loop runs.
            tv_reset_get_verification.setClickable(false);
            click = false;
            stop = false;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    private void resetPassword() {
        String phone = et_reset_user_name.getText().toString();
        String smdCode = et_reset_verification_code.getText().toString();
        String newPassword = et_reset_set_password.getText().toString();
        String rePassword = et_reset_set_password_two.getText().toString();
        // Uses | rather than ||, so every check is evaluated. The outcome is the same: any empty
        // field shows the incomplete-parameters toast and sends nothing.
        if (phone.isEmpty() | smdCode.isEmpty()|newPassword.isEmpty()|rePassword.isEmpty()){
            toast(getString(R.string.Incomplete_parameters));
        }else {
            HashMap<String,Object> map = new HashMap<>();
            // The password field carries AtoB.encode of the SMS code, not of either new password.
            map.put("password", AtoB.encode(smdCode));
            map.put("phone", phone);
            // The code is sent as an Integer, so it must be all digits within int range; otherwise
            // Integer.valueOf throws before any request is made.
            map.put("sms", Integer.valueOf(smdCode));
            map.put("new_password", newPassword);
            map.put("re_password", rePassword);
            new RetrofitUtils().getService().resetPassword(map).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            // After the base handling, a network-error toast is always shown.
                            toast(getString(R.string.network_error));
                        }
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            // Only an error value of 1 counts as failure and shows the server
                            // message. Any other value is treated as success and returns to login.
                            if (jsonObject.get("error").getAsInt()==1){
                                toast(jsonObject.get("message").getAsString());
                            }else {
                                toast(getString(R.string.edit_password_success));
                                startActivity(new Intent(ResetPasswordActivity.this,LoginActivity.class));
                                finish();
                            }

                        }
                    });

        }
    }

    /**
     * Runs until stop is true, posting a what=1 message and then sleeping 1000 ms on each pass. An
     * interrupt only prints the trace and the loop carries on.
     */
    class TimerThread extends Thread {
        //重写run方法
        @Override
        public void run() {
            while (!stop) {
                try {
                    //向主线程发送消息
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);

                    // sleep线程休眠1秒钟
                    sleep(1000);


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
