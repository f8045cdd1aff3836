/*
 * Runs the identity-verification screen: the user enters name, ID number and Alipay account, and
 * the server's needPaid check decides the next step. That step is a payment through Alipay PayTask
 * or a WeChat PayReq, or RPSDK native verification started with a server-issued token. Control
 * goes submitReview, verifyPay, then showSingSelect to payReal or toMicPay, or startReal to
 * startRPSDK to getResult. Payment outcomes return through mHandler or onNewIntent, and both call
 * verifyPay again so the server decides anew. All steps share user_id, the wait dialog and the
 * submit button's clickable flag.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.security.rp.RPSDK;
import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.PayResult;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * Every request built here sends user_id together with AtoB.encode(user_id) under the password
 * key.
 */
public class UserRealActivity extends BaseAppCompatActivity  {

    public static final int REQUEST_CODE = 101;
    public static final int RESULT_CODE = 102;
    private RelativeLayout rl_collection_title_bar;
    private ImageView ib_user_real_back;
    private EditText et_user_real_name;
    private EditText et_user_real_id_number;
    private EditText et_user_real_alipay;
    private TextView tv_user_real_submit_review;
    private boolean isReal = false;
    /**
     * Filled in onCreate from Constants.user before bindViews runs, because bindViews may call
     * getUserInfo, which reads it.
     */
    private String user_id;
    /**
     * Non-cancelable wait dialog built by waitDialog in onCreate; verifyPay, startReal and
     * getResult call it without a null check, so it must exist before any request.
     */
    private Dialog dialog;
    /**
     * Created in onCreate with a null app id; toMicPay registers the appid from the server
     * response just before each send.
     */
    private IWXAPI msgApi;


    /**
     * Besides finding views, reads the is_real extra. A missing extra (-1) shows a toast and
     * closes the activity; 1 locks the submit button, relabels it and loads the stored data as
     * masked hints; any other value leaves the form open for input.
     */
    private void bindViews() {
        rl_collection_title_bar = findViewById(R.id.rl_collection_title_bar);
        ib_user_real_back = findViewById(R.id.ib_user_real_back);
        et_user_real_name = findViewById(R.id.et_user_real_name);
        et_user_real_id_number = findViewById(R.id.et_user_real_id_number);
        et_user_real_alipay = findViewById(R.id.et_user_real_alipay);
        tv_user_real_submit_review = findViewById(R.id.tv_user_real_submit_review);
        int is_real = getIntent().getIntExtra("is_real", -1);
        switch (is_real) {
            case -1:
                toast("数据错误");
                finish();
                break;
            case 1:
                tv_user_real_submit_review.setClickable(false);
                tv_user_real_submit_review.setText("已认证");
                getUserInfo();
                break;
        }
    }

