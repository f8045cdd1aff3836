/*
 * Shows one message in full. onCreate reads the message id from the launching Intent and resolves
 * the user id, either from Constants.user or by parsing the saved "userData" preference with Gson
 * and caching the result back into Constants.user. It then calls getMsgDetail, which fills the
 * title, time, type label and a WebView holding the HTML body. When the response has is_button set
 * to 1, an accept view appears; tapping it sends agreeJoin. Leaving through back returns
 * RESULTCODE to the caller.
 */
package com.fenvetia.chuangxue.module.home;

import android.os.Bundle;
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
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MsgDetailActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_msg_detail_title_bar;
    private ImageView ib_msg_detail_back;

    private TextView tv_msg_detail_title;
    private TextView tv_msg_detail_type;
    private TextView tv_msg_detail_time;
    private WebView wv_msg_detail_content;
    private TextView tv_msg_detail_accept;

    /**
     * MsgFragment starts this screen with REQUESTCODE and reloads its list only when RESULTCODE
     * comes back.
     */
    public static int RESULTCODE = 109;
    public static int REQUESTCODE = 110;
    /**
     * Intent extra key for the message id; when the extra is missing, id stays at -1, which
     * getMsgDetail treats as bad data.
     */
    public static final String ID = "id";
    int id;
    private String user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_detail);

        id = getIntent().getIntExtra(ID,-1);

        bindViews();

        // The user id must be set before getMsgDetail runs, because every request here sends it.
        if (Constants.user == null){
            String userStr = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userStr, User.class);
            user_id = Constants.user.getUser_id();
        }else{
            user_id = Constants.user.getUser_id();
        }

        getMsgDetail();
    }

    private void bindViews(){
        rl_msg_detail_title_bar = findViewById(R.id.rl_msg_detail_title_bar);
        ib_msg_detail_back = findViewById(R.id.ib_msg_detail_back);

        tv_msg_detail_title = findViewById(R.id.tv_msg_detail_title);
        tv_msg_detail_type = findViewById(R.id.tv_msg_detail_type);
        tv_msg_detail_time = findViewById(R.id.tv_msg_detail_time);
        wv_msg_detail_content = findViewById(R.id.wv_msg_detail_content);
        tv_msg_detail_accept = findViewById(R.id.tv_msg_detail_accept);
    }

    /**
     * 获取当前消息的详细信息
     */
    private void getMsgDetail() {
        // With no id, show an error toast and close without sending a request; getMsgDetail is the
        // last step of onCreate, so nothing else runs after finish.
        if (id == -1) {
            toast("数据错误");
            finish();
        } else {
            Map<String , Object> params = new HashMap<String, Object>();
            params.put("message_id",id);
            params.put("user_id",user_id);
            // Same three identity parameters as accept and the list requests in MsgFragment;
            // password is AtoB.encode applied to user_id.
            params.put("password", AtoB.encode(user_id));

            RetrofitUtils mRetrofitUtils = new RetrofitUtils();
            // The request runs on the io scheduler and delivers on the main thread, so onNext and
            // onError can touch views directly.
            mRetrofitUtils.getService().getMsgDetail(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>()
                    {
                        @Override
                        public void onNext(JsonElement jsonElement)
                        {
                           JsonObject jsonObject = jsonElement.getAsJsonObject();
                           tv_msg_detail_title.setText(jsonObject.get("title").getAsString());

                           tv_msg_detail_time.setText(jsonObject.get("time").getAsString());
                           String data = jsonObject.get("content").getAsString();

                            // Images are rewritten before loading so they fit the WebView width.
                            data = changeImgWidth(data);

                             wv_msg_detail_content.loadDataWithBaseURL("about:blank",data,"text/html","utf-8",null);

                            // Type codes 1 to 4 map to the system, college, club and class labels;
                            // any other value leaves the label as the layout set it.
                            switch (jsonObject.get("type").getAsInt()) {
                                case 1:
                                    tv_msg_detail_type.setText("系统消息");
                                    break;
                                case 2:
                                    tv_msg_detail_type.setText("学院消息");
                                    break;
                                case 3:
                                    tv_msg_detail_type.setText("社团消息");
                                    break;
                                case 4:
                                    tv_msg_detail_type.setText("班级消息");
                                    break;
                                default:
                                    break;
                            }
                           // The accept view is shown only when is_button is 1; otherwise its
                           // visibility is left as the layout defines it.
                           if (jsonObject.get("is_button").getAsInt() == 1){
                               tv_msg_detail_accept.setVisibility(View.VISIBLE);
                           }

                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            super.onError(e);
                             toast(getString(R.string.network_error));
                        }
                    });
        }
    }

    /**
     * Parses the HTML with Jsoup and sets style="width:100%" on every img, replacing any style the
     * tag already had, then serializes the whole document. Jsoup wraps fragments in html, head and
     * body, so "<p><img src=a></p>" comes back as a full page containing <img src="a"
     * style="width:100%">.
     */
    public static String changeImgWidth(String htmlText) {
        Document document = Jsoup.parse(htmlText);
        Elements elements = document.getElementsByTag("img");
        if (elements.size() != 0) {
            for (Element element : elements) {
                element.attr("style", "width:100%");
            }
        }
        return document.toString();

    }

    /**
     * Dispatches clicks by view id: the back icon behaves like the system back key, and the accept
     * view calls accept.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_msg_detail_back:
                onBackPressed();
                break;
            case R.id.tv_msg_detail_accept:
                accept();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so it is recorded before the activity
        // finishes.
        setResult(MsgDetailActivity.RESULTCODE);
        super.onBackPressed();
        finish();
    }

    private void accept() {
        // Clicks are disabled while the request is pending so repeated taps don't send it twice;
        // the failure paths below turn them back on.
        tv_msg_detail_accept.setClickable(false);
        Map<String , Object> params = new HashMap<String, Object>();
        params.put("message_id",id);
        params.put("user_id",user_id);
        params.put("password", AtoB.encode(user_id));

        //        创建 RetrofitUtils 的实例对象
        RetrofitUtils mRetrofitUtils = new RetrofitUtils();
        mRetrofitUtils.getService().agreeJoin(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement jsonElement) {
                // An error value of 1 shows the server's message and re-enables the view for a
                // retry; any other value relabels it "已同意" and leaves it unclickable.
                if (jsonElement.getAsJsonObject().get("error").getAsInt() == 1){
                    toast(jsonElement.getAsJsonObject().get("message").getAsString());
                    tv_msg_detail_accept.setClickable(true);
                }else{
                    tv_msg_detail_accept.setText("已同意");
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                 toast(getString(R.string.network_error));
                tv_msg_detail_accept.setClickable(true);
            }
        });
    }
}
