/*
 * Splash screen that asks the server for a start-image URL, shows that image, then opens
 * LoginActivity after a delay or a tap. An empty URL goes straight to login. A URL equal to the
 * one saved in preferences is shown from the cached file if that file decodes. Otherwise
 * getNetImage downloads the image with Glide, saves it and records the URL. Both ways of showing
 * the image start downTime. The subscription and the timer are kept in fields so onClick and
 * onDestroy can cancel them.
 */
package com.fenvetia.chuangxue.module;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.user.LoginActivity;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ADActivity extends BaseAppCompatActivity {
    /**
     * Both stay null until downTime runs, which is why every cancel checks them first.
     */
    private Handler handler;
    private Runnable runnable;
    private Disposable disposable;
    private ImageView iv_ad_image;
    private TextView tv_ad_skip;
    private void bindViews() {
        iv_ad_image=findViewById(R.id.iv_ad_image);
        tv_ad_skip=findViewById(R.id.tv_ad_skip);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        bindViews();
        getADInfo();
    }

    private void getADInfo(){
        HashMap<String,Object> params=new HashMap<>();
        params.put("password", "123456");
        params.put("title","START_IMAGE");
        RetrofitUtils retrofitUtils=new RetrofitUtils();
       retrofitUtils.getService().getXY(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
           // Keeps the Disposable so onDestroy can cancel the request if the screen closes before
           // a reply. super is not called here.
           @Override
           public void onSubscribe(Disposable d) {
               disposable = d;
           }

           @Override
           public void onNext(JsonElement jsonElement) {
               // data must be a JSON string. The URL it holds is both the image source and the
               // cache key compared with adImageUrl.
               String adUrl=jsonElement.getAsJsonObject().get("data").getAsString();
               if(!adUrl.equals("")){
                   // The cache is used only when the saved URL equals the new one. A changed URL,
                   // or no saved URL (default ""), downloads the image again.
                   if(((String) getSpf("adImageUrl","")).equals(adUrl)){
                       String path = getBaseContext().getExternalFilesDir("").getAbsolutePath();
                       File file = new File(path,"adImage/ad.jpg");
                       Log.e("文件路径", file.getAbsolutePath());
                       // A missing or undecodable file gives null and falls back to the network.
                       // The file is decoded once to test it and again to show it.
                       if(getLoacalBitmap(file.getAbsolutePath())!=null){
                           iv_ad_image.setImageBitmap(getLoacalBitmap(file.getAbsolutePath()));
                           Log.d("广告图","缓存");
                           downTime();
                       }else{
                           getNetImage(adUrl);
                       }
                   }else{
                       getNetImage(adUrl);
                   }

               }else{
                   // With an empty URL no image is shown and login opens at once, with no timer.
                   startActivity(new Intent(ADActivity.this,LoginActivity.class));
                   finish();
               }
           }

           @Override
           public void onError(Throwable e) {
               super.onError(e);
               // A failed request only shows a toast and starts no timer, so the screen stays
               // until onClick runs.
               toast(getString(R.string.network_error));
           }
       });
    }
    /**
     * data is both the URL Glide loads and the value saved as adImageUrl once the bitmap is
     * written.
     */
    private void getNetImage(final String data){
        Glide.with(this).asBitmap().load(data).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Log.d("广告图","网络");
                //保存图片到应用的外部存储目录
                saveBitmap(resource,data);
                iv_ad_image.setImageBitmap(resource);
                downTime();
            }

        });
    }

    /**
     * Takes a file path, not a URL. A missing file returns null, and decodeStream also returns
     * null for data it cannot decode, so callers treat null as no cached image.
     */
    public static Bitmap getLoacalBitmap(String url) {
        try {
            FileInputStream fis = new FileInputStream(url);
            return BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing any earlier file. imageUrl is saved only
     * after the write and flush succeed. If the write fails, the old URL stays but its file is
     * already deleted, so the next launch downloads the image again.
     */
    private void saveBitmap(Bitmap bitmap,String imageUrl) {
        String path = getBaseContext().getExternalFilesDir("").getAbsolutePath();
        // One fixed file name, so only the latest start image is kept.
        File fileD = new File(path,"adImage");
        if (!fileD.exists()) {
            fileD.mkdirs();
        }
        File file = new File(fileD,"ad.jpg");
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG , 100, out);
            out.flush();
            setSpf("adImageUrl",imageUrl);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the pending timer first, so login is not opened twice: once here and again when the
     * delay ends.
     */
    public void onClick(View view) {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        startActivity(new Intent(ADActivity.this,LoginActivity.class));
        finish();
    }
    private void downTime(){
        // Handler() binds to the calling thread's Looper, which is the main thread for both
        // callers. Each call replaces the fields, so only the latest runnable can be cancelled.
        handler=new Handler();
        runnable=new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(ADActivity.this,LoginActivity.class));
                finish();
            }
        };
        // Login opens 3000 ms after the image is shown unless onClick or onDestroy cancels it first.
        handler.postDelayed(runnable,3000);//3秒后执行一次runnable
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen cancels the request and the pending timer, so login does not open later.
        if (disposable != null) {
            disposable.dispose();
        }
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        super.onDestroy();
    }
}
