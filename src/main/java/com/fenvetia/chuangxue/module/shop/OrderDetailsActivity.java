/*
 * Runs checkout for one shop item: the item details and the user's credits and fee load in
 * parallel, the user picks an address and adjusts quantity, and the order is then submitted and
 * paid with credits, Alipay or WeChat. The flags isLoad and userInfoIsLoad are shared by both load
 * callbacks, and whichever callback finishes second computes the totals. Submitting goes submit,
 * then submitOrder, then showPayWayDialog or showPayDialog, then the requestPay endpoint, then
 * toAliPay, toMicPay or PaySuccessActivity. Alipay results come back through mHandler on the main
 * thread, and onNewIntent reacts to an errCode extra. The address is chosen in ShopAddressActivity
 * and reloaded by getAddressInfo on every onResume.
 */
package com.fenvetia.chuangxue.module.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.PayResult;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.user.ShopAddressActivity;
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

public class OrderDetailsActivity extends BaseAppCompatActivity{
    /**
     * REQUEST_CODE is sent with startActivityForResult in selectAdd, and RESULT_CODE is the only
     * result code onActivityResult accepts before it reads address_id.
     */
    public static final int REQUEST_CODE = 128;
    public static final int RESULT_CODE = 129;
    /**
     * Balance as a string from getUserInfo; showPayDialog parses it with Double.valueOf for
     * display and for the balance check.
     */
    private String credits;
    private String user_id;
    /**
     * Requested quantity from the intent. Once the item loads it is clamped to stoke, and numAdd
     * and numLess then keep it between 1 and stoke; it is 0 only when stoke is 0, and submit
     * rejects that.
     */
    private int number;
    /**
     * price is the per-unit credit amount and money is the per-unit cash amount; both stay strings
     * and are parsed again on every total recomputation.
     */
    private String price;
    private String money;
    private int goods_id;
    /**
     * priceTotal = price * number * (1 + fee / 100) and moneyTotal = money * number; for example
     * price "10", number 3 and fee "5.00" give 10 * 3 * 1.05 = 31.5 credits.
     */
    private double priceTotal;
    private double moneyTotal;
    private int stoke = 0;
    /**
     * -1 means no address is selected; submit refuses to continue while it is -1, and
     * getAddressInfo resets it to -1 whenever no matching address is found.
     */
    private int address_id = -1;
    /**
     * Fee percentage string from getUserInfo; the value "-1.00" is replaced by "50.00" before it
     * is shown or used.
     */
    private String fee;
    private String paid_password;
    /**
     * Set true only when getAddressInfo has found and shown an address; onResume and an address
     * lookup error reset it, and submit asks for confirmation while it is false.
     */
    private boolean isVerify = false;
    /**
     * showPayDialog lets the user pay only when this equals 1.
     */
    private int is_real = 0;
    /**
     * Set when getUserInfo delivers fee and credits; submit waits for it, and getItemInfo computes
     * totals only once it is true.
     */
    private boolean userInfoIsLoad = false;
    private Dialog waitDialog;
    /**
     * Set from the shopAddOrder response and cleared to "" whenever the quantity changes.
     */
    private String orderId = "";
    private IWXAPI msgApi;
    /**
     * Taken from the "message" field of a successful requestPay response in showPayDialog, and
     * passed to every PaySuccessActivity launch.
     */
    private String orderNum;
    private Dialog payDialog;
    /**
     * Set once item details arrive; address selection, the quantity buttons and submit all check
     * it first.
     */
    private boolean isLoad;

