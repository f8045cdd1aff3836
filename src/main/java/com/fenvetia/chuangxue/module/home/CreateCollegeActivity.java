/*
 * Lets the user set up a college by entering a name and description, choosing a picture and
 * picking province, city and area from cascading pickers, then posts it all to the server. The
 * province list loads once when the screen opens. Each province pick clears and reloads the
 * cities, and each city pick clears and reloads the areas, all from the same lookup endpoint keyed
 * by parent id. A chosen picture is compressed with Luban and uploaded on its own, and the
 * returned URL is held in imageUrl until createCollege sends it. Every request carries user_id
 * plus AtoB.encode(user_id) as the password field.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.Province;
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
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import top.zibin.luban.Luban;

/**
 * Holds UI references, the three-level region lists and the image upload state that ties the pick,
 * upload and create steps together.
 */
public class CreateCollegeActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_create_college_title_bar;
    private ImageView ib_create_college_back;
    private TextView tv_create_college_create;
    private ImageView iv_create_college_image;
    private EditText et_create_college_name;
    private LinearLayout ll_create_college_area;
    private TextView tv_create_college_province;
    private TextView tv_create_college_city;
    private TextView tv_create_college_area;
    private EditText et_create_college_description;

    /**
     * Public constants; this class itself only uses RESULT_CODE, in onBackPressed.
     */
    public static final int REQUEST_CODE = 101;
    public static final int RESULT_CODE = 102;

    private String user_id;

    /**
     * Each Province list is filled in step with its name list, so index i in a picker's name list
     * maps to the Province at index i.
     */
    private List<Province> provinceList = new ArrayList<>();
    private List<String> provinceNameList = new ArrayList<>();
    private List<Province> cityList = new ArrayList<>();
    private List<String> cityNameList = new ArrayList<>();
    private List<Province> areaList = new ArrayList<>();
    private List<String> areaNameList = new ArrayList<>();

    /**
     * Region ids stay null until the matching picker confirms a choice; createCollege refuses to
     * submit while any of them is null.
     */
    private Integer provinceID;
    private Integer cityID;
    private Integer areaID;

    private static final int REQUEST_CODE_CHOOSE = 103;
    private List<Uri> uris = new ArrayList<>();
    /**
     * Together with imageUrl this gives three states: false means no picture chosen; true with
     * imageUrl empty means the upload is still running; true with imageUrl set means ready to
     * submit.
     */
    private boolean image_isChecked = false;

    private String imageUrl;

    /**
     * Compressed files produced by Luban for the latest picked image.
     */
    private List<File> densityList;

    private void bindViews() {
        rl_create_college_title_bar = findViewById(R.id.rl_create_college_title_bar);
        ib_create_college_back = findViewById(R.id.ib_create_college_back);
        tv_create_college_create = findViewById(R.id.tv_create_college_create);
        iv_create_college_image = findViewById(R.id.iv_create_college_image);
        et_create_college_name = findViewById(R.id.et_create_college_name);
        ll_create_college_area = findViewById(R.id.ll_create_college_area);
        tv_create_college_province = findViewById(R.id.tv_create_college_province);
        tv_create_college_city = findViewById(R.id.tv_create_college_city);
        tv_create_college_area = findViewById(R.id.tv_create_college_area);
        et_create_college_description = findViewById(R.id.et_create_college_description);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_college);

        bindViews();

        // Restores the shared user from the JSON stored under "userData" when the static
        // Constants.user is not yet set, so user_id is available for every request below.
        if (Constants.user == null) {
            String user_data_json = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(user_data_json, User.class);
            this.user_id = Constants.user.getUser_id();
        } else {
            this.user_id = Constants.user.getUser_id();
        }

        // Starts the province download right away; provincePick refuses to open until this
        // response has filled provinceList.
        getProvince();
    }

    /**
     * Single click dispatcher that routes each view id to its action.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_create_college_back:
                onBackPressed();
                break;
            case R.id.tv_create_college_create:
                createCollege();
                break;
            case R.id.iv_create_college_image:
                pickPic();
                break;
            case R.id.tv_create_college_province:
                provincePick();
                break;
            case R.id.tv_create_college_city:
                cityPick();
                break;
            case R.id.tv_create_college_area:
                areaPick();
                break;
        }
    }

    /**
     * Checks the inputs in a fixed order and shows one message for the first failure: empty name
     * or description, picture still uploading, no picture, incomplete region.
     */
    private void createCollege() {
        String collegeName = et_create_college_name.getText().toString();
        String collegeDescription = et_create_college_description.getText().toString();

        if (collegeName.equals("") | collegeDescription.equals("")) {
            toast("信息不完整");
        } else if (image_isChecked && (imageUrl == null || imageUrl.equals(""))){
            toast("当前头像正在上传，请等待上传完成在提交信息!");
        } else if (image_isChecked == false){
            toast("请选择头像");
        } else if (provinceID == null | cityID == null | areaID == null){
            toast("请选择完整地址");
        } else {
            // Blocks repeated taps while the request is in flight; every response branch below
            // turns it back on.
            tv_create_college_create.setClickable(false);

            // The address is the three displayed names joined with no separator, e.g. texts "A",
            // "B", "C" give "ABC".
            String address = tv_create_college_province.getText().toString()+
                    tv_create_college_city.getText().toString()+
                    tv_create_college_area.getText().toString();

            Map<String, Object> param = new HashMap<>();
            param.put("user_id", user_id);
            param.put("password", AtoB.encode(user_id));
            param.put("title", collegeName);
            param.put("address", address);
            param.put("head_image", imageUrl);
            param.put("content", collegeDescription);


            new RetrofitUtils().getService().createCollege(param)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>(){
                        @Override
                        public void onNext(JsonElement value) {
                            // Any error value other than 1 counts as success here, e.g. 0 or 2; on
                            // 1 the server's message text is shown instead.
                            if (value.getAsJsonObject().get("error").getAsInt() != 1) {
                                toast("创建成功");
                                tv_create_college_create.setClickable(true);

                                // Goes through onBackPressed so the RESULT_CODE result is set
                                // before the activity finishes.
                                onBackPressed();
                            } else {
                                toast(value.getAsJsonObject().get("message").getAsString());
                                tv_create_college_create.setClickable(true);

                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            tv_create_college_create.setClickable(true);

                            toast("上传错误");
                        }
                    });
        }

    }

    /**
     * Opens the Matisse gallery for one portrait-restricted image; the choice comes back to
     * onActivityResult under REQUEST_CODE_CHOOSE.
     */
    private void getImage() {
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .showSingleMediaType(true)
                .countable(true)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.8f)
                .theme(R.style.Matisse_Zhihu)
                .imageEngine(new GlideImageEngine())
                .forResult(REQUEST_CODE_CHOOSE);
    }

    private void pickPic() {
        getImage();
    }

    /**
     * Clears all three ids before the picker opens, so submission stays blocked until a province,
     * city and area are picked again.
     */
    private void provincePick() {

        tv_create_college_city.setVisibility(View.VISIBLE);
        tv_create_college_area.setVisibility(View.VISIBLE);

        provinceID = null;
        cityID = null;
        areaID = null;

        // provinceList is empty until getProvince's response arrives.
        if (provinceList.size() == 0) {
            toast("请等待列表加载完成，稍后重试");
        } else {
            OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {

                    //返回的分别是三个级别的选中位置
                    provinceID = provinceList.get(options1).getId();


                    // Puts back the placeholder texts, since the old city and area no longer
                    // belong to the new province.
                    tv_create_college_city.setText("城市");
                    tv_create_college_area.setText("地区");

                    tv_create_college_city.setVisibility(View.VISIBLE);
                    tv_create_college_area.setVisibility(View.VISIBLE);

                    tv_create_college_province.setText(provinceNameList.get(options1));

                    // The fetch functions append without clearing, so the old child lists must be
                    // emptied here before getCity refills them.
                    cityList.clear();
                    cityNameList.clear();
                    areaList.clear();
                    areaNameList.clear();

                    getCity(provinceID);
                }
            }).build();

            pvOptions.setPicker(provinceNameList);//一级选择器
            pvOptions.show();
        }

    }
    /**
     * Same pattern one level down: clears the city and area ids, and the list is empty until a
     * province has been picked and its cities have loaded.
     */
    private void cityPick() {

        cityID = null;
        areaID = null;

        tv_create_college_area.setVisibility(View.VISIBLE);

        if (cityList.size() == 0) {
            toast("请选择上级地址或等待地址加载完成!");
        } else {
            OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    //返回的分别是三个级别的选中位置
                    cityID = cityList.get(options1).getId();

                    tv_create_college_area.setText("地区");
                    tv_create_college_area.setVisibility(View.VISIBLE);

                    tv_create_college_city.setText(cityNameList.get(options1));

                    // Emptied first because getArea only appends.
                    areaList.clear();
                    areaNameList.clear();

                    getArea(cityID);
                }
            }).build();

            pvOptions.setPicker(cityNameList);//一级选择器
            pvOptions.show();
        }

    }
    /**
     * Last level; selecting here only sets areaID and the label, with nothing below it to reload.
     */
    private void areaPick() {
        areaID = null;

        if (areaList.size() == 0) {
            toast("请选择上级地址或等待地址加载完成!");
        } else {
            OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    //返回的分别是三个级别的选中位置
                    areaID = areaList.get(options1).getId();

                    tv_create_college_area.setText(areaNameList.get(options1));
                }
            }).build();

            pvOptions.setPicker(areaNameList);//一级选择器
            pvOptions.show();
        }
    }
    /**
     * Fetches the children of a city through the getProvince endpoint with parentid set, and
     * appends each JSON array element, parsed by Gson into a Province, to the parallel area lists.
     */
    private void getArea(Integer parentId) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", user_id);
        param.put("password", AtoB.encode(user_id));
        param.put("parentid", parentId);

        new RetrofitUtils().getService().getProvince(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement value) {

                        // The response is expected to be a JSON array; each element is turned back
                        // into a string and parsed one at a time.
                        for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                            Province province = new Gson().fromJson(value.getAsJsonArray().get(i).toString(), Province.class);
                            areaList.add(province);
                            areaNameList.add(province.getAreaname());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));

                    }
                });
    }

    /**
     * Same request as getArea with a province id as parentid; the results go into the city lists.
     */
    private void getCity(Integer parentId) {
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", user_id);
        param.put("password", AtoB.encode(user_id));
        param.put("parentid", parentId);

        new RetrofitUtils().getService().getProvince(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement value) {

                        for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                            Province province = new Gson().fromJson(value.getAsJsonArray().get(i).toString(), Province.class);
                            cityList.add(province);
                            cityNameList.add(province.getAreaname());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));

                    }
                });

    }

    /**
     * Top-level request with no parentid; it fills the province lists used by provincePick.
     */
    private void getProvince() {

        Map<String, Object> param = new HashMap<>();
        param.put("user_id", user_id);
        param.put("password", AtoB.encode(user_id));

        new RetrofitUtils().getService().getProvince(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
            @Override
            public void onNext(JsonElement value) {

                // Only provinceList is cleared here; provinceNameList is appended to as it is.
                provinceList.clear();

                for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                    Province province = new Gson().fromJson(value.getAsJsonArray().get(i).toString(), Province.class);
                    provinceList.add(province);
                    provinceNameList.add(province.getAreaname());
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
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a confirmed gallery pick; other request codes or cancelled results are
        // ignored.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            // Set before the upload begins, so createCollege reports "uploading" rather than "no
            // picture" until imageUrl arrives.
            image_isChecked = true;

            uris.clear();
            // Replaces the list with Matisse's result; maxSelectable(1) means index 0 is the
            // picked image.
            uris = Matisse.obtainResult(data);

            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(this).load(uris.get(0)).apply(requestOptions).into(iv_create_college_image);
            iv_create_college_image.setImageURI(uris.get(0));

            // Looks up the file path from the content Uri through the MediaStore DATA column,
            // because Luban and the multipart upload work with files, not Uris.
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            Cursor c = managedQuery(uris.get(0), filePathColumns, null, null, null);
            int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            c.moveToFirst();
            String imagePath = c.getString(columnIndex);

            String showPath = new File(imagePath).getAbsolutePath();

            ArrayList<String> imgs = new ArrayList<>();
            imgs.add(showPath);
            uploadImage(imgs);
        }
    }

    /**
     * Disables the image view so no second pick starts while this one is compressing and
     * uploading; every end path turns it back on.
     */
    private void uploadImage(ArrayList<String> imgs) {
        iv_create_college_image.setClickable(false);

        Flowable.just(imgs)
                .observeOn(Schedulers.io())
                .map(new Function<List<String>, List<File>>() {
                    @Override
                    public List<File> apply(@NonNull List<String> strings) throws Exception {
                        return Luban.with(getBaseContext())
                                .load(strings)
                                .get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<File>>() {
                    @Override
                    public void accept(List<File> files) throws Exception {
                        densityList = files;
                        createFrom(densityList);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        toast("上传错误，请重新上传");
                        iv_create_college_image.setClickable(true);
                    }
                });
    }

    private void createFrom(List<File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("password", AtoB.encode(user_id))
                .addFormDataPart("user_id", user_id);
        for (File file : files) {
            builder.addFormDataPart("file[]", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        }
        MultipartBody requestBody = builder.build();

        new RetrofitUtils().getService().uploadImage(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement value) {

                        // Success here requires error exactly 0; the URL is the first entry of the
                        // message array, e.g. {"error":0,"message":["u"]} sets imageUrl to "u".
                        if (value.getAsJsonObject().get("error").getAsInt() == 0) {
                            JsonArray jsonArray = value.getAsJsonObject().get("message").getAsJsonArray();
                            imageUrl = jsonArray.get(0).getAsString();

                            toast("头像上传成功");
                            iv_create_college_image.setClickable(true);

                        } else {
                            toast("上传错误，请重新上传");
                            iv_create_college_image.setClickable(true);

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        iv_create_college_image.setClickable(true);
                    }
                });

    }

    /**
     * Sets RESULT_CODE for whichever activity started this one for a result, both on a normal back
     * press and after a successful create.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CODE);
        finish();
        super.onBackPressed();
    }
}
