/*
 * Shows a one-time swipeable guide of three full-screen images with a row of indicator dots, then
 * hands off to PermissionActivity. A shared-preference flag read in onCreate decides between the
 * two paths, and it is cleared as soon as the guide is built, so later launches skip straight to
 * PermissionActivity. onPageSelected keeps exactly one dot enabled, using mNum to remember which
 * dot to turn off. Permission results are forwarded to EasyPermissions, which calls back into
 * onPermissionsGranted or onPermissionsDenied.
 */
package com.fenvetia.chuangxue.module;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class LauncherActivity extends BaseAppCompatActivity implements ViewPager.OnPageChangeListener, EasyPermissions.PermissionCallbacks {

    /**
     * Page views built once by getData and reused by MyAdapter; its size is the page count.
     */
    private List<ImageView> mImageList = new ArrayList<>();
    private int[] mPics = {R.mipmap.launcher12x, R.mipmap.launcher22x, R.mipmap.launcher32x};
    /**
     * findViewById
     */
    private ViewPager vp_launcher;
    private RelativeLayout rl_college_detail_title_bar;
    private TextView tv_launcher;
    private LinearLayout ll_launcher;
    /**
     * Index of the dot currently enabled; it starts at 0 to match the dot enabled in onCreate.
     */
    private int mNum;
    private MyAdapter mAdapter;

    private void bindViews() {
        vp_launcher = (ViewPager) findViewById(R.id.vp_launcher);
        rl_college_detail_title_bar = (RelativeLayout) findViewById(R.id.rl_college_detail_title_bar);
        tv_launcher = (TextView) findViewById(R.id.tv_launcher);
        ll_launcher = (LinearLayout) findViewById(R.id.ll_launcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // The default true means a fresh install shows the guide. The flag is written false right
        // after setup, so leaving mid-guide still skips it next time.
        if((boolean)getSpf("isFirstLauncher",true)){
            // Order matters: getData adds dots to ll_launcher, so views must be bound first, and
            // the adapter must be set after the image list is filled so getCount returns 3.
            bindViews();
            getData();
            initAdapter();
            // Every dot is created disabled, so the first page's dot is enabled by hand here.
            ll_launcher.getChildAt(0).setEnabled(true);
            vp_launcher.addOnPageChangeListener(this);
            setSpf("isFirstLauncher",false);
        }else{
            startActivity(new Intent(this, PermissionActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions matches the result and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void methodRequiresTwoPermission() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,Manifest.permission.INTERNET};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            EasyPermissions.hasPermissions(this, perms);
        } else {
            // Asks for any of the four permissions not yet held, with request code 111; the answer
            // arrives in onRequestPermissionsResult.
            EasyPermissions.requestPermissions(this, "您已拒绝必要权限，是否申请必要权限", 111, perms);
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_launcher:
                startActivity(new Intent(this, PermissionActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swiping from page 0 to page 1 disables dot 0, enables dot 1 and sets mNum to 1.
        ll_launcher.getChildAt(mNum).setEnabled(false);
        ll_launcher.getChildAt(position).setEnabled(true);
        mNum = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Opens this app's system settings page so the user can grant permissions there, then
        // closes the guide.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName())));
        finish();
    }

    private void getData() {
        for (int i : mPics) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(i);
            mImageList.add(imageView);
            //创建点
            View vPoint = new View(this);
            vPoint.setBackgroundResource(R.drawable.yuandian_selector);
            vPoint.setEnabled(false);
            // Dots are 30 by 30 raw pixels, not density-independent units.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
            //后面点叠加
            if (i != mPics[0]) {
                params.leftMargin = 10;
            }
            ll_launcher.addView(vPoint, params);
        }
    }

    private void initAdapter() {
        mAdapter = new MyAdapter();
        vp_launcher.setAdapter(mAdapter);
    }

    /**
     * Hands out the same ImageView instances each time, so the page object is the view itself.
     */
    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = mImageList.get(position);
            // A view can have only one parent; destroyItem removing it first lets the same view be
            // added again when the page comes back.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mImageList.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