    private RelativeLayout rl_event_detail_title_bar;
    private ImageView ib_event_detail_back;
    private LinearLayout ll_add_tips;
    private LinearLayout ll_add_is;
    private TextView tv_isDefault;
    private TextView tv_consignee;
    private TextView tv_phone;
    private TextView tv_address;
    private ImageView iv_buy_pic;
    private TextView tv_buy_title;
    private TextView tv_buy_price;
    private ImageView iv_buy_jian;
    private TextView tv_buy_number;
    private ImageView iv_buy_jia;
    private EditText et_liuyan;
    private TextView tv_fee;
    private TextView tv_total;
    private TextView tv_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);
        bindViews();
        // Created once here; toMicPay registers the app id from each server response before
        // sending the request.
        msgApi = WXAPIFactory.createWXAPI(this, null);
        // The static user can be null, for example after the process restarts, so it is rebuilt
        // from the "userData" preference JSON; user_id from it goes into every request below.
        if (Constants.user == null){
            String user = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(user, User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        waitDialog = waitDialog(this);
        // -1 is the default for a missing extra, so either value missing shows an error toast and
        // finishes.
        number = getIntent().getIntExtra("number", -1);
        goods_id = getIntent().getIntExtra("goods_id", -1);
        if (number == -1 | goods_id == -1){
            toast("数据错误");
            finish();
        }
        // Both requests start without waiting for each other; each callback checks the other's
        // flag, so the totals are computed exactly when the second one arrives.
        getItemInfo();
        getUserInfo();
    }

    /**
     * 获取商品信息
     */
    private void getItemInfo() {
        // The wait dialog is dismissed in both branches of onNext and in onError.
        waitDialog.show();
        HashMap<String, Object> itemMap = new HashMap<>();
        // Every request in this class sends user_id together with AtoB.encode(user_id) under
        // "password".
        itemMap.put("password", AtoB.encode(user_id));
        itemMap.put("user_id", user_id);
        itemMap.put("goods_id", goods_id);
        new RetrofitUtils().getService()
                .shopDetail(itemMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonDetail) {
                        if (!jsonDetail.getAsJsonObject().isJsonNull()){
                            JsonObject asJsonObject = jsonDetail.getAsJsonObject();
                            String title = asJsonObject.get("title").getAsString();
                            String image = asJsonObject.get("image").getAsString();
                            price = asJsonObject.get("price").getAsString();
                            money = asJsonObject.get("money").getAsString();
                            // The item's "number" field becomes stoke, the upper bound for the
                            // quantity.
                            stoke = asJsonObject.get("number").getAsInt();
                            // goods_id is replaced with the server's value, which submitOrder
                            // sends.
                            goods_id = asJsonObject.get("goods_id").getAsInt();
                            tv_buy_title.setText(title);
                            tv_buy_price.setText(String.format("￥%s+%s学分",money,price));
                            isLoad = true;
                            // Clamps the requested quantity to stock: intent number 5 with stoke 3
                            // becomes 3, and stoke 0 makes number 0, which submit later rejects.
                            if (number > stoke){
                                number = stoke;
                                tv_buy_number.setText(String.valueOf(number));
                            }else {
                                tv_buy_number.setText(String.valueOf(number));
                            }
                            // Computes totals only if fee has already arrived; otherwise
                            // getUserInfo's callback does it with the clamped number.
                            if (userInfoIsLoad){
                                priceTotal = Double.valueOf(price) *number *(1+(Double.valueOf(fee)/100));
                                moneyTotal = Double.valueOf(money) *number;
                                tv_total.setText(String.format("￥%.2f+%.2f学分",moneyTotal,priceTotal));
                            }

                            // Skips the image load once the activity is destroyed, so Glide is not
                            // started on a dead context.
                            if (!isDestroy(OrderDetailsActivity.this)){
                                Glide.with(OrderDetailsActivity.this).load(image).into(iv_buy_pic);
                            }
                            waitDialog.dismiss();
                        }else {
                            toast("无数据");
                            waitDialog.dismiss();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        waitDialog.dismiss();
                    }
                });
    }


    private void bindViews() {
        rl_event_detail_title_bar = (RelativeLayout) findViewById(R.id.rl_event_detail_title_bar);
        ib_event_detail_back = (ImageView) findViewById(R.id.ib_event_detail_back);
        ll_add_tips = (LinearLayout) findViewById(R.id.ll_add_tips);
        ll_add_is = (LinearLayout) findViewById(R.id.ll_add_is);
        tv_isDefault = (TextView) findViewById(R.id.tv_isDefault);
        tv_consignee = (TextView) findViewById(R.id.tv_consignee);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_address = (TextView) findViewById(R.id.tv_address);
        iv_buy_pic = (ImageView) findViewById(R.id.iv_buy_pic);
        tv_buy_title = (TextView) findViewById(R.id.tv_buy_title);
        tv_buy_price = (TextView) findViewById(R.id.tv_buy_price);
        iv_buy_jian = (ImageView) findViewById(R.id.iv_buy_jian);
        tv_buy_number = (TextView) findViewById(R.id.tv_buy_number);
        iv_buy_jia = (ImageView) findViewById(R.id.iv_buy_jia);
        et_liuyan = (EditText) findViewById(R.id.et_liuyan);
        tv_fee = (TextView) findViewById(R.id.tv_fee);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
    }

    /**
     * Dispatches clicks by view id; address selection and the minus and plus buttons need the item
     * loaded, while submit runs its own checks.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_event_detail_back:
                onBackPressed();
                finish();
                break;
            case R.id.ll_add_tips:
            case R.id.ll_add_is:
                if (isLoad){
                    selectAdd();
                }else {
                    toast("请等待加载商品信息");
                }

                break;
            case R.id.iv_buy_jian:
                if (isLoad){
                    numLess();
                }else {
                    toast("请等待加载商品信息");
                }

                break;
            case R.id.iv_buy_jia:
                if (isLoad){
                    numAdd();
                }else {
                    toast("请等待加载商品信息");
                }

                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    /**
     * 执行提交操作
     */
    private void submit() {
        // The checks run in order (address, item loaded, nonzero quantity, user info loaded), and
        // the first failing one shows a toast and returns.
        if (ll_add_tips.getVisibility() == View.VISIBLE | address_id == -1){
            toast("请先选择地址");
            return;
        }

        if (!isLoad){
            toast("请等待加载商品信息");
            return;
        }
        if (number == 0){
            toast("请选择正确的商品数量或者库存为空");
            return;
        }

        if (!userInfoIsLoad){
            toast("请等待加载用户信息");
            return;
        }

        // An address that has not been confirmed by getAddressInfo triggers a non-cancelable
        // dialog; "提交订单" submits anyway and "我再看看" only closes the dialog.
        if (!isVerify){
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false).setTitle("注意")
                    .setMessage("系统未完成收货地址校验,请检查收货地址正确性!是否提交订单?")
                    .setPositiveButton("提交订单", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            submitOrder();
                        }
                    })
                    .setNegativeButton("我再看看", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
        }else {
            submitOrder();
        }

    }

    /**
     * 执行提交操作
     */
    private void submitOrder() {
        // Disabling the button stops a second order from being posted while this one is in flight;
        // every response path enables it again.
        tv_submit.setClickable(false);
        waitDialog.show();
        HashMap<String, Object> addMap = new HashMap<>();
        addMap.put("password", AtoB.encode(user_id));
        addMap.put("user_id", user_id);
        addMap.put("goods_id", goods_id);
        addMap.put("number", number);
        addMap.put("address_id", address_id);
        // The buyer's note from et_liuyan is sent as "content".
        addMap.put("content", et_liuyan.getText().toString());
        new RetrofitUtils().getService()
                .shopAddOrder(addMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        if (!jsonElement.getAsJsonObject().isJsonNull()){
                            // error 1 shows the server message; error 0 reads order_id, money and
                            // type for payment.
                            int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                            if (error == 1){
                                toast(jsonElement.getAsJsonObject().get("message").getAsString());
                                tv_submit.setClickable(true);
                            }else if (error == 0){
                                orderId = jsonElement.getAsJsonObject().get("order_id").getAsString();
                                String money = jsonElement.getAsJsonObject().get("money").getAsString();
                                int type = jsonElement.getAsJsonObject().get("type").getAsInt();
                                // type 2 opens the credit payment dialog directly with payMethod
                                // 0; any other type first asks the user to pick Alipay or WeChat.
                                if (type != 2){
                                    showPayWayDialog(orderId,money);
                                }else {
                                        showPayDialog(orderId,money,0);
                                    }
                            }
                        }else {
                            toast("返回为空!");
                        }
                        // Dismisses only if showing, because this can run after the dialog was
                        // already closed.
                        if (waitDialog.isShowing()){
                            waitDialog.dismiss();
                        }
                        tv_submit.setClickable(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        if (waitDialog.isShowing()){
                            waitDialog.dismiss();
                        }
                        tv_submit.setClickable(true);
                    }
                });
    }

    /**
     * 查找用户资料
     */
    private void getUserInfo(){
        // No wait dialog is shown here; this runs alongside getItemInfo from onCreate.
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("password", AtoB.encode(user_id));
        infoMap.put("user_id",user_id);
        new RetrofitUtils().getService()
                .getUserInfo(infoMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        JsonObject asJsonObject = jsonElement.getAsJsonObject();
                        credits = asJsonObject.get("credits").getAsString();
                        is_real = asJsonObject.get("is_real").getAsInt();
                        fee = asJsonObject.get("fee").getAsString();
                        userInfoIsLoad = true;
                        // "-1.00" becomes "50.00", so the credit multiplier is 1 + 50 / 100 = 1.5.
                        if (fee.equals("-1.00")){
                            fee = "50.00";
                            tv_fee.setText(fee + "%");
                        }else {
                            tv_fee.setText(fee + "%");
                        }
                        // Computes totals only if the item has already loaded, mirroring the check
                        // in getItemInfo.
                        if (isLoad){
                            priceTotal = Double.valueOf(price) *number *(1+(Double.valueOf(fee)/100));
                            moneyTotal = Double.valueOf(money) *number;
                            tv_total.setText(String.format("￥%.2f+%.2f学分",moneyTotal,priceTotal));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    /**
     * Shows a bottom dialog with the credit balance and priceTotal. payMethod 0 pays with credits
     * only, 1 continues to Alipay and 2 to WeChat after the server accepts the payment password.
     */
    private void showPayDialog(String orderId,String realMoney,int payMethod) {
        payDialog = new Dialog(this, R.style.NoTitleDialog);
        payDialog.setContentView(R.layout.item_pay_dialog);
        payDialog.setCancelable(true);
        payDialog.setCanceledOnTouchOutside(true);
        Window window = payDialog.getWindow();
        // Full width and wrap-content height, anchored to the bottom of the screen.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
        TextView tv_credits = (TextView) payDialog.findViewById(R.id.tv_credits);
        TextView tv_total = (TextView) payDialog.findViewById(R.id.tv_total);
        EditText et_change_password = (EditText) payDialog.findViewById(R.id.et_change_password);
        TextView tv_buy = (TextView) payDialog.findViewById(R.id.tv_buy);
        // credits is parsed as a double and shown with two decimals, for example "30" shows as
        // 30.00.
        tv_credits.setText(String.format("%.2f",Double.valueOf(credits)));
        tv_total.setText(String.format("%.2f学分",priceTotal));
        payDialog.show();

        tv_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: real-name status, then enough credits, then a non-empty
                // password.
                if (is_real != 1){
                    toast("您尚未完成实名认证，暂时不可以提交订单");
                }else{
                    // For example credits "30.00" against priceTotal 31.5 is refused with a toast
                    // and nothing is sent.
                    if (priceTotal > Double.valueOf(credits)){
                        toast("您的学分不足，暂时无法支付");
                    }else{
                        Map<String, Object> map = new HashMap<>();
                        if (!et_change_password.getText().toString().equals("")){
                            paid_password = et_change_password.getText().toString();
                            map.put("paid_password",paid_password);
                            waitDialog.show();
                            map.put("password", AtoB.encode(user_id));
                            map.put("user_id",user_id);
                            map.put("order_id",orderId);
                            // For payMethod 0, pay_method is left out of the request entirely.
                            if (payMethod != 0){
                                map.put("pay_method",payMethod);
                            }
                            new RetrofitUtils().getService()
                                    .requestPay(map).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new BaseObserver<JsonElement>() {
                                        @Override
                                        public void onNext(JsonElement jsonElement) {
                                            // Both the wait dialog and the pay dialog close on
                                            // every response, whether success or error.
                                            waitDialog.dismiss();
                                            payDialog.dismiss();
                                            int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                                            String message = jsonElement.getAsJsonObject().get("message").getAsString();
                                            if (error == 1){
                                                toast(jsonElement.getAsJsonObject().get("message").getAsString());
                                            }else{
                                                // On success the "message" field is stored as
                                                // orderNum, which the success screen receives.
                                                orderNum = jsonElement.getAsJsonObject().get("message").getAsString();
                                                payDialog.dismiss();
                                                // For Alipay pay_message is read as a string and for
                                                // WeChat as a JSON object; payMethod 0 means the
                                                // credit payment is done, so the success screen
                                                // opens and this activity finishes.
                                                if(payMethod == 1){
                                                    String pay_message = jsonElement.getAsJsonObject().get("pay_message").getAsString();
                                                    toAliPay(message,pay_message);
                                                }else if(payMethod == 2){
                                                    JsonObject pay_message = jsonElement.getAsJsonObject().get("pay_message").getAsJsonObject();
                                                    toMicPay(message,pay_message);
                                                }else if (payMethod == 0){
                                                    startActivity(new Intent(OrderDetailsActivity.this,
                                                            PaySuccessActivity.class).putExtra("orderNum", orderNum));
                                                    finish();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            super.onError(e);
                                            toast(getString(R.string.network_error));
                                            waitDialog.dismiss();
                                            payDialog.dismiss();
                                        }
                                    });
                        }else {
                            toast("请输入交换密码");
                        }
                    }
                }
            }
        });
    }

    /**
     * 支付方式选择
     * @param orderId
     * @param realMoney
     */
    private void showPayWayDialog(String orderId,String realMoney) {
        // A local dialog whose two checkboxes behave like radio buttons; confirming hands off to
        // showPayDialog with the chosen method.
        final Dialog paywayDialog = new Dialog(this, R.style.NoTitleDialog);
        paywayDialog.setContentView(R.layout.payway_dialog);
        paywayDialog.setCancelable(true);
        paywayDialog.setCanceledOnTouchOutside(true);
        Window window = paywayDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
        TextView tvPrice = paywayDialog.findViewById(R.id.tvPrice);
        final CheckBox cbAlipay = paywayDialog.findViewById(R.id.cbAlipay);
        final CheckBox cbMicPay = paywayDialog.findViewById(R.id.cbMicPay);
        TextView tvEnter = paywayDialog.findViewById(R.id.tvEnter);
        tvPrice.setText(String.format("金额￥%s元",realMoney));
        tvPrice.setText(realMoney);
        // Each checkbox click checks itself and unchecks the other, so at most one method is
        // selected.
        cbAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbAlipay.setChecked(true);
                cbMicPay.setChecked(false);
            }
        });
        cbMicPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbMicPay.setChecked(true);
                cbAlipay.setChecked(false);
            }
        });
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alipay maps to payMethod 1 and WeChat to 2; with neither checked a toast appears
                // and the dialog stays open.
                if (cbAlipay.isChecked()){
                    showPayDialog(orderId,realMoney,1);
                    paywayDialog.dismiss();
                }else if (cbMicPay.isChecked()){
                    showPayDialog(orderId,realMoney,2);
                    paywayDialog.dismiss();
                }else {
                    toast("请选择支付方式!");
                }
            }
        });
        paywayDialog.show();
    }

    /**
     * 请求支付页面
     * @param payMethod
     * @param orderId
     * @param paidPassword
     */
    private void requestPay(final int payMethod, String orderId, String paidPassword) {
        // Sends the same payment request and runs the same result dispatch as the buy button in
        // showPayDialog, but takes the password as a parameter and touches neither payDialog nor
        // orderNum.
        HashMap<String, Object> orderMap = new HashMap<>();
        orderMap.put("password", AtoB.encode(user_id));
        orderMap.put("order_id", orderId);
        orderMap.put("paid_password", paidPassword);
        orderMap.put("user_id", user_id);
        // With payMethod 0 the pay_method key is omitted, as in showPayDialog.
        if (payMethod != 0)
            orderMap.put("pay_method", payMethod);
        waitDialog.show();
        new RetrofitUtils().getService()
                .requestPay(orderMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        waitDialog.dismiss();
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (error == 1){
                            toast(jsonElement.getAsJsonObject().get("message").getAsString());
                        }else{
                            String message = jsonElement.getAsJsonObject().get("message").getAsString();

                            if(payMethod == 1){
                                String pay_message = jsonElement.getAsJsonObject().get("pay_message").getAsString();
                                toAliPay(message,pay_message);
                            }else if(payMethod == 2){
                                JsonObject pay_message = jsonElement.getAsJsonObject().get("pay_message").getAsJsonObject();
                                toMicPay(message,pay_message);
                            }else if (payMethod == 0){
                                startActivity(new Intent(OrderDetailsActivity.this,
                                        PaySuccessActivity.class).putExtra("orderNum", orderNum));
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        waitDialog.dismiss();
                    }
                });
    }

    /**
     * 打开微信支付界面
     * @param message
     * @param pay_message
     */
    private void toMicPay(String message, JsonObject pay_message) {
        // Copies the server's signed fields one to one into a WeChat PayReq; prepayid stays an
        // empty string when the server sends JSON null.
        String appId = pay_message.get("appid").getAsString();
        String partnerid = pay_message.get("partnerid").getAsString();
        String prepayid = "";
        if (!pay_message.get("prepayid").isJsonNull()){
            prepayid = pay_message.get("prepayid").getAsString();
        }

        String packageValue = pay_message.get("package").getAsString();
        String noncestr = pay_message.get("noncestr").getAsString();
        String timestamp = pay_message.get("timestamp").getAsString();
        String sign = pay_message.get("sign").getAsString();
        //注册APPID
        msgApi.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.packageValue = packageValue;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.sign = sign;
        // Tags the request with this activity's name as extra data carried with the request.
        req.extData	= "OrderDetailsActivity"; // optional
        // Hands the request to the WeChat SDK; this method gets no direct result back.
        msgApi.sendReq(req);
    }

    /**
     * 打开支付宝支付界面
     * @param message
     * @param pay_message
     */
    private void toAliPay(String message, String pay_message) {
        // PayTask.payV2 blocks until the payment finishes, so it runs on its own thread and posts
        // the result to mHandler for main-thread handling.
        final String orderInfo = pay_message;   // 订单信息
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(OrderDetailsActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // The result map travels in msg.obj, tagged with SDK_PAY_FLAG so handleMessage can
                // recognize it.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        // The thread is started without keeping a reference, and it ends after posting its single
        // message.
        payThread.start();
    }

    /**
     * Marks Alipay result messages for mHandler.
     */
    private static final int SDK_PAY_FLAG = 123;
    /**
     * Created with the no-argument Handler constructor, so it uses the Looper of the thread
     * building the activity, and handleMessage runs on the UI thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG){
                // msg.obj is the Map returned by payV2, cast back for PayResult.
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                String resultInfo = payResult.getResultStatus();
                // Statuses 9000, 8000 and 6004 open PaySuccessActivity with orderNum without
                // finishing; 4000, 6001 and 6002 show an error toast; any other status does
                // nothing.
                Log.e("支付宝支付信息",resultInfo);
                // 判断resultStatus 为9000则代表支付成功
                if (resultInfo.equals("9000") ||
                        resultInfo.equals("8000") ||
                        resultInfo.equals("6004")){
                    // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                    startActivity(new Intent(OrderDetailsActivity.this,
                            PaySuccessActivity.class).putExtra("orderNum", orderNum));
                } else if (resultInfo.equals("4000") ||
                        resultInfo.equals("6001")||
                        resultInfo.equals("6002")){
                    // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                    toast("支付出错!");
                }
            }
        }
    };

    /**
     * 执行打开地址选择界面操作
     */
    private void selectAdd() {
        // The isSelectAdd extra goes to ShopAddressActivity, and the chosen id comes back through
        // onActivityResult with REQUEST_CODE.
        Intent intent = new Intent(OrderDetailsActivity.this, ShopAddressActivity.class);
        intent.putExtra("isSelectAdd",true);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android calls this before onResume, so the onResume reload that follows already sees the
        // new address_id; a missing extra gives -1, and getAddressInfo then falls back to the
        // first address.
        if (REQUEST_CODE == requestCode && resultCode == RESULT_CODE){
            address_id = data.getIntExtra("address_id", -1);
            getAddressInfo();
        }
    }

    /**
     * 通过地址ＩＤ查询地址
     */
    private void getAddressInfo() {
        // Fetches all of the user's addresses and picks the matching entry locally instead of
        // querying by id.
        HashMap<String, Object> addMap = new HashMap<>();
        addMap.put("password", AtoB.encode(user_id));
        addMap.put("user_id", user_id);
        new RetrofitUtils().getService()
                .getAddress(addMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonAdd) {
                        JsonArray addList = jsonAdd.getAsJsonArray();
                        JsonElement defaultAdd = null;
                        // With an empty list defaultAdd stays null, so the block below also resets
                        // address_id to -1.
                        if (addList.size() == 0){
                            ll_add_is.setVisibility(View.GONE);
                            ll_add_tips.setVisibility(View.VISIBLE);
                        }else if (address_id == -1){
                            defaultAdd = addList.get(0);
                            address_id = defaultAdd.getAsJsonObject().get("address_id").getAsInt();
                        }else{
                            // Looks for the selected id, and with duplicate ids the last match
                            // wins; if the id is gone from the list, defaultAdd stays null and the
                            // selection is cleared below.
                            for (JsonElement jsonElement : addList) {
                                int id = jsonElement.getAsJsonObject().get("address_id").getAsInt();
                                if (address_id == id){
                                    defaultAdd = jsonElement;
                                }
                            }
                        }
                        if (defaultAdd == null){
                            address_id = -1;
                            ll_add_is.setVisibility(View.GONE);
                            ll_add_tips.setVisibility(View.VISIBLE);
                        }else {
                            String name = defaultAdd.getAsJsonObject().get("user").getAsString();
                            String phone = defaultAdd.getAsJsonObject().get("phone").getAsString();
                            String provinces = defaultAdd.getAsJsonObject().get("provinces").getAsString();
                            String city = defaultAdd.getAsJsonObject().get("city").getAsString();
                            String area = defaultAdd.getAsJsonObject().get("area").getAsString();
                            String content = defaultAdd.getAsJsonObject().get("content").getAsString();
                            int isDefault = defaultAdd.getAsJsonObject().get("is_default").getAsInt();
                            tv_consignee.setText(name);
                            tv_phone.setText(phone);
                            // INVISIBLE rather than GONE hides the default badge while keeping its
                            // layout space.
                            if (isDefault == 0){
                                tv_isDefault.setVisibility(View.INVISIBLE);
                            }else{
                                tv_isDefault.setVisibility(View.VISIBLE);
                            }
                            // The address parts are joined with no separators, in province, city,
                            // area, detail order.
                            tv_address.setText(provinces+city+area+content);
                            ll_add_tips.setVisibility(View.GONE);
                            ll_add_is.setVisibility(View.VISIBLE);
                            // This is the only place isVerify becomes true, so submit skips the
                            // confirmation only after a successful lookup.
                            isVerify = true;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // On failure the shown address and address_id are kept, but submit will
                        // ask for confirmation.
                        isVerify = false;
                    }
                });
    }

    /**
     * 增加商品数量
     */
    private void numAdd() {
        // Each step clears orderId and recomputes both totals; for example price "10", money "2",
        // fee "5.00" and number 2 to 3 give 31.50 credits and ￥6.00.
        if (isLoad){
            if (number < stoke){
                number += 1;
                orderId = "";
                priceTotal = Double.valueOf(price) *number *(1+(Double.valueOf(fee)/100));
                moneyTotal = Double.valueOf(money) *number;
                tv_total.setText(String.format("￥%.2f+%.2f学分",moneyTotal,priceTotal));
                tv_buy_number.setText(String.valueOf(number));
            }else{
                toast("不能再多了");
            }
        }
    }

    /**
     * 减少商品数量
     */
    private void numLess() {
        if (isLoad){
            // 1 is the lower bound, so the minus button cannot bring an order to zero.
            if (number > 1){
                number -= 1;
                orderId = "";
                priceTotal = Double.valueOf(price) *number *(1+(Double.valueOf(fee)/100));
                moneyTotal = Double.valueOf(money) *number;
                tv_total.setText(String.format("￥%.2f+%.2f学分",moneyTotal,priceTotal));
                tv_buy_number.setText(String.valueOf(number));
            }else{
                toast("不能再少了");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen, including the first start and the return from
        // ShopAddressActivity, re-checks the address and treats it as unconfirmed until the lookup
        // succeeds.
        isVerify = false;
        getAddressInfo();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to -1, which matches no case; 0 opens the success screen without finishing, 1
        // shows a payment error and 2 shows a cancel message.
        int errCode = intent.getIntExtra("errCode", -1);
        switch (errCode){
            case 0:
                startActivity(new Intent(OrderDetailsActivity.this,
                        PaySuccessActivity.class).putExtra("orderNum", orderNum));
                break;
            case 1:
                Toast.makeText(this, "支付错误", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, "用户取消", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
