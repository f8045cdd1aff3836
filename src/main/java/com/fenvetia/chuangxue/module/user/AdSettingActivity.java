/*
 * Lets a partner load, edit, publish and take down an ad made of one landscape banner image, up to
 * five detail images and a contact name and phone. onCreate restores the user and calls getAD,
 * which fills the fields and then sets isLoad to unlock the buttons. Picked images are resolved to
 * file paths, compressed by Luban in uploadImage, and sent by createFrom, whose response fills
 * imageUrl1 or imageUrl2 depending on the shared type field. submitAd joins the detail URLs into
 * image_content and posts everything, while clearAd resets the local state before downAD asks the
 * server to take the ad down.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
 * 广告设置页
 */
public class AdSettingActivity extends BaseAppCompatActivity {
    private ImageView iv_ad_back, iv_ad_vpImage;
    private GridView gv_partner_image;
    private EditText et_ad_name, et_ad_phone;
    private TextView tv_ad_submit, tv_ad_clear;
    private String user_id;
    /**
     * Request codes let onActivityResult tell the single banner pick apart from the multi-image
     * detail pick.
     */
    private static final int REQUEST_CODE_CHOOSE = 103;//广告图请求码
    private static final int REQUEST_CODE_CHOOSE_LIST = 104;//详情图请求码
    private PickAdapter pickAdapter;//图片选择详情图适配器
    /**
     * Holds the Uri list returned by the banner picker; only its first entry is read.
     */
    private List<Uri> uris1 = new ArrayList<>();//广告图片集合
    /**
     * Local detail picks; PickAdapter reads this list while isFromNet is false.
     */
    private List<Uri> uris2 = new ArrayList<>();//详情图片集合
    /**
     * Server URL of the banner, taken from getAD or from an upload response; submitAd refuses to
     * post while it is empty.
     */
    private String imageUrl1 = "";//广告图URL
    /**
     * Server URLs of the detail images, split from image_content in getAD or appended from upload
     * responses.
     */
    private List<String> imageUrl2 = new ArrayList<>();//详情图URL
    /**
     * Absolute file paths of the picked detail images, passed to uploadImage.
     */
    private ArrayList<String> pathList2 = new ArrayList<>();//详情图
    /**
     * Comma-joined detail URLs sent as image_content; when it is non-empty, submitAd sends it as
     * is instead of rebuilding it from imageUrl2.
     */
    private String image_content = "";//详情图组合起来的字符串
    private Dialog waitDialog;//加载对话框
    /**
     * Set to 1 in onClick before the banner pick and to 2 when a detail result arrives; createFrom
     * reads it to decide where the returned URLs go.
     */
    private int type;//图片信息类型，1：广告图。2：详情图
    /**
     * Switches PickAdapter between the server URLs in imageUrl2 (true) and the local Uris in uris2
     * (false).
     */
    private boolean isFromNet = false;//是否是从网络获取到的数据，如果是，则为true
    /**
     * Becomes true once getAD has finished, whether it succeeded or failed; until then onClick
     * blocks picking, submitting and clearing.
     */
    private boolean isLoad = false;//是否已完成加载

    /**
     * Caches the views that the handlers and network callbacks below update.
     */
    private void bindViews() {
        iv_ad_back = findViewById(R.id.iv_ad_back);
        iv_ad_vpImage = findViewById(R.id.iv_ad_vpImage);
        gv_partner_image = findViewById(R.id.gv_partner_image);
        et_ad_name = findViewById(R.id.et_ad_name);
        et_ad_phone = findViewById(R.id.et_ad_phone);
        tv_ad_submit = findViewById(R.id.tv_ad_submit);
        tv_ad_clear = findViewById(R.id.tv_ad_clear);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_setting);
        bindViews();
//        首先这里应该确认合伙人是否存在，假若不存在则要重新获取

        if (Constants.user == null) {
            String userData = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userData, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // The adapter is attached and the dialog is created before getAD runs, because its
        // callback calls notifyDataSetChanged and dismisses the dialog.
        pickAdapter = new PickAdapter();
        gv_partner_image.setAdapter(pickAdapter);
        waitDialog = waitDialog(this);
        getAD();
    }

