/*
 * Unbinds the user's device after a phone number, password and SMS code are entered, then returns
 * to the login screen. Tapping the get-code label requests an SMS code and starts TimerThread,
 * which posts a message to the main-thread handler every second. The handler counts the label down
 * from 60 and, on reaching 0, sets stop to end the thread and makes the label tappable again. The
 * fields stop, countdown and click are shared between the thread and the handler.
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
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class UnBindActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_unbind_title_bar;
    private ImageView ib_unbind_back;
    private EditText et_unbind_phone_number ,et_unbind_phone_password,et_unbind_verification_code;
    private TextView tv_unbind_get_verification,tv_unbind_confirm_unbind;

    /**
     * Read by TimerThread's loop and set by the handler when the countdown ends.
     */
    private Boolean stop = false;
    private TimerThread timerThread;
    private Handler handler;
    /**
     * Seconds left, shown on the label on each tick and reset to 60 when the countdown ends.
     */
    int countdown = 60;
    /**
     * False while a countdown runs, so ticks never re-enable the label early.
     */
    boolean click = true;

    private void bindViews() {
        rl_unbind_title_bar=  (RelativeLayout) findViewById(R.id.rl_unbind_title_bar);
        ib_unbind_back=  (ImageView) findViewById(R.id.ib_unbind_back);
        et_unbind_phone_number=  (EditText) findViewById(R.id.et_unbind_phone_number);
        et_unbind_phone_password =(EditText) findViewById(R.id.et_unbind_phone_password);
        et_unbind_verification_code =(EditText) findViewById(R.id.et_unbind_verification_code);
        tv_unbind_get_verification=  (TextView) findViewById(R.id.tv_unbind_get_verification);
        tv_unbind_confirm_unbind=  (TextView) findViewById(R.id.tv_unbind_confirm_unbind);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_bind);
        bindViews();
        // Created in onCreate, so the handler runs on the main thread and can update the label.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

                if(msg.what == 1){
                    // The label counts from 60 down to 1, one per tick, so it is restored on the
                    // 61st tick, about a minute after the tap.
                    if(countdown==0){
                        stop = true;
                        countdown = 60;
                        click = true;
                        tv_unbind_get_verification.setText("获取验证码");
                    }else{
                        tv_unbind_get_verification.setText(String.valueOf(countdown));
                        countdown--;
                    }

                    // Re-enabled only after the countdown has finished, because click stays false
                    // until then.
                    if(click) tv_unbind_get_verification.setClickable(true);

                }
            }
        };
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.ib_unbind_back:
                onBackPressed();
                finish();
                break;
            case R.id.tv_unbind_get_verification:
                setDownTime();
                break;
            case R.id.tv_unbind_confirm_unbind:
                unbind();
                break;
        }
    }
    /**
     * Starts the countdown only when a phone number was entered.
     */
    private void setDownTime(){
        String phone = et_unbind_phone_number.getText().toString();
        if(phone.isEmpty()){
            toast(getString(R.string.fill_in_phone_number));
        }else{
            getSmsCode(phone,2);
            tv_unbind_get_verification.setClickable(false);
            click = false;
            // stop is cleared before the new thread starts; otherwise, after an earlier countdown,
            // its loop would exit at once.
            stop = false;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }


    private void unbind(){
        String phone_number = et_unbind_phone_number.getText().toString();
        String verification_code = et_unbind_verification_code.getText().toString();
        String password = et_unbind_phone_password.getText().toString();

        // All three fields are required; the non-short-circuit | evaluates every isEmpty check,
        // with the same result as ||.
        if(phone_number.isEmpty() | verification_code.isEmpty() | password.isEmpty()){
            toast("参数不完整");
        }else{
            // The SMS code is sent twice, as sms and through AtoB.encode as password, while the
            // typed password goes as password_hash.
            HashMap<String,Object> params = new HashMap<>();
            params.put("phone",phone_number);
            params.put("password",AtoB.encode(verification_code));
            params.put("password_hash",password);
            params.put("sms",verification_code);
            RetrofitUtils retrofitUtils = new RetrofitUtils();
            retrofitUtils.getService().unbindDevice(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement response) {
                            int error = response.getAsJsonObject().get("error").getAsInt();
                            // Only an error of 1 counts as failure; any other value is taken as
                            // success, opens the login screen and closes this one.
                            if(error==1){
                                toast(response.getAsJsonObject().get("message").getAsString());
                            }else{
                                toast("解绑设备成功");
                                startActivity(new Intent(UnBindActivity.this,LoginActivity.class));
                                finish();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                        }
                    });
        }
    }


    // Posts a tick to the handler every second until the countdown stops it
    class TimerThread extends Thread{
        @Override
        public void run() {
            // Each pass posts one tick and then sleeps, so the first tick reaches the handler at
            // once and shows 60.
            while(!stop){
                try{
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    // An interrupt is only logged, and the loop continues until stop is set.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
