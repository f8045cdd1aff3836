/*
 * Registration screen that needs a one-time location fix before it will send a register request,
 * runs a 60-second countdown on the get-code button, and validates the form before posting it.
 * onCreate builds the AMap client and option, and then getLocation checks the permission and
 * location providers. The permission callback re-enters getLocation or closes the screen. The
 * location listener fills latitude, longitude and isLocation, and register() will not run without
 * them. For the countdown, setDownTime starts a TimerThread that posts what=1 to the main-thread
 * handler once a second until the shared stop flag is set. The handler counts down from 60, and at
 * zero it resets the button and sets stop.
 */
package com.fenvetia.chuangxue.module.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class RegisterActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_register_title_bar;
    private ImageView ib_register_back;
    private EditText et_register_phone_number;
    private EditText et_register_verification_code;
    private TextView tv_register_get_verification;
    private EditText et_register_set_password;
    private EditText et_register_id_tutor;
    private TextView tv_register_register;
    private RadioButton rb_register_accept;
    private TextView tv_register_login;
    private Dialog waitDialog;
    private EditText et_register_set_password2;

    /**
     * Agreement state, flipped on each tap in onClick and copied onto the radio button; register()
     * refuses to run while it is false.
     */
    private Boolean isCheck=false;
    /**
     * Stay 0.0 until the listener gets a successful fix; register() checks isLocation first, so
     * they are sent only after a real fix.
     */
    private double latitude=0.0;
    private double longitude=0.0;
    private Boolean isLocation=false;

    private void bindViews() {
        rl_register_title_bar = (RelativeLayout) findViewById(R.id.rl_register_title_bar);
        ib_register_back = (ImageView) findViewById(R.id.ib_register_back);
        et_register_phone_number = (EditText) findViewById(R.id.et_register_phone_number);
        et_register_verification_code = (EditText) findViewById(R.id.et_register_verification_code);
        tv_register_get_verification = (TextView) findViewById(R.id.tv_register_get_verification);
        et_register_set_password = (EditText) findViewById(R.id.et_register_set_password);
        et_register_id_tutor = (EditText) findViewById(R.id.et_register_id_tutor);
        tv_register_register = (TextView) findViewById(R.id.tv_register_register);
        rb_register_accept = (RadioButton) findViewById(R.id.rb_register_accept);
        tv_register_login = (TextView) findViewById(R.id.tv_register_login);
        et_register_set_password2 = (EditText) findViewById(R.id.et_register_set_password2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        bindViews();
        waitDialog = waitDialog(this);
        //获取经纬度
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        // One-shot mode asks for a single fix, with mock locations disabled; the listener gets no
        // more updates afterwards.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setMockEnable(false);
        // Must come after the client and option are built, since getLocation configures and starts
        // them.
        getLocation();

        // Created in onCreate, so it runs on the main thread and can update the button text posted
        // from TimerThread.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what==1){
                    // Trace: 60 shows "60" and drops to 59, and so on until the 60th tick shows
                    // "1" and drops to 0. The 61st tick resets the text, sets stop to end the
                    // thread loop, puts countdown back to 60 and re-enables clicks.
                    if(countdown==0){
                        stop=true;
                        countdown=60;
                        click=true;
                        tv_register_get_verification.setText("获取验证码");
                    }else{
                        tv_register_get_verification.setText(String.valueOf(countdown));
                        countdown--;
                    }
                    // The button stays unclickable while click is false, i.e. during a running
                    // countdown.
                    if (click) {
                        tv_register_get_verification.setClickable(true);
                    }else {
                        tv_register_get_verification.setClickable(false);
                    }

                }
            }
        };
    }

    private Handler handler;
    /**
     * Loop flag shared by TimerThread and the handler; the handler sets it true at zero and
     * setDownTime sets it false before each new thread.
     */
    private Boolean stop=false;
    int countdown=60;
    boolean click=true;
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_register_back:
                onBackPressed();
                break;
            case R.id.tv_register_get_verification:
                setDownTime();
                break;
            case R.id.rb_register_accept:
                isCheck=!isCheck;
                rb_register_accept.setChecked(isCheck);
                break;
            case R.id.tv_register_register:
                register();
                break;
            case R.id.tv_register_registration_agreement:
                startActivity(new Intent(this,ZhuCeXieYiActivity.class));
                break;
            case R.id.tv_register_login:
                startActivity(new Intent(this,LoginActivity.class));
                break;
            default:
                break;
        }
    }

    TimerThread timerThread;

    /**
     * Requires a phone number, then asks for the SMS code and locks the button while the countdown
     * thread runs.
     */
    private void setDownTime() {
        String phone = et_register_phone_number.getText().toString();

        if (phone.isEmpty()){
            toast(getString(R.string.fill_in_phone_number));
        }else {
            getSmsCode(phone,1);
            tv_register_get_verification.setClickable(false);
            click=false;
            // The previous countdown left stop true, so it must be reset before starting the
            // thread or the loop would exit at once.
            stop = false;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    /**
     * 内联线程，执行计时工作。
     */
    class TimerThread extends Thread {
        /**
         * Sends a tick, then sleeps one second, so the first number appears as soon as the button
         * is pressed.
         */
        public void run() {
            while(!stop) {
                try {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks run in a fixed order, each returning after its toast: location, phone, both
     * passwords, SMS code, tutor id, agreement, then matching passwords.
     */
    private void register() {
        if (!isLocation){
            toast("定位未完成,请稍后重试!");
            return;
        }
        String phone = et_register_phone_number.getText().toString();
        String password = et_register_set_password.getText().toString();
        String rePassword = et_register_set_password2.getText().toString();
        String smsCode = et_register_verification_code.getText().toString();
        String tutorId = et_register_id_tutor.getText().toString();

        if (phone.isEmpty()){
            toast(getString(R.string.fill_in_phone_number));
            return;
        }
        if (rePassword.isEmpty()){
            toast(getString(R.string.fill_in_pass_word));
            return;
        }
        if (password.isEmpty()){
            toast(getString(R.string.fill_in_pass_word));
            return;
        }
        if (smsCode.isEmpty()){
            toast(getString(R.string.fell_in_verification_code));
            return;
        }
        if (tutorId.isEmpty()){
            toast(getString(R.string.fill_in_tutor_id));
            return;
        }
        if (!isCheck){
            toast(getString(R.string.accept_registration_agreement));
            return;
        }
        if (!password.equals(rePassword)){
            toast("两次密码不匹配");
            return;
        }
        else {
            waitDialog.show();
            tv_register_register.setClickable(false);
            HashMap<String,Object> objectHashMap=new HashMap<>();
            // The typed password goes out as both password_hash and re_password, and the
            // "password" field carries the AtoB encoding of the SMS code instead.
            objectHashMap.put("password", AtoB.encode(smsCode));
            objectHashMap.put("mobile_phone",phone);
            objectHashMap.put("password_hash",password);
            objectHashMap.put("re_password",password);
            objectHashMap.put("recommend_id",tutorId);
            objectHashMap.put("lat",latitude);
            objectHashMap.put("lng",longitude);
            objectHashMap.put("sms",smsCode);
            new RetrofitUtils()
                    .getService()
                    .register(objectHashMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            // Dialog and button are restored before the response is parsed, so a
                            // second attempt is possible whatever the outcome.
                            waitDialog.dismiss();
                            tv_register_register.setClickable(true);
                            int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                            // error == 1 shows the server's message; any other value counts as
                            // success and opens LoginActivity without closing this screen.
                            if (error==1){
                                toast(jsonElement.getAsJsonObject().get("message").getAsString());
                            }else {
                                toast(getString(R.string.register_success));
                                startActivity(new Intent(RegisterActivity.this,LoginActivity.class));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            tv_register_register.setClickable(true);
                            toast(getString(R.string.network_error));
                            waitDialog.dismiss();
                        }
                    });
        }
    }

    //异步获取定位结果
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only error code 0 stores the fix; failures leave isLocation false, and in one-shot
            // mode there is no later retry.
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    latitude=aMapLocation.getLatitude();
                    longitude=aMapLocation.getLongitude();
                    // Also copied into the static Constants fields, with the city, so other
                    // screens can read them.
                    Constants.latitude=latitude;
                    Constants.longitude=longitude;
                    Constants.LOCATION=aMapLocation.getCity();
                    isLocation=true;
                    Log.d(getClass().getName(),latitude+","+longitude);
                }
            }

        }
    };

    /*声明AMapLocationClient类对象*/
    public  AMapLocationClient mLocationClient = null;
    /*声明AMapLocationClientOption对象*/
    public  AMapLocationClientOption mLocationOption = null;

    /**
     * Order of cases: missing permission → request it with code 2 on Android M+; GPS on →
     * high-accuracy mode; network only → battery-saving mode; neither → the screen closes.
     */
    private void getLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);//获取位置管理者

        //未授予定位权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] perms = new String[1];
                perms[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                requestPermissions(perms, 2);
            }


        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//判断是否开启GPS定位功能
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationClient.setLocationOption(mLocationOption);                                             //设置定位参数
            //启动定位
            mLocationClient.startLocation();
            Log.d(getClass().getName(), "这是GPS定位");

        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //设置定位模式为低功耗模式
            mLocationClient.setLocationOption(mLocationOption);                                             //设置定位参数
            //启动定位
            mLocationClient.startLocation();
            Log.d(getClass().getName(), "这是网络定位");

        } else {
            toast("请打开定位");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant for request 2 re-runs getLocation, which now passes the permission check; a
        // denial or empty result closes the screen.
        if (requestCode==2&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            getLocation();
        }else {
            toast("位置权限被拒绝，无法注册用户位置信息");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        //销毁定位客户端，同时销毁本地定位服务
        if (mLocationClient!=null){
            // Releases the location client, which was created in onCreate and may still be
            // running.
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }
}
