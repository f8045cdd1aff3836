/*
 * Collects a problem report (name, phone, description) with two to five picked images, compresses
 * the images off the main thread, uploads them as one multipart form, then posts the feedback with
 * the server's returned image names joined by commas. Images are picked with Matisse from any grid
 * cell. onActivityResult turns each returned Uri into a file path in pathList, and upload_pic
 * reads that list. uriList drives the grid, while pathList drives the upload. The wait dialog and
 * the submit button's clickable flag wrap the whole upload_pic → createFrom → upload_feed chain,
 * and each failure branch dismisses the dialog and re-enables the button.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;
import com.fenvetia.chuangxue.utils.utils.GlideImageEngine;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import top.zibin.luban.Luban;

public class ProblemActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_problem_title_bar;
    private ImageView ib_problem_back;
    private EditText et_problem_name;
    private EditText et_problem_phone;
    private EditText et_problem_description;
    private LinearLayout ll_problem_image;
    private GridView gv_problem_image;
    private TextView tv_problem_submit_question;
    /**
     * Request code passed to Matisse.forResult and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE = 111;
    private File file;
    private Dialog dialog;
    /**
     * Uris from the last Matisse pick; onActivityResult replaces the whole list, and PickAdapter
     * sizes the grid from it.
     */
    private List<Uri> uriList = new ArrayList<>();
    /**
     * Absolute file paths resolved from uriList, in the same order; upload_pic needs at least two
     * entries.
     */
    private List<String> pathList = new ArrayList<>();
    /**
     * Compressed files produced by Luban for the current submission; cleared whenever a new pick
     * arrives.
     */
    List<File> densityList = new ArrayList<>();
    private PickAdapter pickAdapter;
    private String user_id;
    /**
     * Sent as the feedback "type" field: 1 by default, 2 when the screen is opened with a "name"
     * extra for the manual-review case.
     */
    private int type=1;

    private void bindViews() {
        rl_problem_title_bar = (RelativeLayout) findViewById(R.id.rl_problem_title_bar);
        ib_problem_back = (ImageView) findViewById(R.id.ib_problem_back);
        et_problem_name = (EditText) findViewById(R.id.et_problem_name);
        et_problem_phone = (EditText) findViewById(R.id.et_problem_phone);
        et_problem_description = (EditText) findViewById(R.id.et_problem_description);
        ll_problem_image = (LinearLayout) findViewById(R.id.ll_problem_image);
        gv_problem_image = (GridView) findViewById(R.id.gv_problem_image);
        tv_problem_submit_question = (TextView) findViewById(R.id.tv_problem_submit_question);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        bindViews();
        // Restores the static user from the "userData" preference JSON when it is not set, so
        // user_id and the phone prefill below have a source.
        if (Constants.user==null){
            String spf = getSpf("userData","").toString();
            Constants.user=new Gson().fromJson(spf,User.class);
            user_id=Constants.user.getUser_id();
        }else {
            user_id=Constants.user.getUser_id();
        }
        dialog = waitDialog(this);
        // Only when a "name" extra is present does the form get prefilled from the extras and the
        // stored mobile phone, and type switch to 2.
        if (getIntent().getStringExtra("name")!=null){
            String name = getIntent().getStringExtra("name");
            String iDcard = getIntent().getStringExtra("IDcard");
            String aliPay = getIntent().getStringExtra("AliPay");
            et_problem_name.setText(name);
            et_problem_phone.setText(Constants.user.getMobile_phone());
            et_problem_description.setText("实人认证未通过,人工审核\n身份证:"+iDcard+"\n支付宝:"+aliPay);
            type=2;
        }

        pickAdapter = new PickAdapter();
        gv_problem_image.setAdapter(pickAdapter);
    }

    /**
     * Dispatches clicks by view id: the back icon leaves the screen and the submit text starts the
     * upload chain.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_problem_back:
                onBackPressed();
                finish();
                break;
            case R.id.tv_problem_submit_question:
                upload_pic();
                break;
            default:
                break;
        }
    }

    private void upload_pic() {
        String name = et_problem_name.getText().toString();
        String phone = et_problem_phone.getText().toString();
        String description = et_problem_description.getText().toString();
        // Uses non-short-circuit |, so all three fields are checked; any empty one stops the
        // submission with a toast.
        if (name.isEmpty() | phone.isEmpty()|description.isEmpty()){
            toast("填写内容不完整");
        }else if (pathList.size()<2){
            toast("请至少上传两张图片");
        }else {
            dialog.show();
            // Disabling the button blocks a second submission while the chain runs; the error
            // paths below turn it back on.
            tv_problem_submit_question.setClickable(false);
            // Flowable.just emits on the calling thread, so the first observeOn is what moves the
            // map step, and with it the compression, onto an IO thread.
            Flowable.just(pathList)
                    .observeOn(Schedulers.io())
                    .map(new Function<List<String>, List<File>>() {
                        @Override
                        public List<File> apply(@NonNull List<String> list) throws Exception {
                            // Luban's get() compresses the list synchronously and returns the
                            // resulting files, which is why it runs on the IO scheduler.
                            return Luban.with(getBaseContext()).load(list).get();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<File>>() {
                        @Override
                        public void accept(List<File> files) throws Exception {
                            // Runs back on the main thread; the compressed files are kept in
                            // densityList and passed straight to the multipart upload.
                            densityList=files;
                            createFrom(densityList);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            toast("上传错误，请重新上传");
                            tv_problem_submit_question.setClickable(true);
                        }
                    });
        }
    }

    /**
     * Builds one multipart form: the user_id, an AtoB-encoded copy of user_id under "password",
     * and one "file[]" part per compressed file, each named after its file.
     */
    private void createFrom(List<File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("password", AtoB.encode(user_id))
                .addFormDataPart("user_id",user_id);
        for (File file : files) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
            builder.addFormDataPart("file[]", file.getName(), requestBody);
        }
        MultipartBody multipartBody = builder.build();
        new RetrofitUtils()
                .getService()
                .uploadImage(multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // The upload response carries an integer "error"; 0 means success, and
                        // "message" is then an array of strings naming the stored images.
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (error == 0) {
                            JsonArray message = jsonElement.getAsJsonObject().get("message").getAsJsonArray();
                            // Joins the array with commas, e.g. ["a","b","c"] becomes "a,b,c", the
                            // format upload_feed sends as "image".
                            StringBuilder stringBuilder = new StringBuilder(message.get(0).getAsString());
                            for (int i = 1; i < message.size(); i++) {
                                stringBuilder.append(",");
                                stringBuilder.append(message.get(i).getAsString());
                            }
                            // The dialog is left showing here because upload_feed dismisses it
                            // once the feedback request finishes.
                            upload_feed(stringBuilder.toString());
                        } else {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            toast("上传错误，请重新上传");
                            tv_problem_submit_question.setClickable(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        if (dialog.isShowing())
                            dialog.dismiss();
                        tv_problem_submit_question.setClickable(true);
                    }
                });
    }

    /**
     * Reads the three text fields again at send time and posts them with the joined image names,
     * type and the same user_id/encoded pair as a map.
     */
    private void upload_feed(String images) {
        String name = et_problem_name.getText().toString();
        String phone = et_problem_phone.getText().toString();
        String description = et_problem_description.getText().toString();
        HashMap<String, Object> objectMap = new HashMap<>();
        objectMap.put("user_id", user_id);
        objectMap.put("password", AtoB.encode(user_id));
        objectMap.put("name", name);
        objectMap.put("mobile", phone);
        objectMap.put("content", description);
        objectMap.put("image", images);
        objectMap.put("type",type);
        new RetrofitUtils()
                .getService()
                .feedback(objectMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Dismisses the dialog before parsing, so it closes whatever the response
                        // holds.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        super.onNext(jsonElement);
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        // Only error == 1 is treated as a failure and shows the server's message;
                        // any other value shows the success toast.
                        if (error == 1) {
                            String message = jsonElement.getAsJsonObject().get("message").getAsString();
                            toast(message);
                        } else {
                            toast("反馈成功");
                        }
                        tv_problem_submit_question.setClickable(true);
                        // The screen closes after any parsed response, success or not.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast("上传错误");
                        tv_problem_submit_question.setClickable(true);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            // Clears all three lists so a new pick fully replaces the old selection, including
            // compressed files from an earlier attempt.
            uriList.clear();
            pathList.clear();
            densityList.clear();
            uriList = Matisse.obtainResult(data);
            // The adapter reads only uriList, so refreshing it here, before the paths are
            // resolved, already shows the new thumbnails.
            pickAdapter.notifyDataSetChanged();
            for (int i = 0; i < uriList.size(); i++) {
                String[] proj = {MediaStore.Images.Media.DATA};
                // Queries the MediaStore DATA column for each Uri and reads the first row to get
                // the image's file path.
                Cursor actualimagecursor = managedQuery(uriList.get(i), proj, null, null, null);
                int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                actualimagecursor.moveToFirst();
                // 这样就得到真实的图片路径path了
                String img_path = actualimagecursor.getString(actual_image_column_index);
                file = new File(img_path);
                String path = file.getAbsolutePath();
                pathList.add(path);
            }
        }
    }

    /**
     * Grid adapter that shows one cell per picked Uri plus a trailing empty cell until five are
     * picked, e.g. 3 Uris give 4 cells and 5 Uris give 5.
     */
    private class PickAdapter extends BaseAdapter {

        public int getCount() {
            // Five is the cap because the picker below allows at most five images, so no add cell
            // is needed when it is full.
            return uriList.size() == 5 ? uriList.size() : uriList.size() + 1;
        }

        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pick_image_list_item, viewGroup, false);
            ImageView iv_addpic_image = (ImageView) inflate.findViewById(R.id.iv_addpic_image);
            // Below the cap, the position equal to the list size is the trailing add cell and gets
            // no image.
            if (uriList.size() < 5) {
                if (i != uriList.size()) {
                    iv_addpic_image.setImageURI(uriList.get(i));
                }
            } else {
                iv_addpic_image.setImageURI(uriList.get(i));
            }
            //点击任意一项都打开图片选择
            inflate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 选择图片
                    Matisse.from(ProblemActivity.this)
                            .choose(MimeType.ofImage())
                            .showSingleMediaType(true)
                            .countable(true)
                            .maxSelectable(5)
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                            .thumbnailScale(0.8f)
                            .theme(R.style.Matisse_Zhihu)
                            .imageEngine(new GlideImageEngine())
                            .forResult(REQUEST_CODE_CHOOSE);

                }
            });
            return inflate;
        }
    }
}