    /**
     * 获取合伙人广告设置，如果获取到了广告设置则进行广告回显
     */
    private void getAD() {
        // Fetches the saved ad and echoes each non-empty field into the views; the dialog stays up
        // until a response or an error arrives.
        waitDialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        new RetrofitUtils().getService()
                .getPartnerAD(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        waitDialog.dismiss();
                        // Each of image, image_content, user and phone is read as a string, and an
                        // empty value leaves the matching view untouched.
                        String s = jsonElement.getAsJsonObject().get("image").getAsString();
                        if (!s.equals("")) {
                            //回显广告图
                            imageUrl1 = jsonElement.getAsJsonObject().get("image").getAsString();
                            if (!isDestroy(AdSettingActivity.this)) {
                                Glide.with(AdSettingActivity.this)
                                        .load(imageUrl1)
                                        .into(iv_ad_vpImage);
                            }
                        }
                        s = jsonElement.getAsJsonObject().get("image_content").getAsString();
                        if (!s.equals("")) {
                            image_content = jsonElement.getAsJsonObject().get("image_content").getAsString();
//                            对contentImage进行字符串拆分
                            String[] split = image_content.split(",");
//                            进行本地显示
                            for (int i = 0; i < split.length; i++) {
                                imageUrl2.add(split[i]);
                            }
                            // Must be set before notifyDataSetChanged so that the adapter counts
                            // and draws imageUrl2 rather than the empty uris2.
                            isFromNet = true;
//                            为详情图GridView设置显示adapter
                            pickAdapter.notifyDataSetChanged();
                        }

                        s = jsonElement.getAsJsonObject().get("user").getAsString();
                        if (!s.equals("")) {
                            et_ad_name.setText(jsonElement.getAsJsonObject().get("user").getAsString());
                        }
                        s = jsonElement.getAsJsonObject().get("phone").getAsString();
                        if (!s.equals("")) {
                            et_ad_phone.setText(jsonElement.getAsJsonObject().get("phone").getAsString());
                        }
                        // Set only after every field has been filled, so a submit cannot run
                        // against half-loaded state.
                        isLoad = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        waitDialog.dismiss();
                        // An error also unlocks the page, which lets a partner with no saved ad
                        // build one from scratch.
                        isLoad = true;
                    }
                });
    }

    /**
     * 所有的点击事件处理
     *
     * @param view view
     */
    public void onClick(View view) {
        // Every action except back is gated on isLoad, and each blocked action shows the same wait
        // message.
        switch (view.getId()) {
            case R.id.iv_ad_back:
                onBackPressed();
                finish();
                break;
            case R.id.iv_ad_vpImage:
                //获取广告图区域的图片
                if (isLoad) {
                    // type has to be set before pickImage, because both the aspect check in
                    // onActivityResult and the URL routing in createFrom read it.
                    type = 1;
                    pickImage();
                } else {
                    toast("正在获取广告设置，请稍等");
                }
                break;
            case R.id.tv_ad_submit:
                //提交设置
                if (isLoad) {
                    submitAd();
                } else {
                    toast("正在获取广告设置，请稍等");
                }
                break;
            case R.id.tv_ad_clear:
                //清空设置
                if (isLoad) {
                    clearAdTips();
                } else {
                    toast("正在获取广告设置，请稍等");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 清除广告时的弹窗
     */
    private void clearAdTips() {
        // Asks for confirmation before clearAd, since clearing also takes the live ad down on the
        // server.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setCancelable(true)
                .setMessage("该操作将会下架目前的广告，你确定这样做吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAd();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * 清除广告
     * 首先清空本地显示的状态，
     * 然后调用接口下架服务器上的广告内容
     */
    private void clearAd() {
//        本地清空
        iv_ad_vpImage.setImageResource(R.mipmap.addpic2x);
        // Resets both detail sources and sets isFromNet to false, so getCount returns 0 + 1 and
        // the grid shows only the add cell.
        imageUrl1 = "";
        isFromNet = false;
        uris2.clear();
        pathList2.clear();
        imageUrl2.clear();
        image_content = "";
        pickAdapter.notifyDataSetChanged();
        et_ad_name.setText("");
        et_ad_phone.setText("");
//        接口操作
        downAD();
    }

    /**
     * 下架广告
     */
    private void downAD() {
        // A response whose error is 1 shows a dialog that finishes the page, so the next visit
        // fetches the real state again; any other value is reported as success.
        waitDialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        new RetrofitUtils().getService()
                .downAD(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        waitDialog.dismiss();
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (error == 1) {
                            new AlertDialog.Builder(AdSettingActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setCancelable(true)
                                    .setMessage("下架广告出错，当前广告状态未知，即将退出重新请求广告状态!")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            toast("下架广告成功");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        waitDialog.dismiss();

                    }
                });
    }

    /**
     * 提交广告设置
     * 首先判断各项信息是否齐全
     * 然后进行拼接
     */
    private void submitAd() {
        // The checks run in order (banner, then detail images, then contact), and the first one
        // that fails shows its message and stops the submit.
        if (imageUrl1.equals("")) {
            toast("请选择广告图!");
            return;
        }
        // Detail images count as present when upload URLs exist or when image_content still holds
        // the string loaded from the server.
        if (imageUrl2.size() < 1 && image_content.equals("")) {
            toast("请至少选择一张详情图!");
            return;
        }
        String user = et_ad_name.getText().toString();
        String phone = et_ad_phone.getText().toString();
        // If either the name or the phone is empty, the submit is refused.
        if (user.equals("") | phone.equals("")) {
            toast("请完整您的联系方式!");
            return;
        }
        // Rebuilds the string only when image_content is empty, which is the case after a new
        // detail pick; for example, ["a","b","c"] becomes "a,b,c". A string loaded by getAD is
        // sent unchanged.
        if (image_content.equals("")){
            // Reading element 0 is reached only when imageUrl2 is not empty, because the earlier
            // check returns whenever both imageUrl2 and image_content are empty.
            StringBuilder stringBuilder = new StringBuilder(imageUrl2.get(0));
            if (imageUrl2.size() > 1) {
                for (int i = 1; i < imageUrl2.size(); i++) {
                    stringBuilder.append(",").append(imageUrl2.get(i));
                }
            }
            image_content = stringBuilder.toString();
        }
        // Sends the banner URL, the joined detail URLs and the contact fields together with the
        // same user_id and password pair that every request here uses.
        waitDialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("image", imageUrl1);
        map.put("image_content", image_content);
        map.put("user", user);
        map.put("phone", phone);
        new RetrofitUtils().getService()
                .partnerAddAD(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        waitDialog.dismiss();
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        // An error of 1 leaves the server state unknown, so the dialog closes the
                        // page instead of letting the user retry on stale state.
                        if (error == 1) {
                            new AlertDialog.Builder(AdSettingActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setCancelable(true)
                                    .setMessage("上架广告出错，当前广告状态未知，即将退出重新请求广告状态!")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .create()
                                    .show();

                        } else {
                            toast("上架广告成功");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        waitDialog.dismiss();
                    }
                });
    }

    /**
     * 图片选择模块，选择广告图
     */
    private void pickImage() {
        // Opens a single-image picker in portrait; the result comes back to onActivityResult with
        // REQUEST_CODE_CHOOSE.
        Matisse.from(this)
                .choose(MimeType.ofImage())//显示图片
                .showSingleMediaType(true)//只显示图片
                .countable(true)//开启计数
                .maxSelectable(1)//最大可选数量1
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)//竖屏模式
                .thumbnailScale(0.8f)//缩略图大小
                .theme(R.style.Matisse_Zhihu)//当前主题
                .imageEngine(new GlideImageEngine())//图片加载引擎
                .forResult(REQUEST_CODE_CHOOSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the banner result: it resolves the file, checks the aspect ratio and then
        // uploads it.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            //选择广告图业务受理
            uris1.clear();
            // imageUrl1 is cleared first, so a rejected or failed pick leaves no banner and
            // submitAd will ask for one.
            imageUrl1 = "";
            uris1 = Matisse.obtainResult(data);
            // Looks up the MediaStore DATA column of the picked content Uri to get a file path,
            // which Luban and the multipart upload both need.
            String[] proj = {MediaStore.Images.Media.DATA};
            @SuppressWarnings("deprecation")
            Cursor actualImageCursor = managedQuery(uris1.get(0), proj, null, null, null);
            int actual_image_column_index = actualImageCursor.getColumnIndexOrThrow(proj[0]);
            actualImageCursor.moveToFirst();
            String mPath = actualImageCursor.getString(actual_image_column_index);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
            // decodes no pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, opts);
            double height = opts.outHeight;
            double width = opts.outWidth;

            if (type == 1) {
                // Only landscape images pass. For example, 1080x720 gives 1.5 and is shown, while
                // 720x1080 gives about 0.67 and a square image gives 1.0, and both of those are
                // rejected.
                if (width / height > 1.0) {
                    Glide.with(this)
                            .load(uris1.get(0))
                            .into(iv_ad_vpImage);
                } else {
                    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setMessage("图片尺寸不符合")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                    // Returning here skips the upload, so imageUrl1 stays empty.
                    return;
                }
            }
            // The banner is uploaded as a one-element list, and createFrom then keeps only the
            // first returned URL.
            String url1 = new File(mPath).getAbsolutePath();
            ArrayList<String> strings = new ArrayList<>();
            strings.add(url1);
            uploadImage(strings);
        }
        // Handles the detail result: each new pick replaces the whole earlier set, both local and
        // server-side, before the new files are uploaded.
        if (requestCode == REQUEST_CODE_CHOOSE_LIST && resultCode == RESULT_OK) {
            //选择详情图业务受理
            type = 2;
            isFromNet = false;
            uris2.clear();
            pathList2.clear();
            imageUrl2.clear();
            // Clearing image_content forces submitAd to rebuild it from the new upload URLs.
            image_content = "";
            uris2 = Matisse.obtainResult(data);
            // The grid shows the local Uris at once, while imageUrl2 fills only after the upload
            // returns.
            pickAdapter.notifyDataSetChanged();
            for (int i = 0; i < uris2.size(); i++) {
                String[] proj = {MediaStore.Images.Media.DATA};
                @SuppressWarnings("deprecation")
                Cursor actualImageCursor = managedQuery(uris2.get(i), proj, null, null, null);
                int actual_image_column_index = actualImageCursor.getColumnIndexOrThrow(proj[0]);
                actualImageCursor.moveToFirst();
                String mPath = actualImageCursor.getString(actual_image_column_index);
                String url = new File(mPath).getAbsolutePath();
                pathList2.add(url);
            }
            // Until this upload succeeds imageUrl2 stays empty, so a submit made in the meantime
            // is refused.
            uploadImage(pathList2);
        }
    }

    /**
     * 上传图片接口
     *
     * @param paths 图片文件路径集合
     */
    private void uploadImage(ArrayList<String> paths) {
        // Compresses the files on the io scheduler, then switches to the main thread to build and
        // send the upload; a compression failure dismisses the dialog and asks the user to retry.
        waitDialog.show();
        Flowable.just(paths)
                .observeOn(Schedulers.io())
                .map(new Function<List<String>, List<File>>() {
                    @Override
                    public List<File> apply(@NonNull List<String> list) throws Exception {
                        // Luban's get() compresses synchronously on the io thread and returns one
                        // compressed file for each input path.
                        return Luban.with(getBaseContext()).load(list).get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<File>>() {
                    @Override
                    public void accept(List<File> files) throws Exception {
                        //文件读取成功
                        createFrom(files);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        //图片压缩失败
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        toast("上传错误，请重新上传");
                    }
                });
    }

    /**
     * Builds a multipart form with user_id, password and one "file[]" part for each compressed
     * file, then reads the returned URLs.
     */
    private void createFrom(List<File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//类型表单
                .addFormDataPart("user_id", user_id)//添加用户id,用户登录使能证明
                .addFormDataPart("password", AtoB.encode(user_id));
        for (File file : files) {
            builder.addFormDataPart("file[]", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        }
        MultipartBody build = builder.build();
        new RetrofitUtils().getService()
                .uploadImage(build)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        // An error of 0 means that message holds the URLs in upload order.
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        if (error == 0) {
                            JsonArray array = jsonElement.getAsJsonObject().get("message").getAsJsonArray();
                            // For type 1 only the first URL is kept; for type 2 each URL is
                            // appended, so uploading two files adds two entries to imageUrl2.
                            if (type == 1) {
                                imageUrl1 = array.get(0).getAsString();
                            } else if (type == 2) {
                                for (int y = 0; y < array.size(); y++) {
                                    imageUrl2.add(array.get(y).getAsString());
                                }
                            }
                            toast("图片上传成功");
                        } else {
                            // Any non-zero error leaves imageUrl1 or imageUrl2 as they were, which
                            // is empty right after a new pick.
                            if (waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }
                            toast("上传错误，请重新上传");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        toast(getString(R.string.network_error));
                    }
                });

    }

    /**
     * Feeds the detail grid: one cell for each image, plus a trailing add cell while there are
     * fewer than five images.
     */
    private class PickAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts the list chosen by isFromNet. For example, three images give four cells, the
            // last one being the add cell, while five images give five cells.
            if (!isFromNet) {
                if (uris2.size() == 5) {
                    return uris2.size();
                } else {
                    return uris2.size() + 1;
                }
            } else {
                if (imageUrl2.size() == 5) {
                    return imageUrl2.size();
                } else {
                    return imageUrl2.size() + 1;
                }
            }
        }

        @Override
        public Object getItem(int position) {
            // Items are not looked up by object; the position itself serves as both the item and
            // the id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //点击任一项都调用图片选取接口选取多张详情图，并且在回调里进行处理
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new item view is inflated for each call.
            View view = View.inflate(AdSettingActivity.this, R.layout.pick_image_list_item, null);
            ImageView iv_addpic_image = view.findViewById(R.id.iv_addpic_image);
            if (!isFromNet) {
                if (uris2.size() < 5) {
                    // The cell at position == size is the add cell and keeps the layout's default
                    // image.
                    if (position != uris2.size()) {
                        iv_addpic_image.setImageURI(uris2.get(position));
                    }
                } else {
                    iv_addpic_image.setImageURI(uris2.get(position));
                }
            } else {
                // Server URLs go through Glide, and only while the activity is alive, whereas
                // local Uris are set directly on the ImageView.
                if (imageUrl2.size() < 5) {
                    if (position != imageUrl2.size()) {
                        if (!isDestroy(AdSettingActivity.this)) {
                            Glide.with(AdSettingActivity.this)
                                    .load(imageUrl2.get(position))
                                    .into(iv_addpic_image);
                        }
                    }
                } else {
                    if (!isDestroy(AdSettingActivity.this)) {
                        Glide.with(AdSettingActivity.this)
                                .load(imageUrl2.get(position))
                                .into(iv_addpic_image);
                    }
                }
            }


            // Every cell, whether filled or the add cell, opens the same picker for up to five
            // images, and the result replaces the whole detail set in onActivityResult.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Matisse.from(AdSettingActivity.this)
                            .choose(MimeType.ofImage())//显示图片
                            .showSingleMediaType(true)//只显示图片
                            .countable(true)//开启计数
                            .maxSelectable(5)//最大可选数量5
                            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)//竖屏模式
                            .thumbnailScale(0.8f)//缩略图大小
                            .theme(R.style.Matisse_Zhihu)//当前主题
                            .imageEngine(new GlideImageEngine())//图片加载引擎
                            .forResult(REQUEST_CODE_CHOOSE_LIST);
                }
            });
            return view;
        }
    }
}
