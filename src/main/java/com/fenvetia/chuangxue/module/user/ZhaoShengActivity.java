/*
 * Shows the user's recruiting card (avatar, name, recommend_id and a QR code that links to a
 * registration page carrying that id) and lets the user share a picture of the card. onCreate
 * works out user_id, then getUserInfo fetches the profile and, on the main thread, fills the views
 * and calls createQRCode. Sharing hides the share button, renders rl_zhaosheng_screen to a bitmap,
 * and writes it as a PNG in the external cache directory. It then passes that path to OnekeyShare,
 * and a completed share is reported back to the server through shareSuccess.
 */
package com.fenvetia.chuangxue.module.user;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ZhaoShengActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_zhaosheng_title_bar;
    private ImageView ib_zhaosheng_back;
    private ImageView iv_zhaosheng_bg;
    private ImageView iv_zhaosheng_image;
    private TextView tv_zhaosheng_name;
    private TextView tv_zhaosheng_id;
    private ImageView iv_zhaosheng_qrcode;
    private RelativeLayout rl_zhaosheng_screen;
    private TextView tv_zhaosheng_share;
    /**
     * Set once in onCreate; both the profile request and the share-success request send it, along
     * with its AtoB.encode value as "password".
     */
    private String user_id;

    private void bindViews() {
        rl_zhaosheng_title_bar = findViewById(R.id.rl_zhaosheng_title_bar);
        ib_zhaosheng_back = findViewById(R.id.ib_zhaosheng_back);
        iv_zhaosheng_bg = findViewById(R.id.iv_zhaosheng_bg);
        iv_zhaosheng_image = findViewById(R.id.iv_zhaosheng_image);
        tv_zhaosheng_name = findViewById(R.id.tv_zhaosheng_name);
        tv_zhaosheng_id = findViewById(R.id.tv_zhaosheng_id);
        iv_zhaosheng_qrcode = findViewById(R.id.iv_zhaosheng_qrcode);
        rl_zhaosheng_screen = findViewById(R.id.rl_zhaosheng_screen);
        tv_zhaosheng_share = findViewById(R.id.tv_zhaosheng_share);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhao_sheng);
        bindViews();
        // When no user is cached, the saved "userData" JSON is parsed with Gson and stored back
        // into Constants.user, so later screens reuse it without reading preferences again.
        if (Constants.user == null) {
            String userJson = getSpf("userData", "").toString();
            User user = new Gson().fromJson(userJson, User.class);
            Constants.user = user;
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        getUserInfo();
    }

    private void getUserInfo() {
        Map<String, Object> params;
        params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id", user_id);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getUserInfo(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement data) {
                        // The response must be a JSON object with string fields head, name and
                        // recommend_id; each is read with getAsString.
                        JsonObject data_object = data.getAsJsonObject();
                        // Views are touched only when isDestroy reports false, because the
                        // response may arrive after the activity has been closed.
                        if (!isDestroy(ZhaoShengActivity.this)) {
                            // The circle-crop transform makes Glide draw the avatar as a circle.
                            RequestOptions requestOptions = RequestOptions.circleCropTransform();
                            Glide.with(ZhaoShengActivity.this).load(data_object.get("head").getAsString()).apply(requestOptions).into(iv_zhaosheng_image);
                            String name = data_object.get("name").getAsString();
                            tv_zhaosheng_name.setText("我是" + name);
                            String recommend_id = data_object.get("recommend_id").getAsString();
                            tv_zhaosheng_id.setText("导师ID:" + recommend_id);
                            // The QR code is built only after recommend_id arrives, because the
                            // encoded URL depends on it.
                            createQRCode(recommend_id);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Any request failure shows the same generic network error string.
                        toast(getString(R.string.network_error));
                    }
                });
    }


    private void createQRCode(String recommend_id) {
        // The code is drawn at the ImageView's current pixel size, so the bitmap fills the view
        // one-to-one without scaling.
        int qrCodeWidth = iv_zhaosheng_qrcode.getWidth();
        int qrCodeHeight = iv_zhaosheng_qrcode.getHeight();
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // With a quiet-zone margin of 1 module instead of ZXing's default, the code uses more
            // of the view.
            hints.put(EncodeHintType.MARGIN, "1");
            String url = "http://app.example/index.php/html/register.html?recommend_id=" + recommend_id;
            BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, qrCodeWidth, qrCodeHeight, hints);

            // Pixels are stored row-major with a stride of qrCodeWidth; for a 200-pixel-wide view,
            // point (x=5, y=2) lands at index 2*200+5 = 405.
            int[] pixels = new int[qrCodeWidth * qrCodeHeight];
            for (int y = 0; y < qrCodeHeight; y++) {
                for (int x = 0; x < qrCodeWidth; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black and unset ones opaque white, so the
                        // result stays readable on any background.
                        pixels[y * qrCodeWidth + x] = 0xFF000000;
                    } else {
                        pixels[y * qrCodeWidth + x] = 0xFFFFFFFF;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888);
            // The stride passed here must equal the width used for indexing above; otherwise rows
            // would be shifted.
            bitmap.setPixels(pixels, 0, qrCodeWidth, 0, 0, qrCodeWidth, qrCodeHeight);
            iv_zhaosheng_qrcode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    //View转bitmap
    public Bitmap viewConversionBitmap(View v) {
        int w = v.getWidth();
        int h = v.getHeight();

        // The bitmap is the same size as the view, in ARGB_8888.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The canvas is filled white first, so transparent parts of the view come out white rather
        // than transparent in the saved PNG.
        c.drawColor(Color.WHITE);
        // Laying the view out at the origin with its own size makes it draw at the bitmap's
        // top-left corner.
        v.layout(0, 0, w, h);
        v.draw(c);

        return bmp;
    }

    public void onClick(View view) {
        if (view.getId() == R.id.ib_zhaosheng_back) {
            // finish() follows onBackPressed() so the activity is closed either way.
            onBackPressed();
            finish();
        } else if (view.getId() == R.id.tv_zhaosheng_share) {
            // The share button is hidden only while the card is rendered, so it does not appear in
            // the shared picture, and is shown again right after.
            tv_zhaosheng_share.setVisibility(View.INVISIBLE);
            // This write runs synchronously, so the file already exists when OnekeyShare is given
            // its path below.
            saveBitmapForSdCard("zhaosheng_share", viewConversionBitmap(rl_zhaosheng_screen));
            tv_zhaosheng_share.setVisibility(View.VISIBLE);
            OnekeyShare oks = new OnekeyShare();
            //不使用SSO
            oks.disableSSOWhenAuthorize();
            oks.setTitle("创学");
            // imagePath是图片的本地路径
            oks.setImagePath(getExternalCacheDir() + "/zhaosheng_share.png");
            oks.setCallback(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    HashMap<String, Object> params;
                    params = new HashMap<>();
                    params.put("password", AtoB.encode(user_id));
                    params.put("user_id", user_id);
                    RetrofitUtils retrofitUtils = new RetrofitUtils();
                    retrofitUtils.getService().shareSuccess(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BaseObserver<JsonElement>() {
                                @Override
                                public void onNext(JsonElement data) {
                                    JsonObject data_object = data.getAsJsonObject();
                                    int error = data_object.get("error").getAsInt();
                                    // An "error" value of 1 shows the server's message; any other
                                    // value is treated as success.
                                    if (error == 1) {
                                        String message = data_object.get("message").getAsString();
                                        toast(message);
                                    }else {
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
            oks.show(ZhaoShengActivity.this);
        }
    }

    public void saveBitmapForSdCard(String fileName, Bitmap bitmap) {
        // The name gets a ".png" suffix and the file goes in the app's external cache directory.
        File file = new File(getExternalCacheDir(), fileName + ".png");
        try {
            // createNewFile only returns false if the file exists; opening the stream below
            // truncates it, so an earlier share image is overwritten.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
