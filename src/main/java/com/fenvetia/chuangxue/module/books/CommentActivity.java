/*
 * Lets the user write a comment on the course whose id arrives in the launching intent, posts it
 * to the server, and reports back to the caller through an activity result. onCreate reads the
 * course id and takes the user id from the shared Constants.user, rebuilding it from stored user
 * data when it is empty; submitComment then sends both ids with the text. Leaving always returns
 * an intent holding course_id: RESULT_CODE after any server reply, or RESULT_CODE_BACK after
 * backing out, which ReadActivity.onActivityResult uses to decide whether to reload comments.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class CommentActivity extends BaseAppCompatActivity {

    public static String COMMENT_ACTIVITY_KEY="COMMENT_ACTIVITY_KEY";
    /**
     * REQUEST_CODE is what ReadActivity passes to startActivityForResult. The two result codes
     * tell it whether a server reply came back (RESULT_CODE) or the user just backed out
     * (RESULT_CODE_BACK).
     */
    public static int REQUEST_CODE=101;
    public static int RESULT_CODE=102;
    public static int RESULT_CODE_BACK=103;

    private ImageView ib_comment_back;
    private EditText et_comment_content;
    private TextView tv_comment_submit;


    int course_id;
    private String user_id;

    private void bindViews() {
        ib_comment_back = (ImageView) findViewById(R.id.ib_comment_back);
        et_comment_content = (EditText) findViewById(R.id.et_comment_content);
        tv_comment_submit = (TextView) findViewById(R.id.tv_comment_submit);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // -1 marks a missing extra. It is checked only after the views and user id are set up, and
        // then the screen closes.
        course_id = getIntent().getIntExtra(COMMENT_ACTIVITY_KEY, -1);
        bindViews();
        // Constants.user is a static cache shared across screens. When it is empty it is rebuilt
        // from the stored JSON, so later screens can reuse it.
        if (Constants.user == null) {
            String userData = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userData, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        if (course_id == -1) {
            toast("数据错误");
            finish();
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.ib_comment_back) {
            onBackPressed();
        }
        if (view.getId() == R.id.tv_comment_submit) {
            // Disabled before sending so repeated taps cannot post the same comment twice. It is
            // re-enabled on empty input or a network error; after a reply the screen finishes
            // instead.
            tv_comment_submit.setClickable(false);
            submitComment();
        }
    }

    private void submitComment() {
        Editable text = et_comment_content.getText();
        // Only zero-length text is rejected, so text made only of spaces is still sent.
        if (text.toString().isEmpty()) {
            toast("请输入内容");
            tv_comment_submit.setClickable(true);
        } else {
            HashMap<String, Object> params=new HashMap<>();
            params.put("password", AtoB.encode(user_id));
            params.put("user_id",user_id);
            params.put("course_id",course_id);
            params.put("content",text.toString());
            new RetrofitUtils().getService().addComment(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            // error == 1 means the server refused the comment and its message is
                            // shown. The code below still returns RESULT_CODE and closes, so
                            // ReadActivity reloads its comments in both cases.
                            int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                            if (error == 1) {
                                toast(jsonElement.getAsJsonObject().get("message").getAsString());
                            } else {
                                toast("评价成功");
                            }

                            Intent intent = new Intent(CommentActivity.this, ReadActivity.class);
                            intent.putExtra("course_id", course_id);
                            setResult(RESULT_CODE, intent);
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                            tv_comment_submit.setClickable(true);
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_CODE_BACK makes ReadActivity restore its course id without fetching anything.
        Intent intent = new Intent(CommentActivity.this, ReadActivity.class);
        intent.putExtra("course_id", course_id);
        setResult(RESULT_CODE_BACK, intent);
        finish();
        super.onBackPressed();
    }
}
