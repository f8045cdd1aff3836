/*
 * Collects a name, description, round avatar image and a three-level province/city/area address,
 * then posts them to create a community. The address lists load in a chain. onCreate fetches
 * provinces, choosing a province fetches its cities, and choosing a city fetches its areas, each
 * through the same getProvince service call keyed by parentid. The avatar runs on its own path:
 * the Matisse picker returns a Uri, onActivityResult turns it into a file path, uploadImage
 * compresses it with Luban, and createFrom uploads it and stores the returned URL in imageUrl.
 * createCommunity submits only once imageUrl and all three address IDs are set.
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import top.zibin.luban.Luban;

public class CreateCommunityActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_create_community_title_bar;
    private ImageView ib_create_community_back,iv_create_community_image;
    private TextView tv_create_community_title, tv_create_community_create, tv_create_community_city, tv_create_community_province
            , tv_create_community_area;
    private EditText et_create_community_name, et_create_community_description;
    private LinearLayout ll_create_community_area;
    /**
     * user_id comes from Constants.user in onCreate and is sent with every request, along with a
     * password field derived from it by AtoB.encode. imageUrl stays null until createFrom receives
     * a successful upload response.
     */
    private String  user_id,imageUrl;
    /**
     * IDs of the chosen address levels, where null means not chosen yet. createCommunity refuses
     * to submit while any of them is null, and each pick method resets its own level and the
     * levels below it before showing its picker.
     */
    private Integer provinceID, cityID, areaID;

    /**
     * Each Province list is filled in step with its name list, so a picker index taken from a name
     * list selects the matching Province. For example, options1 = 2 uses provinceNameList.get(2)
     * as the label and provinceList.get(2).getId() as provinceID.
     */
    private List<Province> provinceList = new ArrayList<>();
    private List<String> provinceNameList = new ArrayList<>();
    private List<Province> cityList = new ArrayList<>();
    private List<String> cityNameList = new ArrayList<>();
    private List<Province> areaList = new ArrayList<>();
    private List<String> areaNameList = new ArrayList<>();
    /**
     * uris holds the Matisse picks, at most one because of maxSelectable(1). densityList keeps the
     * Luban-compressed files last passed to createFrom.
     */
    private List<Uri> uris = new ArrayList<>();
    private List<File> densityList;

    /**
     * Set to true once the picker returns an image, and never reset here, even if the upload later
     * fails; that is why createCommunity also checks imageUrl.
     */
    private boolean image_isChecked = false;
    /**
     * REQUEST_CODE_CHOOSE tags the Matisse result handled in onActivityResult, and RESULT_CODE is
     * what onBackPressed hands back to the calling activity.
     */
    public static final int REQUEST_CODE = 101,RESULT_CODE = 102,REQUEST_CODE_CHOOSE = 103;



    /**
     * onCreate calls this after setContentView and before any click can reach these fields.
     */
    private void bindViews() {
        rl_create_community_title_bar = findViewById(R.id.rl_create_community_title_bar);
        ib_create_community_back = findViewById(R.id.ib_create_community_back);
        tv_create_community_title = findViewById(R.id.tv_create_community_title);
        tv_create_community_create = findViewById(R.id.tv_create_community_create);
        iv_create_community_image = findViewById(R.id.iv_create_community_image);
        et_create_community_name = findViewById(R.id.et_create_community_name);
        ll_create_community_area = findViewById(R.id.ll_create_community_area);
        tv_create_community_province = findViewById(R.id.tv_create_community_province);
        tv_create_community_city = findViewById(R.id.tv_create_community_city);
        tv_create_community_area = findViewById(R.id.tv_create_community_area);
        et_create_community_description = findViewById(R.id.et_create_community_description);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_community);
        // When the in-memory Constants.user is unset, the user is restored from the JSON saved
        // under the userData preference, so user_id is ready before getProvince sends it.
        if (Constants.user == null) {
            String json = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(json,User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        bindViews();
        // Starts loading the top-level list right away; provincePick refuses to open until the
        // list has arrived.
        getProvince();
    }

    /**
     * Dispatches clicks by view ID. The address labels open pickers, the image opens the gallery,
     * and the create label submits.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_create_community_back:
                onBackPressed();
                break;
            case R.id.tv_create_community_city:
                cityPick();
                break;
            case R.id.tv_create_community_province:
                provincePick();
                break;
            case R.id.tv_create_community_area:
                areaPick();
                break;
            case R.id.tv_create_community_create:
                createCommunity();
                break;
            case R.id.iv_create_community_image:
                pickPic();
            default:
                break;
        }
    }

    private void createCommunity() {
        String title = et_create_community_name.getText().toString(), description = et_create_community_description.getText().toString();
        // Both fields must be non-empty; text made only of spaces passes this check.
        if (title.equals("")|description.equals("")){
            toast("信息不完整");
            return;
        }
        // The avatar is checked first, with one toast when no image was picked and another when an
        // image was picked but its URL has not come back yet.
        if (image_isChecked) {
            // the image is picked but its upload has not finished yet
            if (imageUrl == null || imageUrl.equals("")) {
                toast("当前头像正在上传，请等待上传完成在提交信息!");
                return;
            }
        }else{
            toast("请选择头像");
            return;
        }
        // All three levels are required. Because opening a higher-level picker resets the lower
        // IDs, changing the province after picking an area forces a new city and area choice.
        if ((provinceID == null | cityID == null | areaID == null)) {
            toast("请选择完整地址");
            return;
        }

        // Disabled so the create request cannot be sent twice while one is pending; the success,
        // server-error and network-error branches below all re-enable it.
        tv_create_community_create.setClickable(false);
        HashMap<String, Object> map = new HashMap<>();
        map.put("password",AtoB.encode(user_id));
        map.put("user_id",user_id);
        map.put("title",title);
        // The address is the three displayed names joined with no separator, so labels A, B and C
        // give ABC. The numeric IDs are not sent.
        map.put("address",tv_create_community_province.getText().toString()+tv_create_community_city.getText().toString()+tv_create_community_area.getText().toString());
        // head_image is the server URL stored by createFrom, not a local path.
        map.put("head_image",imageUrl);
        map.put("content",description);
        RetrofitUtils retrofit = new RetrofitUtils();
        retrofit.getService().createCommunity(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement json) {
                        // The server signals failure with error == 1 plus a message to show. Any
                        // other value counts as success and closes the screen through
                        // onBackPressed, which sets RESULT_CODE.
                        int error = json.getAsJsonObject().get("error").getAsInt();
                        if (error == 1) {
                            toast(json.getAsJsonObject().get("message").getAsString());
                            tv_create_community_create.setClickable(true);
                            return;
                        }
                        toast("创建成功");
                        tv_create_community_create.setClickable(true);
                        onBackPressed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        tv_create_community_create.setClickable(true);
                        toast("上传错误");
                    }
                });
    }

    /**
     * Opens the gallery for a single portrait-locked image with Glide thumbnails; the chosen Uri
     * comes back in onActivityResult under REQUEST_CODE_CHOOSE.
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
     * All three IDs are cleared before the picker shows, so even a cancelled pick leaves the
     * address incomplete until it is chosen again.
     */
    private void provincePick() {
        tv_create_community_city.setVisibility(View.VISIBLE);
        tv_create_community_area.setVisibility(View.VISIBLE);
        provinceID = null;
        cityID = null;
        areaID = null;
        if (provinceList.size() == 0) {
            toast("请等待列表加载完成，稍后重试");
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // A new province invalidates everything below it. The lower labels return to their
                // placeholders, and the city and area lists are emptied before getCity refills the
                // city list for this provinceID.
                provinceID = provinceList.get(options1).getId();
                tv_create_community_city.setText("城市");
                tv_create_community_area.setText("地区");
                tv_create_community_city.setVisibility(View.VISIBLE);
                tv_create_community_area.setVisibility(View.VISIBLE);
                tv_create_community_province.setText(provinceNameList.get(options1));
                cityList.clear();
                cityNameList.clear();
                areaList.clear();
                areaNameList.clear();
                getCity(provinceID);
            }
        }).build();
        pvOptions.setPicker(provinceNameList);
        pvOptions.show();
    }

    private void cityPick() {
        cityID = null;
        areaID = null;
        tv_create_community_area.setVisibility(View.VISIBLE);
        // cityList stays empty until getCity's response arrives for a chosen province, so this
        // toast covers both the case where no province is picked yet and a slow response.
        if (cityList.size() == 0) {
            toast("请选择上级地址或等待地址加载完成!");
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Same pattern one level down: the area label and lists are reset, then getArea
                // loads the areas whose parentid is this cityID.
                cityID = cityList.get(options1).getId();
                tv_create_community_area.setText("地区");
                tv_create_community_area.setVisibility(View.VISIBLE);
                tv_create_community_city.setText(cityNameList.get(options1));
                areaList.clear();
                areaNameList.clear();
                getArea(cityID);
            }
        }).build();
        pvOptions.setPicker(cityNameList);
        pvOptions.show();
    }

    /**
     * This is the last level, so picking only sets areaID and nothing further is loaded.
     */
    private void areaPick() {
        areaID = null;
        if (areaList.size() == 0) {
            toast("请选择上级地址或等待地址加载完成!");
            return;
        }
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                areaID = areaList.get(options1).getId();
                tv_create_community_area.setText(areaNameList.get(options1));
            }
        }).build();
        pvOptions.setPicker(areaNameList);
        pvOptions.show();
    }

    /**
     * Appends the children of parentid to areaList and areaNameList without clearing them.
     * cityPick's listener clears both lists before calling this, otherwise entries would pile up
     * across picks.
     */
    private void getArea(Integer parentid) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id",user_id);
        map.put("password",AtoB.encode(user_id));
        map.put("parentid",parentid);
        RetrofitUtils retrofit = new RetrofitUtils();
        retrofit.getService().getProvince(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement json) {
                        // The response is a JSON array. Each element is parsed into a Province,
                        // and its areaname becomes the picker label at the same index.
                        for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                            String provinceJson = json.getAsJsonArray().get(i).toString();
                            Province province = new Gson().fromJson(provinceJson, Province.class);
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
     * Sends the same request as getArea, with the province ID as parentid. provincePick's listener
     * empties the city and area lists before calling it.
     */
    private void getCity(Integer parentid) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id",user_id);
        map.put("password",AtoB.encode(user_id));
        map.put("parentid",parentid);
        RetrofitUtils retrofit = new RetrofitUtils();
        retrofit.getService().getProvince(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement json) {
                        for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                            String provinceJson = json.getAsJsonArray().get(i).toString();
                            Province province = new Gson().fromJson(provinceJson, Province.class);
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
     * The top-level request sends no parentid, and the returned array becomes the province list.
     */
    private void getProvince() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id",user_id);
        map.put("password",AtoB.encode(user_id));
        RetrofitUtils retrofit = new RetrofitUtils();
        retrofit.getService().getProvince(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement json) {
                        provinceList.clear();
                        for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                            String provinceJson = json.getAsJsonArray().get(i).toString();
                            Province province = new Gson().fromJson(provinceJson, Province.class);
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
        // Other request codes and cancelled picks are ignored, leaving any earlier image and
        // imageUrl unchanged.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            // Marked before the upload starts, so createCommunity can tell a picked-but-uploading
            // image apart from no image at all.
            image_isChecked = true;
            uris.clear();
            // Only the first entry of the returned list is used, since maxSelectable is 1.
            uris = Matisse.obtainResult(data);
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            // Shows the pick at once, circle-cropped by Glide, before the upload finishes.
            Glide.with(this).load(uris.get(0)).apply(requestOptions).into(iv_create_community_image);
            iv_create_community_image.setImageURI(uris.get(0));
            // Resolves the content Uri to a file path through the MediaStore DATA column, because
            // Luban below loads images from path strings.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor actualimagecursor = managedQuery(uris.get(0), proj, null, null, null);
            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            actualimagecursor.moveToFirst();
            String img_path = actualimagecursor.getString(actual_image_column_index);
            File imgFile = new File(img_path);
            String name = imgFile.getAbsolutePath();
            ArrayList<String> strings = new ArrayList<>();
            strings.add(name);
            uploadImage(strings);
        }
    }

    private void uploadImage(ArrayList<String> strings) {
        // Disabled so a second pick cannot start while this one is compressing and uploading; each
        // success and error branch here and in createFrom re-enables it.
        iv_create_community_image.setClickable(false);
        //压缩图片
        Flowable.just(strings)
                .observeOn(Schedulers.io())
                .map(new Function<List<String>, List<File>>() {
                    @Override
                    public List<File> apply(@NonNull List<String> list) throws Exception {
                        return Luban.with(getBaseContext()).load(list).get();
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
                        iv_create_community_image.setClickable(true);
                    }
                });
    }

    private void createFrom(List<File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id",user_id)
                .addFormDataPart("password",AtoB.encode(user_id));
        for (File file:files
        ) {
            RequestBody param = RequestBody.create(MediaType.parse("image/*"),file);
            builder.addFormDataPart("file[]",file.getName(),param);
        }
        MultipartBody multipartBody = builder.build();
        RetrofitUtils retrofit = new RetrofitUtils();
        retrofit.getService().uploadImage(multipartBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement json) {
                        int error = json.getAsJsonObject().get("error").getAsInt();
                        // On error == 0 the message field holds an array of URLs. The first one
                        // becomes imageUrl, which lets createCommunity submit.
                        if (error == 0) {
                            JsonArray jsonArray = json.getAsJsonObject().get("message").getAsJsonArray();
                            imageUrl = jsonArray.get(0).getAsString();
                            toast("头像上传成功");
                            iv_create_community_image.setClickable(true);
                        }else {
                          toast("上传错误，请重新上传");
                            iv_create_community_image.setClickable(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        iv_create_community_image.setClickable(true);
                    }
                });
    }

    /**
     * Sets RESULT_CODE for the caller before finishing. This is also the exit path after a
     * successful create.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CODE);
        finish();
        super.onBackPressed();
    }
}
