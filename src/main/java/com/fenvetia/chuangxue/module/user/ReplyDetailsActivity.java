/*
 * Shows one feedback question with its reply and attached images. It reads question_id from the
 * launching intent, resolves user_id the same way as the list screen, and posts both with
 * AtoB.encode(user_id) to getReplyDetails. The response object fills the time, status and content.
 * The reply area is shown only when is_back is nonzero, and one ImageView per comma-separated
 * image URL is added to ll_feedback_area.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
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

/*
* 回复详情
* */
public class ReplyDetailsActivity extends BaseAppCompatActivity {
    private ImageView iv_back;
    private String user_id;
    private TextView tv_time;
    private TextView tv_status;
    private TextView tv_content;
    /**
     * Comma-separated image URL string from the latest response. It is split into one image view
     * per entry.
     */
    private String image="";
    private LinearLayout ll_reply_area;
    private TextView tv_reply_content;
    private LinearLayout ll_feedback_area;


    private void bindViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_content = (TextView) findViewById(R.id.tv_content);
        ll_reply_area = (LinearLayout) findViewById(R.id.ll_reply_area);
        tv_reply_content = (TextView) findViewById(R.id.tv_reply_content);
        ll_feedback_area = (LinearLayout) findViewById(R.id.ll_feedback_area);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_details);
        bindViews();
        // Same user fallback as the list screen: rebuild Constants.user from the "userData"
        // preference JSON when it is null.
        if (Constants.user == null) {
            String userStr = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userStr, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        Intent intent = getIntent();
        // A missing extra yields -1, which is sent to the server unchanged.
        int question_id = intent.getIntExtra("question_id", -1);
        getReplyDetails(question_id);
    }

    private void getReplyDetails(int question_id) {
        Map<String, Object> map = new HashMap<>();
        map.put("question_id", question_id);
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        new RetrofitUtils().getService().getReplyDetails(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // A JSON null response changes nothing on screen and shows no message.
                        if (!jsonElement.isJsonNull()) {
                            String content = jsonElement.getAsJsonObject().get("content").getAsString();
                            int is_back = jsonElement.getAsJsonObject().get("is_back").getAsInt();
                            String time = jsonElement.getAsJsonObject().get("time").getAsString();
                            image = jsonElement.getAsJsonObject().get("image").getAsString();
                            tv_time.setText(time);
                            // When is_back is 0 the reply block is hidden and content_back is
                            // never read. Any other value requires a content_back field.
                            if(is_back==0){
                                tv_status.setText("未回复");
                                ll_reply_area.setVisibility(View.GONE);
                            }else{
                                String content_back = jsonElement.getAsJsonObject().get("content_back").getAsString();
                                tv_reply_content.setText(content_back);
                                tv_status.setText("已回复");
                                ll_reply_area.setVisibility(View.VISIBLE);
                            }
                            tv_content.setText(content);
                            //反馈图片
                            //动态加载反馈图片
                            View inflate = LayoutInflater.from(ReplyDetailsActivity.this)
                                    .inflate(R.layout.reply_image_item, null, false);
                            ImageView ivImage = (ImageView)inflate.findViewById(R.id.iv_image);
                            ViewGroup.LayoutParams layoutParams = ivImage.getLayoutParams();
                            // Each entry becomes one image in order; for example "a.jpg,b.jpg"
                            // gives two ImageViews added one after the other.
                            String[] split = image.split(",");
                            for(String url : split){
                                ImageView iv_image = new ImageView(ReplyDetailsActivity.this);
                                iv_image.setLayoutParams(layoutParams);
                                // Images are loaded and added only while isDestroy reports false
                                // for this activity, because Glide.with rejects a destroyed
                                // activity.
                                if(!isDestroy(ReplyDetailsActivity.this)){
                                    Glide.with(ReplyDetailsActivity.this)
                                            .load(url)
                                            .into(iv_image);
                                    ll_feedback_area.addView(iv_image);
                                }
                            }
                        }
                    }
                });
    }


    /**
     * The back icon calls onBackPressed and then finish.
     */
    public void onClick(View view) {
        if (view == iv_back) {
            onBackPressed();
            finish();
        }
    }

}
