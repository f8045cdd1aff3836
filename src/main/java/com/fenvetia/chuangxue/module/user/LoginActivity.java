/*
 * Runs the login screen: on creation it reads a device identifier, then either restores a saved
 * session and jumps to MainActivity or starts a one-shot location fix. Login needs a successful
 * fix, a phone number and a password, and sends them with the device ID and coordinates to the
 * server. deviceId, latitude, longitude and isLocation are shared between the permission, location
 * and login paths, and the fix is also copied into static Constants fields. Permission request
 * codes 2 (location) and 3 (phone state) and activity request code 1111 (location settings) bring
 * control back into getLocation or getmeid. A support icon fetches text from the server and shows
 * it in a dialog.
 */
package com.fenvetia.chuangxue.module.user;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.supplier.IdSupplier;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.MainActivity;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class LoginActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_login_title_bar;
    private EditText et_login_phone_number, et_login_password;
    private TextView tv_login_login, tv_login_unbind_device, tv_login_forget_password, tv_login_register_account;
    private ImageView iv_login_kf;
    /**
     * Starts empty and is filled only by getmeid once READ_PHONE_STATE is granted; login falls
     * back to a stored or phone-based value when it is still empty.
     */
    private String deviceId = "";
    private Dialog waitdialog;
    /**
     * Coordinates stay 0.0 until the AMap listener reports a fix; isLocation is the gate login
     * checks before sending them.
     */
    private double latitude = 0.0, longitude = 0.0;
    private boolean isLocation = false;

    /**
     * Must run after setContentView, because findViewById looks in the layout that is already set.
     */
    private void bindViews() {
        //标题
        rl_login_title_bar = findViewById(R.id.rl_login_title_bar);
        //输入框
        et_login_phone_number = findViewById(R.id.et_login_phone_number);
        et_login_password = findViewById(R.id.et_login_password);
        //登陆
        tv_login_login = findViewById(R.id.tv_login_login);
        //解绑
        tv_login_unbind_device = findViewById(R.id.tv_login_unbind_device);
        //忘记密码
        tv_login_forget_password = findViewById(R.id.tv_login_forget_password);
        //注册
        tv_login_register_account = findViewById(R.id.tv_login_register_account);
        //客服
        iv_login_kf = findViewById(R.id.iv_login_kf);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindViews();
        // The wait dialog is built once here and is shown and dismissed by login for each request.
        waitdialog = waitDialog(LoginActivity.this);
        // getmeid may only start an asynchronous permission request, so isLogin runs right after
        // it whether or not a device ID exists yet.
        getmeid();
        isLogin();
    }

    //获取新的id
    @Keep
    private void getNewId() {
    // InitSdk returns a status code at once, while the identifiers arrive later through OnSupport;
    // the values are only logged, and nothing is stored in deviceId.
    int code=new MdidSdk().InitSdk(LoginActivity.this, new IIdentifierListener() {
        @Override
        public void OnSupport(boolean b, IdSupplier idSupplier) {
            if (idSupplier != null) {
                String oaid = idSupplier.getOAID();
                String vaid = idSupplier.getVAID();
                String aaid = idSupplier.getAAID();

                Log.e("获取oaid:", oaid);
                Log.e("获取vaid:", vaid);
                Log.e("获取aaid:", aaid);
            }
        }
    });
    if (code == 1008612){//不支持的设备
        Log.e("获取NewID:","不支持的设备");
    }else if (code == 1008613){//加载配置文件出错
        Log.e("获取NewID:","加载配置文件出错");
    }else if (code == 1008611){//不支持的设备厂商
        Log.e("获取NewID:","不支持的厂商");
    }else if (code == 1008614){//获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程
        Log.e("获取NewID:","稍后获取");
    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1111 is the code used when getLocation opens the location settings screen; on return,
        // location is retried whatever the resultCode.
        switch (requestCode) {
            case 1111:
                getLocation();
                break;
            default:
        }
    }

    /**
     * A new client is created each time getLocation reaches its start branch; onDestroy releases
     * the one held here last.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (null != aMapLocation) {
                // Only error code 0 counts as a fix; any other code takes the failure dialog path
                // and leaves isLocation unchanged.
                if (aMapLocation.getErrorCode() == 0) {
                    latitude = aMapLocation.getLatitude();
                    longitude = aMapLocation.getLongitude();
                    // Copied into Constants so other screens can read the fix and the city name
                    // without this activity.
                    Constants.latitude = latitude;
                    Constants.longitude = longitude;
                    Constants.LOCATION = aMapLocation.getCity();
                    // Setting this unblocks login, which otherwise restarts location and returns.
                    isLocation = true;
                    Log.d(this.getClass().getName(), aMapLocation.getLatitude() + "," + aMapLocation.getLongitude());
                } else {
                    Log.e("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                    // The dialog can't be dismissed by tapping outside; "retry" calls getLocation
                    // again, which makes a fresh client, and "cancel" leaves isLocation false, so
                    // the next login tap retries.
                    new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false).setMessage("定位失败! 请检查是否已打开定位或网络是否畅通.").setPositiveButton("重新定位", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getLocation();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            }
        }
    };
    //声明mLocationOption对象
    public AMapLocationClientOption mLocationOption = null;

    /**
     * 获取定位
     */
    private void getLocation() {
        // Three outcomes: request the permission, start a one-shot AMap fix, or show a dialog when
        // GPS is off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Below API 23 the request is skipped, so in that case nothing further happens in this
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 2 is handled in onRequestPermissionsResult, which calls getLocation
                // again once the permission is granted.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        2);
            }
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Reached only when the GPS provider is enabled; with GPS off the else branch runs,
            // even if other providers are available.
            mLocationClient = new AMapLocationClient(getApplicationContext());
            //设置定位监听
            mLocationClient.setLocationListener(mLocationListener);
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置是否只定位一次,默认为false
            mLocationOption.setOnceLocation(true);
            //不允许模拟定位
            mLocationOption.setMockEnable(false);
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();
        } else {
            // Here "retry" calls getLocation again, while "cancel" opens the system location
            // settings instead of just closing.
            new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false).setMessage("定位失败! 请检查是否已打开定位或网络是否畅通.").setPositiveButton("重新定位", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getLocation();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Starting settings with code 1111 makes onActivityResult call getLocation
                    // when the user comes back.
                    startActivityForResult(intent, 1111);
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * 获取设备标识码
     */
    private void getmeid() {
        // Request code 3 is handled in onRequestPermissionsResult: a grant calls this method
        // again, and a denial finishes the activity.
        if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        3);
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // On API 26 and up, getMeid and getImei for SIM slots 0 and 1 are read, with null
            // replaced by an empty string so equals can be called.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String meid = telephonyManager.getMeid() != null ? telephonyManager.getMeid() : "";
                String imei1 = telephonyManager.getImei(0) != null ? telephonyManager.getImei(0) : "";
                String imei2 = telephonyManager.getImei(1) != null ? telephonyManager.getImei(1) : "";
                // If the MEID matches either slot's IMEI, the slot 0 IMEI is used; otherwise the
                // MEID is. For example, meid "X", imei1 "Y" and imei2 "X" give deviceId "Y".
                if (meid.equals(imei1) || meid.equals(imei2)){
                    if (meid.equals(imei1) | meid.equals(imei2))
                    deviceId = imei1;
                }else {
                    deviceId=meid;
                }
            // An ID that is empty or made only of zeros (14 or 15 digits) counts as missing here
            // and is replaced by the first slot's IMEI, then the second's, then ANDROID_ID.
            if (deviceId==null |"00000000000000".equals(deviceId)|"000000000000000".equals(deviceId)|"".equals(deviceId)) {
                deviceId = imei1;
            }
                if (deviceId==null |"00000000000000".equals(deviceId)|"000000000000000".equals(deviceId)|"".equals(deviceId)) {
                    deviceId = imei2;
                }
                if (deviceId==null |"00000000000000".equals(deviceId)|"000000000000000".equals(deviceId)|"".equals(deviceId)) {
                    // ANDROID_ID is the last fallback, used when both IMEIs were also missing or
                    // all zeros.
                    deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                String imei = telephonyManager.getDeviceId() != null ? telephonyManager.getDeviceId() : "";
                String imei1 = telephonyManager.getDeviceId(0) != null ? telephonyManager.getDeviceId(0) : "";
                String imei2 = telephonyManager.getDeviceId(1) != null ? telephonyManager.getDeviceId(1) : "";
                if (imei.equals(imei1) || imei.equals(imei2)){
                    if (imei.equals(imei1) | imei.equals(imei2))
                        deviceId = imei1;
                }else {
                    deviceId=imei;
                }
                if (deviceId==null |"00000000000000".equals(deviceId)|"000000000000000".equals(deviceId)|"".equals(deviceId)) {
                    deviceId = imei1;
                }
                if (deviceId==null |"00000000000000".equals(deviceId)|"000000000000000".equals(deviceId)|"".equals(deviceId)) {
                    deviceId = imei2;
                }
                if (deviceId==null |"00000000000000".equals(deviceId)|"000000000000000".equals(deviceId)|"".equals(deviceId)) {
                    deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }else {
                // Below API 23 only the single getDeviceId value is read, and ANDROID_ID is the
                // only fallback.
                deviceId = telephonyManager.getDeviceId();
                if (deviceId==null |"00000000000000".equals(deviceId)|"000000000000000".equals(deviceId)|"".equals(deviceId)) {
                    deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
            // Stored under "meid" only on this granted path; login reads the same key when
            // deviceId is still empty.
            setSpf("meid", deviceId);
        }
        // When the permission is not yet granted, this logs the initial empty value.
        Log.i("deviceId设置为", deviceId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, such as one from an interrupted request, is ignored and nothing
        // is retried.
        if (grantResults.length > 0) {
            if (requestCode == 3) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getmeid();
                } else {
                    toast("获取设备标识被拒绝");
                    // Without the phone-state permission the screen closes; a location denial
                    // below only shows a toast, so login keeps calling getLocation.
                    finish();
                }
            }
            if (requestCode == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    toast("位置权限获取失败");
                }
            }
        }

    }

    /**
     * 判断是否登陆
     */
    private void isLogin() {
        // getSpf returns an Object, so the stored flag is cast to Boolean, with false as the
        // default when no flag is stored.
        Constants.isLogin = (Boolean) getSpf("isLogin", false);
        if (Constants.isLogin) {
            try {
                // The user JSON saved by a successful login is parsed back into Constants.user,
                // and the login screen is skipped.
                String userData = getSpf("userData", "").toString();
                User user = new Gson().fromJson(userData, User.class);
                Constants.user = user;
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                Constants.isLogin = false;
                Constants.user = null;
                setSpf("isLogin", false);
                setSpf("userData", "");
                getLocation();
            }
        } else {
            // Logged-out starts fetch a location fix at once so login has coordinates ready.
            getLocation();
        }

    }

    /**
     * Routes taps by view ID: login, unbind device, reset password, register, and the support
     * icon.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_login:
                login();
                break;
            case R.id.tv_login_unbind_device:
                startActivity(new Intent(LoginActivity.this, UnBindActivity.class));
                break;
            case R.id.tv_login_forget_password:
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
                break;
            case R.id.tv_login_register_account:
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
            case R.id.iv_login_kf:
                kefu();
                break;
        }
    }

    /**
     * Posts a fixed two-entry map to getXY and shows the response's "data" string in a dialog
     * titled as the official account; a network error only shows a toast.
     */
    private void kefu(){
        HashMap<String ,Object> map = new HashMap<>();
        map.put("password","PLACEHOLDER_PASSWORD");
        map.put("title","WEB_WX");
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getXY(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(final JsonElement jsonElement) {
                        // The response is expected to be a JSON object with a string field "data".
                        String details = jsonElement.getAsJsonObject().get("data").getAsString();
                        new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("微信公众号").setMessage(details)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }
    /**
     * Each step that fails returns before any request is sent: no fix, empty phone, empty
     * password.
     */
    private void login() {
        final String phone = et_login_phone_number.getText().toString();
        final String password_hash = et_login_password.getText().toString();
        // With no fix yet, location is restarted and the tap is dropped, so the user must tap
        // login again after the fix arrives.
        if (!isLocation) {
            getLocation();
            return;
        }
        if (phone.isEmpty()) {
            toast(getResources().getString(R.string.fill_in_phone_number));
            return;
        }
        if (password_hash.isEmpty()) {
            toast(getResources().getString(R.string.fill_in_pass_word));
            return;
        }
        // With no usable ID, the value stored under "meid" is used, defaulting to the typed phone
        // number when none or an empty one is stored. If the phone number was used, it is stored
        // so later logins send the same value.
        if (deviceId.equals("")|deviceId.isEmpty()|"00000000000000".equals(deviceId)) {
            deviceId = (String) getSpf("meid", phone);
            if (deviceId.isEmpty()) deviceId = phone;
            if (deviceId.equals(phone)) {
                setSpf("meid", phone);
            }
        }
        // Disabling the button and showing the wait dialog blocks repeat submits; both the error
        // branch and the success branch turn them back.
        tv_login_login.setClickable(false);
        waitdialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile_phone", phone);//手机号
        params.put("password_hash", password_hash);//密码
        // The phone number is sent twice: raw under mobile_phone and passed through AtoB.encode
        // under password.
        params.put("password",AtoB.encode(phone));
        params.put("user_code", deviceId);//唯一码
        params.put("type", "android");//平台
        // Since isLocation was true, these hold the last successful fix from the location
        // listener.
        params.put("lat", latitude);//纬度
        params.put("lng", longitude);//经度
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().login(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(final JsonElement jsonElement) {
                        // An "error" value of 1 means failure, and its "message" is shown; any
                        // other value is handled as success.
                        int errorCode = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (errorCode == 1) {
                            waitdialog.dismiss();
                            toast(jsonElement.getAsJsonObject().get("message").getAsString());
                            tv_login_login.setClickable(true);
                        } else {
                            // The raw "user" JSON is saved as text so isLogin can parse it again
                            // on the next start.
                            String userDataStr = jsonElement.getAsJsonObject().get("user").toString();
                            User user = new Gson().fromJson(userDataStr, User.class);
                            setSpf("userData", userDataStr);
                            Constants.isLogin = true;
                            setSpf("isLogin", true);
                            Constants.user = user;
                            // A fresh login goes to ModifyPermissionActivity, while a restored
                            // session in isLogin goes to MainActivity.
                            startActivity(new Intent(LoginActivity.this, ModifyPermissionActivity.class));
                            tv_login_login.setClickable(true);
                            waitdialog.dismiss();
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The button is turned back on and the dialog closed, so the user can
                        // retry.
                        toast(getString(R.string.network_error));
                        tv_login_login.setClickable(true);
                        waitdialog.dismiss();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The client exists only if getLocation reached its start branch; it is released before
        // super.onDestroy.
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }
}
