/*
 * Shows one guide entry. On creation it resolves the current user id, reads the entry id from the
 * launching intent and requests the entry's content over the network. The response fills the
 * title, category and time labels. The player is set up only when the video string is non-empty,
 * and the HTML body goes into a WebView after every image is stretched to full width. The resume
 * and pause callbacks hand playback to the video library, so the clip follows the screen's
 * lifecycle.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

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

public class GuideContentActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_msg_detail_title_bar;
    private ImageView ib_help_detail_back;
    private TextView tv_help_detail_title;
    private TextView tv_help_detail_type;
    private TextView tv_help_detail_time;
    private JzvdStd jz_video;
    private WebView wv_help_detail_content;
    private String user_id;
    /**
     * Entry to fetch; it is -1 when the launching intent carried no "help_id" extra, and that
     * value is still sent.
     */
    private int help_id;
    private LinearLayout ll_video;
    private JzvdStd player;


    private void bindViews() {
        rl_msg_detail_title_bar = (RelativeLayout) findViewById(R.id.rl_msg_detail_title_bar);
        ib_help_detail_back = (ImageView) findViewById(R.id.ib_help_detail_back);
        tv_help_detail_title = (TextView) findViewById(R.id.tv_help_detail_title);
        tv_help_detail_type = (TextView) findViewById(R.id.tv_help_detail_type);
        tv_help_detail_time = (TextView) findViewById(R.id.tv_help_detail_time);
        ll_video = (LinearLayout) findViewById(R.id.ll_video);
        jz_video = (JzvdStd) findViewById(R.id.jz_video);
        wv_help_detail_content = (WebView) findViewById(R.id.wv_help_detail_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_content);
        bindViews();
        // When the shared static user is unset, the user is rebuilt from the JSON saved under
        // "userData" in preferences and stored back into Constants.user.
        if(Constants.user==null){
            String userData = getSpf("userData","").toString();
            Constants.user = new Gson().fromJson(userData , User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        Intent intent = getIntent();
        help_id = intent.getIntExtra("help_id" , -1);
        // Runs after bindViews because the response handler writes straight into the bound views.
        getHelpContent();
    }

    private void getHelpContent() {
        HashMap<String , Object> map = new HashMap<>();
        // The password value is AtoB.encode applied to the user id, so user_id must already be set
        // when this runs.
        map.put("password" , AtoB.encode(user_id));
        map.put("user_id" , user_id);
        map.put("help_id" , help_id);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        // The request runs on an IO thread and the result arrives on the main thread, where
        // touching views is allowed.
        retrofitUtils.getService().getHelpContent(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement data) {
                        JsonObject jsonObject = data.getAsJsonObject();
                        // Every key read here must exist in the response: get returns null for a
                        // missing key, and getAsString would then fail.
                        String video = jsonObject.get("video").getAsString();
                        String title = jsonObject.get("title").getAsString();
                        String image = jsonObject.get("image").getAsString();
                        String category = jsonObject.get("category").getAsString();
                        String time = jsonObject.get("time").getAsString();
                        String content = jsonObject.get("content").getAsString();
                        // An empty video string hides both the player and its container. Any other
                        // value is given to the player as the URL, with the title as its caption.
                        if(!video.equals("")){
                            ll_video.setVisibility(View.VISIBLE);
                            jz_video.setVisibility(View.VISIBLE);
                            player = (JzvdStd) findViewById(R.id.jz_video);
                            player.setUp(jsonObject.get("video").getAsString(), title, 0);
                        }else{
                            ll_video.setVisibility(View.GONE);
                            jz_video.setVisibility(View.GONE);
                        }
                        tv_help_detail_title.setText(title);
                        tv_help_detail_type.setText(category);
                        tv_help_detail_time.setText(time);
                        tv_help_detail_title.setText(title);
                        // The body is rewritten by changeImgWidth before loading so wide images
                        // fit the WebView.
                        wv_help_detail_content.loadDataWithBaseURL("about:blank",changeImgWidth(content),"text/html", "utf-8",null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
    }

    /**
     * Parses the HTML with Jsoup, sets style="width:100%" on every img element and returns the
     * serialised document. Any existing style is replaced, so an img with style="height:5px" comes
     * back with only style="width:100%". Jsoup wraps a bare fragment in html, head and body tags,
     * so the output is always a full document.
     */
    public static String changeImgWidth(String html) {
        Document doc = Jsoup.parse(html);
        Elements imgs = doc.getElementsByTag("img");

        if (imgs.size() != 0) {
            for (Element img : imgs) {
                img.attr("style", "width:100%");
            }
        }

        return doc.toString();
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_help_detail_back:
                onBackPressed();
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Lets the player library resume the video that was playing when the screen was paused;
        // onPause below does the matching pause.
        JzvdStd.goOnPlayOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JzvdStd.goOnPlayOnPause();
    }
}
