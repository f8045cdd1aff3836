/*
 * Shows one course's reading content, metadata and comments, and tracks reading time for it.
 * onCreate resolves the user id and calls getDetail, which fetches the detail, fills the views,
 * renders the HTML content in a WebView, builds the comment list and starts a TimerThread. While
 * stop is false, that thread posts one message per second to handler. The handler counts these
 * ticks, shows a countdown while today's reading is not yet credited, and reports 20 seconds
 * through read() every 20 ticks. Lifecycle methods start and stop the timer through stop and
 * interrupt, and onActivityResult refreshes the comments after CommentActivity returns.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

public class ReadActivity extends BaseAppCompatActivity {

    /**
     * Intent extra key that getDetail reads the course id from. The same string names the id in
     * result intents.
     */
    public static final String COURSE_ID = "course_id";

    /**
     * Result code this screen hands back to its caller on back, with the current course_id as an
     * extra.
     */
    public static int RESULT_CODE=105;

    /**
     * Whether the course is in the user's collection. It is set from is_collect on load and
     * flipped after each successful doCollection reply.
     */
    boolean collect=false;

    private RelativeLayout rl_read_list_title_bar;
    private ImageView ib_read_list_back;
    private ImageButton ib_read_collection;
    private TextView tv_read_collection;
    private TextView tv_read_detail_title;
    private TextView tv_read_detail_author;
    private TextView tv_read_detail_time;
    private TextView tv_read_detail_read;
    private ImageView iv_read_detail_msg;
    private ImageView iv_read_detail_share;
    private WebView wv_read_detail_content;
    private TextView tv_read_to_comment;
    private TextView tv_read_downtime;

    private void bindViews() {
        rl_read_list_title_bar = (RelativeLayout) findViewById(R.id.rl_read_list_title_bar);
        ib_read_list_back = (ImageView) findViewById(R.id.ib_read_list_back);
        ib_read_collection = (ImageButton) findViewById(R.id.ib_read_collection);
        tv_read_collection = (TextView) findViewById(R.id.tv_read_collection);
        tv_read_detail_title = (TextView) findViewById(R.id.tv_read_detail_title);
        tv_read_detail_author = (TextView) findViewById(R.id.tv_read_detail_author);
        tv_read_detail_time = (TextView) findViewById(R.id.tv_read_detail_time);
        tv_read_detail_read = (TextView) findViewById(R.id.tv_read_detail_read);
        iv_read_detail_msg = (ImageView) findViewById(R.id.iv_read_detail_msg);
        iv_read_detail_share = (ImageView) findViewById(R.id.iv_read_detail_share);
        wv_read_detail_content = (WebView) findViewById(R.id.wv_read_detail_content);
        tv_read_to_comment = (TextView) findViewById(R.id.tv_read_to_comment);
        tv_read_downtime = (TextView) findViewById(R.id.tv_read_downtime);
    }


    private String user_id;


    int course_id;
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        bindViews();
        if(Constants.user==null){
            String userData = getSpf("userData", "").toString();
            Constants.user=new Gson().fromJson(userData, User.class);
            user_id = Constants.user.getUser_id();
        }else{
            user_id=Constants.user.getUser_id();
        }
        // getDetail runs before handler is assigned below. This works because the thread that uses
        // handler is only started from the reply, which observeOn delivers on the main thread
        // after onCreate has returned.
        getDetail();
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Each what == 1 message is one second from TimerThread. readCounter counts from 1
                // to 20; on the 20th tick it resets to 0, sets todayRead and calls read(). This
                // happens every 20 ticks, whether or not todayRead was already 1. While todayRead
                // is 0, the countdown shows 20 - readCounter, so after 5 ticks it reads 15.
                if (msg.what == 1) {
                    readCounter++;
                    if (readCounter == 20) {
                        readCounter = 0;
                        todayRead =1;
                        read();
                    }
                    if(todayRead ==0){
                        tv_read_downtime.setVisibility(View.VISIBLE);
                        tv_read_downtime.setText(String.valueOf(20-readCounter));
                    }else{
                        tv_read_downtime.setVisibility(View.GONE);
                    }
                }
            }
        };

    }

    /**
     * Reports 20 seconds of reading, with type 1 and the current course_id as relation_id. The
     * reply body is ignored; only a network failure is shown.
     */
    private void read() {
        HashMap<String, Object> params=new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id",user_id);
        params.put("relation_id",course_id);
        params.put("type",1);
        params.put("time",20);
        new RetrofitUtils().getService().downTime(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    private void getDetail() {
        // -1 means the launching intent carried no course id, so the screen closes without sending
        // a request.
        course_id = getIntent().getIntExtra(COURSE_ID, -1);
        if (course_id == -1) {
            toast("数据错误");
            finish();
        } else {
            HashMap<String, Object> params=new HashMap<>();
            params.put("password", AtoB.encode(user_id));
            params.put("user_id",user_id);
            params.put("course_id",course_id);
            new RetrofitUtils().getService().getReadDetail(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Kept so onDestroy can dispose this subscription if the reply has not
                            // arrived yet. Only this first request is tracked this way.
                            disposable = d;
                        }

                        @Override
                        public void onNext(JsonElement jsonElement) {
                            // Reading time starts only once content is present. Any earlier thread
                            // is interrupted first, so it stops rather than posting ticks
                            // alongside the new one.
                            stop = false;
                            if(timerThread!=null){
                                timerThread.interrupt();
                            }
                            timerThread=new TimerThread();
                            timerThread.start();

                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            tv_read_detail_title.setText(jsonObject.get("title").getAsString());
                            tv_read_detail_title.setVisibility(View.VISIBLE);
                            tv_read_detail_author.setText("作者：" + jsonObject.get("author").getAsString());
                            tv_read_detail_author.setVisibility(View.VISIBLE);
                            tv_read_detail_time.setText("上架时间：" + jsonObject.get("time").getAsString());
                            tv_read_detail_time.setVisibility(View.VISIBLE);
                            tv_read_detail_read.setText(jsonObject.get("comments_count").getAsString());
                            tv_read_detail_read.setVisibility(View.VISIBLE);
                            iv_read_detail_msg.setVisibility(View.VISIBLE);
                            iv_read_detail_share.setVisibility(View.VISIBLE);

                            // Only 1 changes the state. Any other value leaves collect false and
                            // the collection views as the layout set them.
                            int is_collect = jsonObject.get("is_collect").getAsInt();
                            if (is_collect == 1) {
                                collect = true;
                                setCollectionText(collect);
                            }

                            // A value of 1 means today's reading is already credited, so the
                            // countdown stays hidden; 0 lets the handler show it.
                            if (jsonObject.get("today_read").getAsInt() == 1) {
                                todayRead = 1;
                            } else {
                                todayRead = 0;
                            }
                            // Image widths are forced to fit the WebView, and about:blank serves
                            // as the base URL for relative links in the content.
                            wv_read_detail_content.loadDataWithBaseURL("about:blank", changeImgWidth(jsonObject.get("content").getAsString()), "text/html", "utf-8", null);
                            // The adapter keeps this array as it is; onActivityResult later swaps
                            // in a new one through setData.
                            commentAdapter=new CommentAdapter(jsonObject.get("comments").getAsJsonArray());
                            ((ListView) findViewById(R.id.lv_read_detail_comments)).setAdapter(commentAdapter);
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
     * Parses the HTML with Jsoup, which wraps a fragment in a full html/head/body document. It
     * then sets every img's style attribute to width:100% and returns the whole document's HTML.
     * Any earlier style on an image is replaced, so <img src="a.png" style="height:50px"> becomes
     * <img src="a.png" style="width:100%">. Content without images changes only through Jsoup's
     * wrapping and reformatting.
     */
    public static String changeImgWidth(String content) {
        Document doc = Jsoup.parse(content);
        Elements elements = doc.getElementsByTag("img");
        if (elements.size() != 0) {
            for (Element element : elements) {
                element.attr("style", "width:100%");
            }
        }
        return doc.toString();
    }

    @Override
    public void onBackPressed() {
        // Stops the tick loop before leaving and hands course_id back to the caller with
        // RESULT_CODE.
        stop=true;
        Intent intent = new Intent();
        intent.putExtra("course_id",course_id);
        setResult(RESULT_CODE, intent);
        finish();
        super.onBackPressed();
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.ib_read_list_back:
                onBackPressed();
                finish();
                break;
            case R.id.iv_read_detail_share:
                share();
                break;
            case R.id.tv_read_collection:
                doCollect();
                break;
            case R.id.tv_read_to_comment:
                toComment();
                break;
        }
    }

    /**
     * Opens the share sheet with the current title as text and the bundled app icon as image. Only
     * a completed share is reported to the server through shareSuccess; errors and cancels are
     * ignored.
     */
    private void share() {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle("书香");
        oks.setText(tv_read_detail_title.getText().toString());
        oks.setUrl("http://app.example/index.php/html/down.html");
        oks.setImageData(BitmapFactory.decodeResource(getResources(),R.mipmap.icon_new));
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                HashMap<String, Object> params=new HashMap<>();
                params.put("password", AtoB.encode(user_id));
                params.put("user_id",user_id);
                new RetrofitUtils().getService().shareSuccess(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<JsonElement>() {
                            @Override
                            public void onNext(JsonElement jsonElement) {
                                int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                                if( error == 1){
                                    toast(jsonElement.getAsJsonObject().get("message").getAsString());
                                }else{
                                    toast("分享成功");
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                toast(getString(R.string.network_error));
                            }
                        });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        oks.show(this);
    }

    private void toComment() {
        tv_read_to_comment.setClickable(false);
        Intent intent = new Intent(ReadActivity.this,CommentActivity.class);
        intent.putExtra(CommentActivity.COMMENT_ACTIVITY_KEY,course_id);
        // The outcome arrives in onActivityResult under CommentActivity.REQUEST_CODE, carrying the
        // same course id back.
        startActivityForResult(intent,CommentActivity.REQUEST_CODE);
        tv_read_to_comment.setClickable(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CODE comes back after the server answered a comment post. The detail is fetched
        // again, but only its comments replace the adapter's data; title, content, collection
        // state and timer are left as they are.
        if (requestCode == CommentActivity.REQUEST_CODE&&resultCode==CommentActivity.RESULT_CODE) {
            course_id = data.getIntExtra("course_id", -1);
            HashMap<String, Object> params=new HashMap<>();
            params.put("password", AtoB.encode(user_id));
            params.put("user_id",user_id);
            params.put("course_id",course_id);
            new RetrofitUtils().getService().getReadDetail(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            // The adapter is still null if the first detail load never succeeded,
                            // so an empty one is attached before setData.
                            if (commentAdapter == null) {
                                commentAdapter = new CommentAdapter(new JsonArray());
                                ((ListView) findViewById(R.id.lv_read_detail_comments)).setAdapter(commentAdapter);
                            }
                            commentAdapter.setData(jsonObject.get("comments").getAsJsonArray());
                            commentAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                        }
                    });
        }else if(requestCode == CommentActivity.REQUEST_CODE&&resultCode==CommentActivity.RESULT_CODE_BACK){
            // After a plain back from CommentActivity only course_id is restored, and nothing is
            // fetched.
            course_id = data.getIntExtra("course_id", -1);
        }
    }

    private void doCollect() {
        // Disabled while the request runs; setCollectionText re-enables it after both a reply and
        // an error.
        tv_read_collection.setClickable(false);
        HashMap<String, Object> params=new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id",user_id);
        params.put("course_id",course_id);
        new RetrofitUtils().getService().doCollection(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // The reply body is not inspected, so any delivered response flips the
                        // local state and redraws it.
                        collect=!collect;
                        setCollectionText(collect);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // Redraws the unchanged state, which also makes the label clickable again.
                        setCollectionText(collect);
                    }
                });
    }

    private void setCollectionText(boolean collect){
        // Collected hides the icon button and shows the collected label; otherwise the icon
        // returns with the add label. Both branches re-enable the label.
        if(collect){
            ib_read_collection.setVisibility(View.GONE);
            tv_read_collection.setText("已收藏");
            tv_read_collection.setClickable(true);
        }else{
            ib_read_collection.setVisibility(View.VISIBLE);
            tv_read_collection.setText("加入收藏");
            tv_read_collection.setClickable(true);
        }
    }

    /**
     * readCounter holds the ticks toward the next 20-second report. todayRead starts at 1 so no
     * countdown shows before the detail arrives.
     */
    int readCounter=0;
    int todayRead=1;

    private Handler handler;
    /**
     * Skips the first onResume, which follows onCreate before the detail has loaded; getDetail
     * starts the timer in that case.
     */
    private boolean isFirst=true;

    @Override
    protected void onResume() {
        // On later resumes a fresh TimerThread replaces the old one, whose loop ended after
        // onPause set stop.
        if(!isFirst){
            stop=false;
            if(timerThread!=null){
                timerThread.interrupt();
            }
            timerThread=new TimerThread();
            timerThread.start();
        }
        isFirst=false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The running thread finishes its current one-second sleep, sends one more tick and then
        // exits, so one tick may still arrive after pausing.
        stop=true;
        super.onPause();
    }

    /**
     * Read by TimerThread and written on the main thread; true means no further ticks. It starts
     * true so nothing ticks until the detail loads.
     */
    private Boolean stop=true;
    private TimerThread timerThread;

    @Override
    protected void onDestroy() {
        stop=true;
        if (disposable != null) {
            disposable.dispose();
        }
        // Drops queued tick messages so none reach the views after destruction.
        handler.removeCallbacksAndMessages(null);
        if(timerThread!=null){
            timerThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * After each one-second sleep, sends a what = 1 message to handler for as long as stop is
     * false. An interrupt during the sleep ends the thread at once.
     */
    private class TimerThread extends Thread{
        @Override
        public void run() {
            while (!stop){
                try {
                    Thread.sleep(1000);
                    Message message=new Message();
                    message.what=1;
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }



    CommentAdapter commentAdapter;

    /**
     * Lists comment objects straight from the JSON array. Each one must have head, name, time and
     * content strings and an int user_id.
     */
    private class CommentAdapter extends BaseAdapter {

        JsonArray comments;
        public CommentAdapter(JsonArray comments){
            this.comments=comments;
        }

        public void setData(JsonArray comments){
            this.comments=comments;
        }
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int i) {
            // The comment's user_id serves as the row id, so two comments by the same user share
            // an id.
            return comments.get(i).getAsJsonObject().get("user_id").getAsInt();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            final JsonObject jsonObject = comments.get(position).getAsJsonObject();
            // Recycled rows reuse the ViewHolder stored in their tag, which skips repeated
            // findViewById lookups.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(ReadActivity.this, R.layout.read_detail_comment_item, null);
                holder.iv_comments_item_image = (ImageView) view.findViewById(R.id.iv_comments_item_image);
                holder.tv_comments_item_name = (TextView) view.findViewById(R.id.tv_comments_item_name);
                holder.tv_comments_item_time = (TextView) view.findViewById(R.id.tv_comments_item_time);
                holder.tv_comments_item_content = (TextView) view.findViewById(R.id.tv_comments_item_content);
                holder.v_content_divider = view.findViewById(R.id.v_content_divider);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The avatar URL from head is loaded through Glide with a circular crop.
            RequestOptions options = RequestOptions.circleCropTransform();
            Glide.with(ReadActivity.this).load(jsonObject.get("head").getAsString()).apply(options).into(holder.iv_comments_item_image);
            holder.tv_comments_item_name.setText(jsonObject.get("name").getAsString());
            holder.tv_comments_item_time.setText(jsonObject.get("time").getAsString());
            holder.tv_comments_item_content.setText(jsonObject.get("content").getAsString());
            return view;
        }
    };

    private class ViewHolder {
        ImageView iv_comments_item_image;
        TextView tv_comments_item_name;
        TextView tv_comments_item_time;
        TextView tv_comments_item_content;
        View v_content_divider;
    }

}
