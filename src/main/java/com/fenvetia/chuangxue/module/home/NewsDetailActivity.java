/*
 * Shows one news article fetched by id and runs a reading timer that reports reading time to the
 * server in 20-second units. onCreate resolves the user id, reads the id extra and requests the
 * article. When the article arrives, its fields fill the views, its HTML is widened by
 * changeImgWidth and loaded into the WebView, and a TimerThread starts. That thread posts a
 * message each second to the main-thread Handler, which counts ticks and calls read() on every
 * 20th. The shared flag stop and the timerThread reference decide when a thread loop ends, and the
 * lifecycle methods set or replace them.
 */
package com.fenvetia.chuangxue.module.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewsDetailActivity extends BaseAppCompatActivity {
    /**
     * Intent extra key for the article id; a missing extra leaves id at -1, which getNewsDetail
     * rejects.
     */
    public static final String ID = "id";
    private RelativeLayout rl_news_detail_title_bar;
    private ImageView ib_news_detail_back;
    private TextView tv_news_detail_title;
    private TextView tv_news_detail_category;
    private TextView tv_news_detail_time;
    private WebView wv_news_detail_content;
    private String user_id;
    int id;
    private TextView tv_news_detail_downtime;
    /**
     * The current timer; a TimerThread loops only while it is the one stored here, so storing a
     * new thread ends the previous loop after its current iteration. volatile makes the
     * replacement visible to the running thread.
     */
    private volatile TimerThread timerThread;
    private Handler handler;
    /**
     * While true, every TimerThread loop exits at its next check; it starts true so nothing counts
     * before the article loads.
     */
    private Boolean stop = true;
    /**
     * Ticks since the last report.
     */
    int readCounter = 0;
    /**
     * 1 hides the countdown and 0 shows it; set from the article's today_read field and reset to 1
     * after each report.
     */
    int todayRead = 1;
    /**
     * Lets onResume skip the first resume, because the first timer is started by the article
     * response.
     */
    private boolean isFirst = true;
    private Disposable detailDisposable;


    private void bindViews() {
        rl_news_detail_title_bar = (RelativeLayout) findViewById(R.id.rl_news_detail_title_bar);
        ib_news_detail_back = (ImageView) findViewById(R.id.ib_news_detail_back);
        tv_news_detail_title = (TextView) findViewById(R.id.tv_news_detail_title);
        tv_news_detail_category = (TextView) findViewById(R.id.tv_news_detail_category);
        tv_news_detail_time = (TextView) findViewById(R.id.tv_news_detail_time);
        wv_news_detail_content = (WebView) findViewById(R.id.wv_news_detail_content);
        tv_news_detail_downtime = (TextView) findViewById(R.id.tv_news_detail_downtime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // With no cached user, rebuilds it from the JSON stored under userData and caches it in
        // Constants for other screens.
        if (Constants.user == null) {
            String userStr = getSpf("userData","").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userStr, User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        id = getIntent().getIntExtra(ID,-1);
        bindViews();
        getNewsDetail();

        // Built after getNewsDetail is called, but the response is delivered on the main thread
        // only after onCreate returns, so the handler exists before the first tick.
        handler  = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 2){
                    // Example: readCounter 19 becomes 20, is reset to 0, todayRead becomes 1 and
                    // read() reports 20 seconds; counting goes on, so the next report comes 20
                    // ticks later.
                    readCounter++;
                    if(readCounter == 20){
                        readCounter = 0;
                        todayRead = 1;
                        read();
                    }

                    if(todayRead == 0){
                        tv_news_detail_downtime.setVisibility(View.VISIBLE);
                        // Remaining seconds: readCounter 5 shows 15.
                        tv_news_detail_downtime.setText(String.valueOf(20 - readCounter));
                    }else {
                        tv_news_detail_downtime.setVisibility(View.GONE);
                    }
                }

            }
        };

    }

    /**
     * Reports 20 seconds of reading for this article as type 2; the response body is not used and
     * a failure only shows a toast.
     */
    private void read() {
        HashMap<String, Object> par = new HashMap<>();
        par.put("password", AtoB.encode(user_id));
        par.put("user_id", user_id);
        par.put("relation_id", id);
        par.put("type",2);
        par.put("time",20);
        new RetrofitUtils().getService().downTime(par)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull JsonElement jsonElement) {

                    }
                });
    }


    private void getNewsDetail(){
        // Shows a toast and closes the screen when no article id was passed.
        if(id == -1){
            toast("数据错误");
            finish();
        }else{
            HashMap<String, Object> par = new HashMap<>();
            par.put("password", AtoB.encode(user_id));
            par.put("news_id",id);
            par.put("user_id",user_id);
            new RetrofitUtils().getService().getNewsDetail(par)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Kept so onDestroy can cancel the request if it is still in flight.
                            detailDisposable = d;
                        }

                        @Override
                        public void onNext(@io.reactivex.annotations.NonNull JsonElement jsonElement) {
                            // stop must be cleared before the thread starts, or its loop would
                            // exit at once.
                            stop = false;
                            timerThread = new TimerThread();
                            timerThread.start();
                            JsonObject newsInfo = jsonElement.getAsJsonObject();
                            String title = newsInfo.get("title").getAsString();
                            String content = newsInfo.get("content").getAsString();
                            String time = newsInfo.get("created_at").getAsString();
                            String categoryTitle = newsInfo.get("category_title").getAsString();
                            newsInfo.get("category_id").getAsInt();
                            // Any value other than 1 counts as 0 and shows the countdown from the
                            // next tick.
                            if(newsInfo.get("today_read").getAsInt() == 1 ){
                                todayRead = 1;
                            }else{
                                todayRead = 0;
                            }
                            tv_news_detail_title.setText(title);
                            tv_news_detail_time.setText(time);
                            tv_news_detail_category.setText(categoryTitle);
                            // The HTML is loaded from a string with about:blank as base, so
                            // relative URLs in it resolve against about:blank.
                            wv_news_detail_content.loadDataWithBaseURL("about:blank",changeImgWidth(content),"text/html","utf-8",null);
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
     * Parses with Jsoup, which wraps a fragment in html, head and body elements, sets style to
     * width:100% on every img (replacing any existing style), and returns the whole document as
     * HTML.
     */
    public static String changeImgWidth(String oldHtml) {
        Document document = Jsoup.parse(oldHtml);
        //获取所有的img标签
        Elements imgs = document.getElementsByTag("img");
        //判断是否含有img标签
        if (imgs.size() != 0) {
            for (Element img : imgs) {
                //给图片添加 style 属性
                img.attr("style", "width:100%");
            }
        }
        return document.toString();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Runs onBackPressed, which also sets stop, then finishes.
            case R.id.ib_news_detail_back:
                onBackPressed();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Later resumes restart counting with a new thread; readCounter is not reset, so the
        // countdown continues where the pause left it.
        if(!isFirst){
            stop = false;
            timerThread = new TimerThread();
            timerThread.start();
        }
        isFirst = false;
        super.onResume();
    }


    @Override
    protected void onPause() {
        // Ends the timer loop after its current sleep so no time is counted while the screen is
        // hidden.
        stop = true;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        stop = true;
        super.onBackPressed();
    }

    /**
     * activity 销毁时  关闭 计数器
     */
    @Override
    protected void onDestroy() {
        stop = true;
        // Drops queued tick messages so none reach the views after destruction; the pending
        // request is then cancelled and the sleeping thread woken.
        handler.removeCallbacksAndMessages(null);
        if(detailDisposable != null){
            detailDisposable.dispose();
        }
        if(timerThread != null){
            timerThread.interrupt();
        }
        super.onDestroy();
    }
    private class TimerThread extends Thread {

        @Override
        public void run() {
            // Exits when stop is set or another thread has replaced this one in timerThread.
            while (!stop && timerThread == this) {
                try {
                    //每秒发送一次消息
                    Thread.sleep(1000);
                    Message message = new Message();
                    // what 2 is the only code the handler counts.
                    message.what = 2;
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
