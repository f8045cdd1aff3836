/*
 * Shows one shop item and lets the user pick a quantity to buy. onCreate resolves the user id,
 * reads goods_id from the launching intent and, if it is present, calls getDetail. getDetail runs
 * the request on an IO thread and handles the reply on the main thread. The reply fills the title,
 * price and stock text, builds the bottom purchase dialog, feeds the comma-separated gallery URLs
 * to the banner, and loads the HTML description into the WebView after widening its images. The
 * dialog's confirm button hands goods_id and the chosen quantity to OrderDetailsActivity.
 */
package com.fenvetia.chuangxue.module.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.loader.ImageLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 详情
 */
public class ShopDetailActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_experience_title_bar;
    private Banner banner;
    private ImageView iv_sq_detail_back;
    private TextView tv_sq_detail_title;
    private TextView tv_sq_detail_price;
    private TextView tv_sq_detail_stock;
    private TextView tv_sq_detail_buy;
    private WebView wbv_sq_detail_content;//商品详情
    /**
     * Holds -1 when the intent lacks the extra; a successful reply then overwrites it with the
     * server's goods_id.
     */
    private int goods_id;//商品id
    private String user_id;

    /**
     * Stays null until the first successful detail reply calls buyDialog; showDialog uses that to
     * tell whether loading has finished.
     */
    private Dialog dialog;//购买弹窗
    private String price;
    private String money;
    /**
     * Stock count from the reply; it is the upper bound for buyNum.
     */
    private int number;
    private TextView tv_buy_number;
    /**
     * Starts at 0, so confirm is refused until "+" is tapped once; after that "-" keeps it at 1 or
     * more.
     */
    int buyNum = 0;
    /**
     * Kept only so onDestroy can cancel the pending detail request.
     */
    private Disposable disposable;

    private void bindViews() {
        rl_experience_title_bar = findViewById(R.id.rl_experience_title_bar);
        iv_sq_detail_back = findViewById(R.id.iv_sq_detail_back);
        banner = findViewById(R.id.banner);
        tv_sq_detail_title = findViewById(R.id.tv_sq_detail_title);
        tv_sq_detail_price = findViewById(R.id.tv_sq_detail_price);
        tv_sq_detail_stock = findViewById(R.id.tv_sq_detail_stock);
        tv_sq_detail_buy = findViewById(R.id.tv_sq_detail_buy);
        wbv_sq_detail_content = findViewById(R.id.wbv_sq_detail_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        bindViews();
        // With no cached user, the user is rebuilt from the stored "userData" JSON and written
        // back to Constants.user, so later reads skip the parse.
        if (Constants.user == null) {
            String userJson = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userJson, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        //接收商品Id
        Intent intent = getIntent();
        // -1 marks a missing or invalid id; only other values lead to a request.
        goods_id = intent.getIntExtra("goods_id", -1);
        if (goods_id == -1) {
            finish();
            toast("产品ID数据错误");
        } else {
            //初始化详情数据
            getDetail();
        }
    }

    /**
     * 获取详情数据
     */
    private void getDetail() {
        HashMap<String, Object> map = new HashMap<>();
        // The "password" entry is produced from user_id by AtoB.encode, so user_id must be
        // resolved before getDetail runs.
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("goods_id", goods_id);
        // The request runs on the IO scheduler and results are observed on the main thread,
        // because onNext writes to views directly.
        new RetrofitUtils().getService()
                .shopDetail(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so onDestroy can dispose of the subscription if the screen closes
                        // before the reply arrives.
                        disposable = d;
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Any reply that is not a JSON object only shows the "no data" toast and
                        // leaves the dialog null.
                        if (jsonElement.isJsonObject()) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            String title = jsonObject.get("title").getAsString();
                            String image = jsonObject.get("image").getAsString();
                            price = jsonObject.get("price").getAsString();
                            money = jsonObject.get("money").getAsString();
                            String iamge_more = jsonObject.get("image_more").getAsString();
                            String content = jsonObject.get("content").getAsString();
                            int sales = jsonObject.get("sales").getAsInt();
                            // The server's goods_id replaces the intent value, and buy() forwards
                            // this one.
                            goods_id = jsonObject.get("goods_id").getAsInt();
                            number = jsonObject.get("number").getAsInt();

                            //设置
                            tv_sq_detail_title.setText(title);
                            // Example: money "10" and price "200" display as "￥10+200学分"; money is
                            // the cash part and price the credit part.
                            tv_sq_detail_price.setText(String.format("￥%s+%s学分", money, price));
                            tv_sq_detail_stock.setText(String.format("销量:%d  库存:%d", sales, number));

                            //购买弹窗
                            buyDialog(title, price, number, image, money);

                            //画廊
                            String[] split = iamge_more.split(",");
                            // image_more is one comma-separated string, e.g. "a.jpg,b.jpg" gives
                            // two banner pages; split drops trailing empty entries.
                            ArrayList<String> list = new ArrayList<>();
                            for (String aSplit : split) {
                                list.add(aSplit);
                            }
                            // The banner is configured and started on every reply, using this list
                            // as its image set.
                            setBanner(list);
                            //详情
                            wbv_sq_detail_content.loadDataWithBaseURL("about:blank", changeImgWidth(content), "text/html", "utf-8", null);
                        } else {
                            toast("无数据");
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // BaseObserver's own error handling runs first, then the generic
                        // network-error toast is shown.
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    /**
     * 初始化设置轮播图
     * @param list
     */
    private void setBanner(ArrayList<String> list) {
        // Loader and images must be set before start(), which uses both to build the pages.
        banner.setImageLoader(new GlideImageLoader());
        banner.setImages(list);
        banner.isAutoPlay(true);
        // Auto-play advances every 5000 ms.
        banner.setDelayTime(5000);
        banner.setIndicatorGravity(BannerConfig.CENTER);
        banner.start();
    }


    /**
     * 图片自适应屏幕
     *
     * @param content
     */
    public static String changeImgWidth(String content) {
        // Jsoup wraps a fragment in html/head/body, so the returned string is a full document
        // rather than the original fragment.
        Document doc = Jsoup.parse(content);
        Elements elements = doc.getElementsByTag("img");//img标签
        if (elements.size() != 0) {
            for (Element element : elements) {
                // Replaces any existing style on each img with width:100%, so images scale to the
                // WebView width.
                element.attr("style", "width:100%");
            }
        }
        return doc.toString();
    }


    /**
     * 设置点击事件
     *
     * @param view
     */
    public void onClick(View view) {
        // Back closes the screen; buy opens the purchase dialog if it exists.
        switch (view.getId()) {
            case R.id.iv_sq_detail_back:
                onBackPressed();
                finish();
                break;
            case R.id.tv_sq_detail_buy:
                showDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 购买弹窗
     */
    private void showDialog() {
        // A null dialog means the detail reply has not arrived or was not an object.
        if (dialog == null) {
            toast("请等待数据加载完成");
        } else {
            dialog.show();
        }
    }

    /**
     * Builds a new dialog each call; the listener reads the buyNum and number fields and updates
     * the tv_buy_number field.
     */
    private void buyDialog(String title, String price, int number, String image, String myMoney) {
        dialog = new Dialog(this, R.style.NoTitleDialog);
        dialog.setContentView(R.layout.item_buy_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // Full width with wrap-content height; together with bottom gravity the dialog sits along
        // the bottom edge.
        attr.width = WindowManager.LayoutParams.MATCH_PARENT;
        attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM);

        ImageView imageView = dialog.findViewById(R.id.iv_buy_pic);
        TextView tv_buy_title = dialog.findViewById(R.id.tv_buy_title);
        TextView tv_buy_price = dialog.findViewById(R.id.tv_buy_price);
        TextView tv_buy_stoke = dialog.findViewById(R.id.tv_buy_stoke);
        final ImageView iv_buy_jian = dialog.findViewById(R.id.iv_buy_jian);
        // Kept as a field because the click listener updates it after each quantity change.
        tv_buy_number = dialog.findViewById(R.id.tv_buy_number);
        final ImageView iv_buy_jia = dialog.findViewById(R.id.iv_buy_jia);
        TextView tv_buy = dialog.findViewById(R.id.tv_buy);
        if (dialog != null) {
            Glide.with(dialog.getContext()).load(image).into(imageView);
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_buy_jian:
                        //减
                        if (buyNum > 1) {
                            buyNum--;
                            tv_buy_number.setText(String.valueOf(buyNum));
                        } else {
                            toast("不能再少了!");
                        }
                        break;
                    case R.id.iv_buy_jia:
                        //加
                        if (buyNum < number) {
                            buyNum++;
                            tv_buy_number.setText(String.valueOf(buyNum));
                        } else {
                            toast("不能再多了!");
                        }
                        break;
                    case R.id.tv_buy:
                        //立即购买
                        if (buyNum > 0) {
                            buy();
                        } else {
                            toast("请选择正确的数量或没有库存!");
                        }
                        break;
                }
            }
        };
        tv_buy_title.setText(title);
        tv_buy_price.setText(String.format("￥%s+%s学分", myMoney, price));
        // Stock is shown as loaded; the quantity label starts from the current buyNum.
        tv_buy_stoke.setText("库存:" + number);
        tv_buy_number.setText(String.valueOf(buyNum));
        //监听
        iv_buy_jian.setOnClickListener(onClickListener);
        iv_buy_jia.setOnClickListener(onClickListener);
        tv_buy.setOnClickListener(onClickListener);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a late reply from updating views of a destroyed activity.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * 购买
     */
    private void buy() {
        // The order screen receives the item id and the chosen quantity; the dialog is then
        // dismissed if it is showing.
        Intent intent = new Intent(ShopDetailActivity.this, OrderDetailsActivity.class);
        intent.putExtra("goods_id", goods_id);
        intent.putExtra("number", buyNum);
        startActivity(intent);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 轮播图图片加载器
     */
    public class GlideImageLoader extends ImageLoader {

        /**
         * Banner image loader backed by Glide; it returns without loading when isDestroy reports
         * this activity destroyed.
         */
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // 页面已销毁时不再加载
            if (isDestroy(ShopDetailActivity.this)) {
                return;
            } else {
                Glide.with(context).load(path).into(imageView);
            }
        }
    }
}
