/*
 * Shows one promotion event, fetched by the id passed in the "activity_id" Intent extra. onCreate
 * resolves the user id the same way as the list screens. getEventDetail then either closes the
 * screen for a missing id or requests the detail and fills the image, title, schedule text and an
 * HTML body. changeImgWidth rewrites that HTML so every image spans the WebView's width before it
 * is loaded.
 */
package com.fenvetia.chuangxue.module.promotion;

import android.os.Bundle;
import android.view.View;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EventDetailActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_event_detail_title_bar;
    private ImageView ib_event_detail_back,
    iv_ed_image;
    private TextView tv_ed_title,tv_ed_time,
        tv_event_detail_baoming,tv_ed_tips;
    private WebView wbv_content;
    private int activity_id;
    private String user_id;

    private void bindViews(){
        rl_event_detail_title_bar = (RelativeLayout) findViewById(R.id.rl_event_detail_title_bar);
        ib_event_detail_back = (ImageView) findViewById(R.id.ib_event_detail_back);
        iv_ed_image = (ImageView) findViewById(R.id.iv_ed_image);
        tv_ed_title = (TextView) findViewById(R.id.tv_ed_title);
        tv_ed_time = (TextView) findViewById(R.id.tv_ed_time);
        tv_event_detail_baoming = (TextView) findViewById(R.id.tv_event_detail_baoming);
        tv_ed_tips = (TextView) findViewById(R.id.tv_ed_tips);
        wbv_content = (WebView) findViewById(R.id.wbv_content);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        // -1 marks a missing extra; getEventDetail checks for exactly this value.
        activity_id = getIntent().getIntExtra("activity_id",-1);
        bindViews();
        if (Constants.user == null) {
            String json = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(json, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        getEventDetail();
    }

    private void getEventDetail() {
        // Without a valid id no request is sent: a toast is shown and the screen finishes.
        if (activity_id==-1){
            toast("数据错误");
            finish();
        }else {
            HashMap<String,Object> hashMap = new HashMap<>();
            hashMap.put("password", AtoB.encode(user_id));
            hashMap.put("user_id",user_id);
            hashMap.put("activity_id",activity_id);
            new RetrofitUtils().getService()
                    .getEventDetail(hashMap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            JsonObject asJsonObject = jsonElement.getAsJsonObject();
                            String image = asJsonObject.get("image").getAsString();
                            // The image view is made visible only once a URL has arrived.
                            Glide.with(EventDetailActivity.this).load(image).into(iv_ed_image);
                            iv_ed_image.setVisibility(View.VISIBLE);
                            tv_ed_title.setText(asJsonObject.get("title").getAsString());
                            // The server's HTML goes through changeImgWidth before loading so that
                            // images fit the view width.
                            wbv_content.loadDataWithBaseURL("",changeImgWidth(asJsonObject.get("content").getAsString()),"text/html","UTF-8","");
                            String time1 = asJsonObject.get("time1").getAsString();
                            String time2 = asJsonObject.get("time2").getAsString();
                            String time3 = asJsonObject.get("time3").getAsString();
                            String apply_limit = asJsonObject.get("limit").getAsString();
                            // The fields are shown in the order limit, time2, time3, time1, so the
                            // display order does not follow the key names. Each key must be
                            // present as a string.
                            tv_ed_time.setText("报名资格:"+apply_limit+"\n抽奖时间:"+time2+"\n报名时间:"+time3+"\n挑战时间:"+time1);

                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                        }
                    });
        }

    }
    /**
     * Parses the HTML with Jsoup and sets style="width:100%" on each img, replacing any inline
     * style it had. The result is the whole parsed document, so a fragment such as <p><img
     * src=a></p> comes back wrapped in html, head and body tags.
     */
    public static String changeImgWidth(String sourceStr) {
        Document doc = Jsoup.parse(sourceStr);
        Elements imgs = doc.getElementsByTag("img");
        if (imgs.size() != 0) {
            for (Element img : imgs) {
                img.attr("style", "width:100%");
            }
        }
        return doc.toString();
    }

    /**
     * Both cases are wired from the layout; the sign-up button only shows a placeholder toast.
     */
    public void onClick(View view){
        int id = view.getId();
        switch (id){
            case R.id.ib_event_detail_back:
                onBackPressed();
                break;
            case R.id.tv_event_detail_baoming:
                toast("敬请期待...");
            default:
                break;
        }

    }

}