    /**
     * Asks the server for WeChat pay parameters and passes them to the WeChat SDK. This callback
     * does not see the payment outcome; onNewIntent reacts to an errCode extra instead.
     */
    private void toMicPay() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);

        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .micPay(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        Log.e("micPay",jsonElement.toString());
                        // All fields sit under the response's message object; a missing key makes
                        // get return null and the chained call throw.
                        JsonObject message = jsonElement.getAsJsonObject().get("message").getAsJsonObject();
                        String appid = message.get("appid").getAsString();
                        String partnerid = message.get("partnerid").getAsString();
                        // The response may carry prepayid as JSON null, and getAsString would
                        // throw on that, so the id then stays empty.
                        String prepayid = "";
                        if (!message.get("prepayid").isJsonNull()) {
                            prepayid = message.get("prepayid").getAsString();
                        }
                        String packageValue = message.get("package").getAsString();
                        String noncestr = message.get("noncestr").getAsString();
                        String timestamp = message.get("timestamp").getAsString();
                        String sign = message.get("sign").getAsString();
                        // Registration uses the appid from the response because msgApi was created
                        // without one.
                        msgApi.registerApp(appid);
                        PayReq request = new PayReq();
                        request.appId = appid;
                        request.partnerId = partnerid;
                        request.prepayId = prepayid;
                        request.packageValue = packageValue;
                        request.nonceStr = noncestr;
                        request.timeStamp = timestamp;
                        request.sign = sign;
                        // Tags the request with this activity's name.
                        request.extData = "UserRealActivity";
                        msgApi.sendReq(request);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });

    }

    /**
     * Fetches id_card, real_name and zfb and shows them only as masked hints, so the fields' text
     * stays empty. With getStarString, an 18-character ID keeps its first and last 4 characters
     * around 10 stars. A 3-character name becomes two stars plus its last character. A
     * one-character name, or an ID of 8 characters or fewer, is shown unmasked because the range
     * is empty.
     */
    private void getUserInfo() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);

        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getUserInfo(param)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        String id = jsonElement.getAsJsonObject().get("id_card").getAsString();
                        String name = jsonElement.getAsJsonObject().get("real_name").getAsString();
                        String alipay = jsonElement.getAsJsonObject().get("zfb").getAsString();
                        et_user_real_id_number.setHint(getStarString(id,4,id.length()-4));
                        et_user_real_name.setHint(getStarString(name,0,name.length()-1));
                        et_user_real_alipay.setHint(getStarString(alipay,0,alipay.length()-2));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: user_id and the wait dialog are set up before bindViews, which may
        // start getUserInfo straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_real);

        RPSDK.initialize(getApplicationContext());

        msgApi = WXAPIFactory.createWXAPI(this, null);

        // With no cached user, rebuilds it from the JSON stored under userData and caches it back
        // into Constants.user.
        if (Constants.user == null) {
            Object userSpf = getSpf("userData", "");
            String userDatas = userSpf.toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userDatas, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }

        waitDialog();

        bindViews();
    }

    /**
     * Checks only that all three fields are non-empty and that the ID has exactly 18 characters;
     * the content of the ID is not checked further.
     */
    private void submitReview() {
        String alipay = et_user_real_alipay.getText().toString();
        String idNumber = et_user_real_id_number.getText().toString();
        String name = et_user_real_name.getText().toString();
        if (alipay.isEmpty() | idNumber.isEmpty() | name.isEmpty()) {
            toast("信息不完整");
            return;
        }
        if (idNumber.length() != 18) {
            toast("输入的身份证长度不是18位");
            return;
        }
        dialog.show();
        verifyPay();


    }

    /**
     * Called on submit and again after each payment result. It sends the typed ID number to
     * needPaid and branches on status. Status 1 opens the payment choice, 2 offers a manual-review
     * path, 3 starts verification, 4 reports the ID as used, and 5 locks the button as pending.
     * Any other status only closes the wait dialog.
     */
    private void verifyPay() {
        dialog.show();
        HashMap<String, Object> param = new HashMap<>();
        String idNumber = et_user_real_id_number.getText().toString();

        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);
        param.put("id_card", idNumber);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .needPaid(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        dialog.dismiss();
                        int status = jsonElement.getAsJsonObject().get("status").getAsInt();
                        if (status == 1) {
                            showSingSelect();
                        } else if (status == 2) {
                            // Confirming opens ProblemActivity with the three typed values as
                            // extras and closes this screen; cancelling only frees the button.
                            new AlertDialog.Builder(UserRealActivity.this, 5)
                                    .setCancelable(false)
                                    .setTitle("提示")
                                    .setMessage("尊敬的创学学员，您好！您已经两次实名没有通过，如果你需要再次发起实名认证，将通过人工审核通道进行审核。需要提交自己的身份证正反面照片+手持身份证照片。")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tv_user_real_submit_review.setClickable(true);
                                            // Qualified because the listener's own dialog
                                            // parameter hides the wait-dialog field.
                                            UserRealActivity.this.dialog.dismiss();
                                            startActivity(new Intent(UserRealActivity.this, ProblemActivity.class)
                                                    .putExtra("name", et_user_real_name.getText().toString())
                                                    .putExtra("IDcard", et_user_real_id_number.getText().toString())
                                                    .putExtra("AliPay", et_user_real_alipay.getText().toString()));
                                            finish();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tv_user_real_submit_review.setClickable(true);
                                            // Here dialog is the alert passed to the listener, not
                                            // the wait dialog.
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else if (status == 3) {
                            startReal();
                        } else if (status == 4) {
                            tv_user_real_submit_review.setClickable(true);
                            new AlertDialog.Builder(UserRealActivity.this, 5)
                                    .setCancelable(false)
                                    .setTitle("提示")
                                    .setMessage("该身份证已经用于实名认证!")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else if (status == 5) {
                            new AlertDialog.Builder(UserRealActivity.this, 5)
                                    .setCancelable(false)
                                    .setTitle("提示")
                                    .setMessage("您的资料已提交人工审核,请耐心等待.")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The field is qualified again to reach the wait
                                            // dialog past the listener parameter; closing this
                                            // alert also closes the screen.
                                            UserRealActivity.this.dialog.dismiss();
                                            finish();
                                        }
                                    }).create().show();
                            // Set right after showing the alert, so the button stays locked
                            // whichever way the alert is left.
                            tv_user_real_submit_review.setText("审核中");
                            tv_user_real_submit_review.setClickable(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        tv_user_real_submit_review.setClickable(true);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * choice is reset to 0 to match the preselected first row. Pressing OK without tapping a row
     * therefore pays through Alipay, and tapping the second row switches OK to WeChat.
     */
    private void showSingSelect() {
        String[] item = new String[]{"支付宝", "微信支付"};
        choice = 0;
        AlertDialog.Builder singleSelectDialog = new AlertDialog.Builder(this, 5);
        singleSelectDialog
                .setTitle("支付方式")
                .setSingleChoiceItems(item, 0, (d, i) -> choice = i)
                .setPositiveButton("确定", (d, i) -> {
                    if (choice == 0) {
                        payReal();
                    } else if (choice == 1) {
                        toMicPay();
                    }
                });
        singleSelectDialog.create().show();
    }

    /**
     * Message tag that lets mHandler recognise the Alipay result posted by the pay thread.
     */
    private int SDK_PAY_FLAG = 12138;
    /**
     * When the response has error 0, its message is an order string for PayTask. payV2 runs on a
     * new thread and the result map goes to mHandler on the main thread. With error 1 the server's
     * message is shown as a toast.
     */
    private void payReal() {
        dialog.show();
        HashMap<String, Object> param = new HashMap<>();
        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .payReal(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        tv_user_real_submit_review.setClickable(true);
                        int anInt = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (anInt == 0) {
                            String url = jsonElement.getAsJsonObject().get("message").getAsString();
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(UserRealActivity.this);
                                    Map<String, String> result = alipay.payV2(url, true);

                                    // The result map rides in msg.obj; mHandler casts it back to
                                    // Map<String, String>.
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            // 必须异步调用
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        } else if (anInt == 1) {
                            String msg = jsonElement.getAsJsonObject().get("message").getAsString();
                            toast(msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        tv_user_real_submit_review.setClickable(true);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });


    }

    /**
     * Sends the typed name, ID and Alipay account to getAliToken and locks the button first. With
     * error 0 the response's message is the RPSDK token, and its ticketId is kept for getResult.
     * With error 1, or a network failure, the button is freed again.
     */
    private void startReal() {

        String idNumber = et_user_real_id_number.getText().toString();
        String name = et_user_real_name.getText().toString();
        String alipay = et_user_real_alipay.getText().toString();

        HashMap<String, Object> param = new HashMap<>();
        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);

        param.put("name", name);
        param.put("id_card", idNumber);
        param.put("zfb", alipay);

        dialog.show();
        tv_user_real_submit_review.setClickable(false);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .getAliToken(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (error == 0) {
                            String message = jsonElement.getAsJsonObject().get("message").getAsString();
                            String ticketId = jsonElement.getAsJsonObject().get("ticketId").getAsString();
                            startRPSDK(message, ticketId);
                        } else if (error == 1) {
                            tv_user_real_submit_review.setClickable(true);
                            String message = jsonElement.getAsJsonObject().get("message").getAsString();
                            toast(message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        tv_user_real_submit_review.setClickable(true);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Starts as the activity itself; startRPSDK falls back to this if it is ever null.
     */
    private Context context = this;

    /**
     * The callback's work is posted with runOnUiThread because it touches views. A result string
     * of -1 frees the button and stops without asking the server. Any other result, including
     * null, goes to getResult; the audit value itself is not read.
     */
    private void startRPSDK(String token, final String ticketId) {
        if (null == context) {
            context = this;
        }
        RPSDK.startVerifyByNative(token, context, new
                RPSDK.RPCompletedListener() {
                    @Override
                    public void onAuditResult(RPSDK.AUDIT audit, String s) {
                        runOnUiThread(() -> {

                            if (s != null) {
                                if (s.equals("-1")) {
                                    tv_user_real_submit_review.setClickable(true);
                                    toast("用户主动退出");
                                    return;
                                }
                            }
                            getResult(ticketId);

                        });

                    }
                });
    }

    /**
     * Asks the server for the outcome of ticketId. With error 0 it sets RESULT_OK and closes
     * through onBackPressed. With error 1 it frees the button and shows the server message in an
     * alert that can only be closed with its button.
     */
    private void getResult(String ticketId) {
        dialog.show();
        HashMap<String, Object> param = new HashMap<>();
        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);
        param.put("ticketId", ticketId);

        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .result(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Guarded because the wait dialog may already be closed.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (error == 0) {
                            toast("实名认证成功");
                            setResult(RESULT_OK);
                            onBackPressed();
                        } else if (error == 1) {
                            tv_user_real_submit_review.setClickable(true);
                            String msg = jsonElement.getAsJsonObject().get("message").getAsString();
                            new AlertDialog.Builder(UserRealActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setCancelable(false)
                                    .setTitle("失败")
                                    .setMessage(msg)
                                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        tv_user_real_submit_review.setClickable(true);
                        dialog.dismiss();
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    private int choice;
    /**
     * Dispatches by view id; only the submit and back views are handled.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_user_real_submit_review:
                submitReview();
                break;
            case R.id.ib_user_real_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Created on the main thread while the activity is built, so handleMessage runs there and may
     * touch views. Codes 9000, 8000 and 6004 all call verifyPay, so the server, not the local
     * code, decides whether payment went through. Codes 4000, 6001 and 6002 show an error toast;
     * any other code is only logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultInfo = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功

                Log.e("支付宝支付信息",resultInfo);

                if (resultInfo.equals("9000") || resultInfo.equals("8000") || resultInfo.equals("6004")) {
                    verifyPay();
                } else if (resultInfo.equals("4000") || resultInfo.equals("6001") || resultInfo.equals("6002")) {
                    toast("支付出错!");
                }

            }
        }
    };

    @Override
    public void onBackPressed() {
        // finish after super makes sure the screen closes; getResult relies on this to return
        // RESULT_OK to the caller.
        super.onBackPressed();
        finish();
    }

    /**
     * Must run before any request is sent, since the request paths show and dismiss this dialog
     * directly.
     */
    private void waitDialog() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.item_wait_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    //文本脱敏部分
    private static String getStarString(String str, int startIndex, int endIndex) {
        // Returns str unchanged when either index is out of range or the range is empty. Otherwise
        // it puts one star in place of each character in [startIndex, endIndex); for example
        // "abcdefgh" with 2 and 5 gives "ab" + "***" + "fgh" = "ab***fgh".
        if (startIndex >= str.length() || startIndex < 0) {
            return str;
        }
        if (endIndex > str.length() || endIndex < 0) {
            return str;
        }
        if (startIndex >= endIndex) {
            return str;
        }
        String starStr = "";
        for (int i = startIndex; i < endIndex; i++) {
            starStr = starStr + "*";
        }
        String resultStr = str.substring(0, startIndex) + starStr + str.substring(endIndex, str.length());

        return resultStr;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing errCode reads as -1 and, like any value other than 0, 1 or 2, is ignored. Code
        // 0 hands off to verifyPay, so the server re-checks payment status.
        int errCode = intent.getIntExtra("errCode", -1);
        switch (errCode) {
            case 0:
                verifyPay();
                break;
            case 2:
                Toast.makeText(this, "用户取消", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(this, "支付错误", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
