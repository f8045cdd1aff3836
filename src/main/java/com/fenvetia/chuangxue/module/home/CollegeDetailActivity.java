/*
 * Shows one college's details fetched from the server and lets the user join it, leave it, edit
 * it, or open its member and nearby lists. onCreate resolves the user id and reads the college id
 * from the launching intent. getCollegeDetail then requests the data on an IO thread; on the main
 * thread it stores the JSON in collegeDetailObject and calls setView. setView fills the views and
 * sets status, which joinCollege also updates and collegeOperation reads to decide whether the
 * join button joins, leaves or opens the editor. Editing returns through onActivityResult, which
 * reloads the details, and leaving ends the screen through onBackPressed.
 */
package com.fenvetia.chuangxue.module.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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

/**
 * 学院详情页
 */
public class CollegeDetailActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_college_title_bar;
    private ImageView ib_college_detail_back;
    private ImageView iv_college_detail_image;
    private TextView tv_college_detail_title;
    private TextView tv_college_detail_city;
    private TextView tv_college_detail_number;
    private TextView tv_college_detail_intelligence;
    private TextView tv_college_detail_create_name;
    private TextView tv_college_detail_create_time;
    private RelativeLayout rl_college_detail_people_list;
    private TextView tv_college_detail_xyjs;
    private TextView tv_college_detail_join;
    private RelativeLayout rl_college_detail_people_nearby;
    /**
     * Filled in onCreate and sent with each of the three requests in this class, together with
     * AtoB.encode of itself as "password".
     */
    private String user_id;
    /**
     * Divider shown only when status is 1, alongside the separate leave button
     * tv_college_detail_out.
     */
    private View v_college_fix_out;
    private TextView tv_college_detail_out;

    /**
     * Must run after setContentView in onCreate, because each lookup searches the inflated
     * activity_college_detail layout; calling it earlier would leave every field null.
     */
    private void bindViews() {
        rl_college_title_bar = (RelativeLayout) findViewById(R.id.rl_college_title_bar);
        ib_college_detail_back = (ImageView) findViewById(R.id.ib_college_detail_back);
        iv_college_detail_image = (ImageView) findViewById(R.id.iv_college_detail_image);
        tv_college_detail_title = (TextView) findViewById(R.id.tv_college_detail_title);
        tv_college_detail_city = (TextView) findViewById(R.id.tv_college_detail_city);
        tv_college_detail_number = (TextView) findViewById(R.id.tv_college_detail_number);
        tv_college_detail_intelligence = (TextView) findViewById(R.id.tv_college_detail_intelligence);
        tv_college_detail_create_name = (TextView) findViewById(R.id.tv_college_detail_create_name);
        tv_college_detail_create_time = (TextView) findViewById(R.id.tv_college_detail_create_time);
        rl_college_detail_people_list = (RelativeLayout) findViewById(R.id.rl_college_detail_people_list);
        tv_college_detail_xyjs = (TextView) findViewById(R.id.tv_college_detail_xyjs);
        tv_college_detail_out = (TextView) findViewById(R.id.tv_college_detail_out);
        v_college_fix_out = (View) findViewById(R.id.v_college_fix_out);
        tv_college_detail_join = (TextView) findViewById(R.id.tv_college_detail_join);
        rl_college_detail_people_nearby = (RelativeLayout) findViewById(R.id.rl_college_detail_people_nearby);
    }

    /**
     * Routes taps by view id and ignores ids not listed. The separate leave button always asks for
     * confirmation, while the join button's action depends on status.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_college_detail_back:
                // onBackPressed already sets RESULT_CODE and finishes, so the back icon returns
                // the same result as the system back key.
                onBackPressed();
                finish();
                break;
            case R.id.tv_college_detail_out:
                //退出学院
                outCollegeDialog();
                break;
            case R.id.tv_college_detail_join:
                //操作学院
                collegeOperation();
                break;
            case R.id.rl_college_detail_people_list:
                //学院成员列表
                studentList();
                break;
            case R.id.rl_college_detail_people_nearby:
                //学院附近的人
                peopleNearby();
                break;
        }
    }

    /**
     * Leaving goes through this confirmation: only the positive button sends the request, and the
     * negative one just closes the dialog.
     */
    private void outCollegeDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("确定退出学院?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        outCollege();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Opens the nearby list with type 1; no college id is passed.
     */
    private void peopleNearby() {
        Intent intent = new Intent(this,NearbyActivity.class);
        intent.putExtra("type",1);
        startActivity(intent);
    }

    /**
     * Passes college_id under COLLEGE_ID so the list can load this college's members.
     */
    private void studentList() {
        Intent intent = new Intent(CollegeDetailActivity.this, StudentListActivity.class);
        intent.putExtra(COLLEGE_ID, college_id);
        startActivity(intent);
    }

    /**
     * status comes from the server in setView or is set to 2 by joinCollege. Example: 3 leads to
     * joinCollege, 2 to the confirmation and then outCollege, and 1 to the editor; any other value
     * makes the tap do nothing.
     */
    private void collegeOperation() {
        if (status == 3) {
            //加入
            joinCollege();
        } else if (status == 2) {
            //退出
            outCollegeDialog();
        } else if (status == 1) {
            //学院长修改资料
            modifyCollege();
        }
    }

    /**
     * Started for a result with REQUEST_CODE 101; onActivityResult reloads the details only if
     * that screen finishes with result code 102.
     */
    private void modifyCollege() {
        Intent intent = new Intent(this, ModifyCollegeActivity.class);
        intent.putExtra(COLLEGE_ID, college_id);
        intent.putExtra("type", 1);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Sends only the user's id and encoded password, with no college id. On the main thread, an
     * "error" of 1 shows the server's "message", and any other value counts as success and leaves
     * through onBackPressed, which hands RESULT_CODE to the caller.
     */
    private void outCollege() {
        HashMap<String,Object> parms = new HashMap<>();
        parms.put("user_id",user_id);
        parms.put("password", AtoB.encode(user_id));
        new RetrofitUtils().getService().outCollege(parms).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement response) {
                JsonObject jsonObject = response.getAsJsonObject();
                int error = jsonObject.get("error").getAsInt();
                if (error == 1) {
                    //error
                    toast(response.getAsJsonObject().get("message").getAsString());
                } else {
                    //success
                    toast("退出成功");
                    onBackPressed();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
            }
        });
    }

    private void joinCollege() {
        // Disabled before the request so repeated taps cannot send a second join while one is
        // pending; each of the three outcomes below re-enables it.
        tv_college_detail_join.setClickable(false);
        HashMap<String,Object> parms = new HashMap<>();
        parms.put("user_id",user_id);
        parms.put("password",AtoB.encode(user_id));
        parms.put("college_id",college_id);
        new RetrofitUtils().getService().joinCollege(parms).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement response) {
                JsonObject jsonObject = response.getAsJsonObject();
                int error = jsonObject.get("error").getAsInt();
                if (error == 1) {
                    //error
                    toast(response.getAsJsonObject().get("message").getAsString());
                    tv_college_detail_join.setClickable(true);
                } else {
                    //success
                    status = 2;
                    tv_college_detail_join.setText("退出学院");
                    tv_college_detail_join.setClickable(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
                tv_college_detail_join.setClickable(true);
            }
        });
    }

    /**
     * Last detail response, written by getCollegeDetail's onNext and read by setView.
     */
    JsonObject collegeDetailObject;
    /**
     * Holds -1 when the launching intent has no COLLEGE_ID extra, and getCollegeDetail then shows
     * an error and closes the screen.
     */
    int college_id;
    public static final String COLLEGE_ID = "college_id";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_detail);
        bindViews();
        // Constants.user is a shared static field. When it is null, the user is rebuilt from the
        // JSON stored under "userData" and cached there for later reads.
        if (Constants.user == null) {
            //获取用户Id
            String userJson = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userJson, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            //获取用户Id
            user_id = Constants.user.getUser_id();
        }
        college_id = getIntent().getIntExtra(COLLEGE_ID, -1);
        getCollegeDetail();

    }

    public static final int REQUEST_CODE = 101;
    /**
     * Set by onBackPressed on every exit, and also the value onActivityResult expects from the
     * editor before it reloads.
     */
    private static final int RESULT_CODE = 102;

    /**
     * Also called from onActivityResult to reload after editing. The response is not checked for
     * an "error" field; the whole object is handed to setView.
     */
    private void getCollegeDetail() {
        if (college_id == -1) {
            toast("数据错误");
            finish();
        } else {
            HashMap<String,Object> parms = new HashMap<>();
            parms.put("user_id",user_id);
            parms.put("password", AtoB.encode(user_id));
            parms.put("college_id",college_id);
            new RetrofitUtils().getService().getCollegeDetail(parms).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
                @Override
                public void onNext(JsonElement jsonElement) {
                    // Stored in the field first because setView reads only the field.
                    collegeDetailObject = jsonElement.getAsJsonObject();
                    setView();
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
     * Join state from the server. For 1 the editor label and a separate leave button are shown,
     * for 2 a leave label, and collegeOperation joins for 3.
     */
    int status;
    private void setView() {

        // 学院名称
        String title = collegeDetailObject.get("title").getAsString();
        tv_college_detail_title.setText(title);
        // 头像
        String head_image = collegeDetailObject.get("head_image").getAsString();
        RequestOptions options = RequestOptions.circleCropTransform();
        // Loads the image URL into the image view, cropped to a circle.
        Glide.with(getBaseContext()).load(head_image).apply(options).into(iv_college_detail_image);
        // 地区
        String address = collegeDetailObject.get("address").getAsString();
        tv_college_detail_city.setText("地区:" + address);
        // 人数
        String number = collegeDetailObject.get("number").getAsString();
        tv_college_detail_number.setText("人数:" + number);
        // 总智力值
        String total_int = collegeDetailObject.get("total_int").getAsString();
        tv_college_detail_intelligence.setText("总智力值:" + total_int);
        // 创建人
        if (!collegeDetailObject.get("creator").isJsonNull()) {
            String creator = collegeDetailObject.get("creator").getAsString();
            tv_college_detail_create_name.setText(creator);
        } else {
            tv_college_detail_create_name.setText("");
        }
        // 创建时间
        String created_at = collegeDetailObject.get("created_at").getAsString();
        tv_college_detail_create_time.setText(created_at);
        // 学院介绍
        String content = collegeDetailObject.get("content").getAsString();
        tv_college_detail_xyjs.setText(content);
        // 加入状态
        status = collegeDetailObject.get("status").getAsInt();
        // Example: for 1 the join button reads "修改学院" and the extra leave button and divider
        // appear; for 2 it reads "退出学院". Any other value hides the nearby row and keeps the
        // layout's default label.
        if (status == 2) {
            tv_college_detail_join.setText("退出学院");
            rl_college_detail_people_nearby.setVisibility(View.VISIBLE);
        } else if (status == 1) {
            tv_college_detail_join.setText("修改学院");
            tv_college_detail_out.setText("退出学院");
            tv_college_detail_out.setVisibility(View.VISIBLE);
            v_college_fix_out.setVisibility(View.VISIBLE);
            rl_college_detail_people_nearby.setVisibility(View.VISIBLE);
        } else {
            rl_college_detail_people_nearby.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before finishing so the caller receives RESULT_CODE whether the
        // user leaves by the back key, by the back icon or after leaving the college.
        setResult(RESULT_CODE);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match: 101 identifies the editor started by modifyCollege, and 102 is
        // the result code this class checks for.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_CODE ) {
            //刷新数据
            getCollegeDetail();
        }
    }
}
