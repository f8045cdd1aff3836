/*
 * Main screen that hosts five fragments in a FragmentTabHost and runs several start-up tasks.
 * onCreate binds views, shows a first-run tap-through guide over the layout, checks the stored
 * user with the server, builds the tabs, checks for a new app version and fetches an ad image.
 * Each network call runs on an IO thread through RxJava, and its result is handled on the main
 * thread. The user check reads and clears shared state in Constants and in shared preferences.
 * Other screens can switch tabs by sending an intent with a "currentPage" extra, and pressing back
 * twice within two seconds closes the activity.
 */
package com.fenvetia.chuangxue.module;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.NotificationBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.books.BooksFragment;
import com.fenvetia.chuangxue.module.home.HomeFragment;
import com.fenvetia.chuangxue.module.promotion.PromotionFragment;
import com.fenvetia.chuangxue.module.shop.ShopFragment;
import com.fenvetia.chuangxue.module.user.LoginActivity;
import com.fenvetia.chuangxue.module.user.UserFragment;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseAppCompatActivity {

    private FragmentTabHost mTabhost;
    private FrameLayout mTabcontent;
    private TabWidget mTabs;
    /**
     * Position in guideList of the next guide image to show; it only increases.
     */
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //绑定id
        bindViews();
        //首次安装时的引导
        setStudy();
        //判断用户信息是否有效
        checkUserInfo();
        //初始化页卡
        initTab();
        //检查新版本
        checkNewVision();
        //获取活动
        getEvent();
    }

    private void setStudy() {
        // The flag is cleared before the overlay is built, so the guide appears on the first run
        // only.
        if ((boolean) getSpf("isFirstStudy", true)) {
            setSpf("isFirstStudy", false);
            //显示第一张
            FrameLayout fl_main = (FrameLayout) findViewById(R.id.fl_main);
            final ImageView imageView = new ImageView(this);
            // The full-size ImageView covers the whole frame and takes every tap until it is
            // removed.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(R.mipmap.guide1);
            fl_main.addView(imageView);

            final ArrayList<Integer> guideList = new ArrayList<Integer>() {{
                add(R.mipmap.guide2);
                add(R.mipmap.guide3);
                add(R.mipmap.guide4);
                add(R.mipmap.guide5);
                add(R.mipmap.guide6);
                add(R.mipmap.guide7);
                add(R.mipmap.guide8);
            }};
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With seven entries, taps one to seven show guide2 to guide8 (index goes from
                    // 0 to 7), and the eighth tap removes the overlay.
                    if (index < guideList.size()) {
                        imageView.setImageResource(guideList.get(index));
                        index++;
                    } else {
                        fl_main.removeView(imageView);
                    }
                }
            });
        }
    }

    private void getEvent() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", "API_PASSWORD_PLACEHOLDER");
        params.put("title", "WEB_ADV");
        new RetrofitUtils().getService()
                .getXY(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // The server's "data" string is passed to Glide as the image source; an
                        // empty string means there is no ad.
                        String data = jsonElement.getAsJsonObject().get("data").getAsString();
                        if (!data.equals("")) {
                            showADDialog(data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    private void showADDialog(String event) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sizes the dialog from the screen width: on a 1080-pixel-wide screen w is 810 and the
        // height is 1215, a 2:3 portrait box.
        int w = (int) (dm.widthPixels * 0.75);
        final Dialog dialog = new Dialog(this, R.style.NoTitleDialog1);
        dialog.setContentView(R.layout.event_dialog_layout);
        // Back presses and outside touches are ignored, so the close icon is the only way to
        // dismiss the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // lp is the window's own attributes object, so setting width and height here resizes the
        // dialog window.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = w;
        lp.height = (int) (w * 1.5);
        window.setGravity(Gravity.CENTER);
        ImageView iv_event_close = (ImageView) dialog.findViewById(R.id.iv_event_close);
        ImageView iv_event = (ImageView) dialog.findViewById(R.id.iv_event);
        try {
            Glide.with(dialog.getContext())
                    .load(event)
                    .into(iv_event);
        } catch (Exception e) {
            Log.e("ADDialog", "加载图片失败!");
        }

        iv_event_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    private void checkNewVision() {
        String versionName;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name marks the lookup as failed, and the check below then skips the request
            // and shows a toast instead.
            versionName = "";
            Log.e("checkNewVision", "获取版本更新失败");
        }
        if (!versionName.equals("")) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("password", "API_PASSWORD_PLACEHOLDER");
            params.put("type", "android");
            params.put("version", versionName);
            new RetrofitUtils().getService()
                    .checkNewVision(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement jsonElement) {
                            // need_update equal to 1 means the server sent "url" and "content" for
                            // the new version.
                            if (jsonElement.getAsJsonObject().get("need_update").getAsInt() == 1) {
                                String url = jsonElement.getAsJsonObject().get("url").getAsString();
                                String content = jsonElement.getAsJsonObject().get("content").getAsString();
                                getNewVision(url, content);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                        }
                    });
        } else {
            toast("检查更新失败!");
        }

    }

    //更新新版本
    private void getNewVision(String url, String content) {
        DownloadBuilder builder = AllenVersionChecker
                .getInstance()
                .downloadOnly(UIData.create().setTitle("新版本").setContent(content).setDownloadUrl(url));
        // Downloads the package again even if a copy is already present.
        builder.setForceRedownload(true);
        builder.setNotificationBuilder(NotificationBuilder.create()
                .setContentText("创学更新")
                .setIcon(R.mipmap.icon_new));
        // When the library signals a forced update, this activity finishes so the old version
        // cannot be used.
        builder.setForceUpdateListener(new ForceUpdateListener() {
            @Override
            public void onShouldForceUpdate() {
                finish();
            }
        });
        // Starts the download task tied to this activity; onDestroy cancels it.
        builder.executeMission(this);
    }

    private void checkUserInfo() {
        // The stored "meid" value is sent as user_code, and it is empty if it was never saved.
        String meid = (String) getSpf("meid", "");
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_code", meid);
        params.put("type", "android");
        String user_id;
        //从配置信息中获取用户ID
        if (Constants.user == null) {
            String userDataJson = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userDataJson, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        params.put("user_id", user_id);
        params.put("password", AtoB.encode(user_id));
        new RetrofitUtils().getService()
                .checkUserInfo(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        int error = jsonElement.getAsJsonObject().get("error").getAsInt();
                        // Any non-zero error code means the server rejected the stored user. Login
                        // state is cleared in memory and in preferences before the dialog, so
                        // other code sees the user as logged out at once.
                        if (error != 0) {
                            String message = jsonElement.getAsJsonObject().get("message").getAsString();
                            Constants.isLogin = false;
                            Constants.user = null;
                            setSpf("isLogin", false);
                            setSpf("userData", "");
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            // The dialog cannot be cancelled, so the user must confirm, which
                            // opens LoginActivity and closes the main screen.
                            builder.setCancelable(false)
                                    .setMessage(message)
                                    .setPositiveButton("确定", new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            //跳到登录界面
                                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                            finish();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    private void bindViews() {
        mTabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabcontent = (FrameLayout) findViewById(android.R.id.tabcontent);
        mTabs = (TabWidget) findViewById(android.R.id.tabs);
    }

    private void initTab() {
        //初始化TabHost
        mTabhost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        //准备五个Fragment
        List<Fragment> fragments = new ArrayList<Fragment>();
        // The five lists below are matched by index, so an entry added to one must be added to the
        // others at the same position.
        fragments.add(new HomeFragment());
        fragments.add(new ShopFragment());
        fragments.add(new BooksFragment());
        fragments.add(new PromotionFragment());
        fragments.add(new UserFragment());

        //准备五个TabHost图标
        List<Integer> tabIcons = new ArrayList<Integer>();
        tabIcons.add(R.drawable.tab_0_selector);
        tabIcons.add(R.drawable.tab_4_selector);
        tabIcons.add(R.drawable.tab_1_selector);
        tabIcons.add(R.drawable.tab_2_selector);
        tabIcons.add(R.drawable.tab_3_selector);

        //准备五个Tab的标题
        List<Integer> tabTitles = new ArrayList<Integer>();
        tabTitles.add(R.string.home);
        tabTitles.add(R.string.business_district);
        tabTitles.add(R.string.books);
        tabTitles.add(R.string.promotion);
        tabTitles.add(R.string.user);

        //添加五个Tab
        for (int i = 0; i < fragments.size(); i++) {
            //获取TabSpan设置内容和名称
            View inflate = View.inflate(this, R.layout.item_tab, null);
            ImageView ivTab = (ImageView) inflate.findViewById(R.id.ivTab);
            ivTab.setImageResource(tabIcons.get(i));
            TextView tvContent = (TextView) inflate.findViewById(R.id.tvContent);
            tvContent.setText(tabTitles.get(i));
            // The tag is the tab index as a string. Only the fragment's class is passed, so the
            // tab host creates its own instance, and the objects in fragments are used just for
            // getClass.
            mTabhost.addTab(mTabhost.newTabSpec(String.valueOf(i)).setIndicator(inflate), fragments.get(i).getClass(), null);
        }
    }

    //设置选中页卡
    public void setTab(int currentPage) {
        // currentPage is a tab index from 0 to 4, in the order the tabs were added in initTab.
        mTabhost.setCurrentTab(currentPage);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 marks an intent without the extra, which leaves the current tab as it is.
        int currentPage = intent.getIntExtra("currentPage", -1);
        if (currentPage != -1) {
            setTab(currentPage);
        }
    }

    /**
     * Time of the last back press that showed the hint; starting at 0 makes the first press always
     * show the hint.
     */
    private long firstTime = 0;

    //双击退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        long secondTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, a press at t shows the hint and stores t, and a second press before t
            // plus 2000 ms finishes. Returning true consumes the key, so back alone never closes
            // the screen.
            if (secondTime - firstTime < 2000) {
                //退出app
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                firstTime = System.currentTimeMillis();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消检查新版本任务的执行
        AllenVersionChecker.getInstance().cancelAllMission(this);
    }
}
