/*
 * Shows a summary of the signed-in user's class, plus three tabbed member lists. onCreate binds
 * the views, then builds a ViewPager holding three ClassListFragment pages, typed "1", "2" and
 * "3". Only after that does it request data, because the reply handler writes into tabs that must
 * already exist. The request sends user_id and an AtoB-encoded copy of it to the getMyClass
 * service. On the main thread the reply fills the summary text views, a circular avatar and the
 * count shown in each tab title. Each fragment fetches its own list separately.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassActivity extends BaseAppCompatActivity {


    /**
     * View references filled by bindViews; they stay null until onCreate has called setContentView
     * and then bindViews.
     */
    private RelativeLayout rl_change_password_title_bar;
    private ImageView ib_change_password_back;
    private TextView tv_class_zhaosheng;
    private TextView tv_class_number;
    private TextView tv_class_total_intelligence;
    private TextView tv_class_cadres_intelligence;
    private TextView tv_class_other_intelligence;
    private TextView tv_class_degree;
    private ImageView iv_class_parent_icon;
    private TextView tv_class_parent_name;
    private TabLayout tl_class_class_children;
    private ViewPager vp_class_children;
    private ListView lv_class_children_list;

    /**
     * One title per tab, index-aligned with the fragment types "1", "2", "3" and with the reply
     * keys total_count, real_count and no_real_count.
     */
    private String[] mTitles = {"全部人员", "实名人员", "未实名人员"};

    /**
     * Holds the children array from the latest successful getMyClass reply.
     */
    JsonArray children;
    /**
     * Must run after setContentView, or every findViewById lookup returns null.
     */
    private void bindViews() {
        rl_change_password_title_bar = (RelativeLayout) findViewById(R.id.rl_change_password_title_bar);
        ib_change_password_back = (ImageView) findViewById(R.id.ib_change_password_back);
        tv_class_zhaosheng = (TextView) findViewById(R.id.tv_class_zhaosheng);
        tv_class_number = (TextView) findViewById(R.id.tv_class_number);
        tv_class_total_intelligence = (TextView) findViewById(R.id.tv_class_total_intelligence);
        tv_class_cadres_intelligence = (TextView) findViewById(R.id.tv_class_cadres_intelligence);
        tv_class_other_intelligence = (TextView) findViewById(R.id.tv_class_other_intelligence);
        tv_class_degree = (TextView) findViewById(R.id.tv_class_degree);
        iv_class_parent_icon = (ImageView) findViewById(R.id.iv_class_parent_icon);
        tv_class_parent_name = (TextView) findViewById(R.id.tv_class_parent_name);
        tl_class_class_children = (TabLayout) findViewById(R.id.tl_class_class_children);
        vp_class_children = (ViewPager) findViewById(R.id.vp_class_children);
        // With three pages and a limit of 3, every fragment stays alive, so switching tabs keeps
        // each list's loaded rows and page counter.
        vp_class_children.setOffscreenPageLimit(3);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class);

        // Views first, then tabs and pages, then the request, since onNext sets text on views and
        // tabs created by the first two calls.
        bindViews();
        setUpWithViewPager();

        getMyClass();
    }


    /**
     * Creates the three tabs, attaches the fragment adapter and then writes each tab's title by
     * index.
     */
    private void setUpWithViewPager() {

        // Only the number of titles matters here; each pass adds one empty tab.
        for (String s : mTitles) {
            tl_class_class_children.addTab(tl_class_class_children.newTab());
        }


        List<Fragment> list = new ArrayList<>();
        // The argument becomes the "type" field of that fragment's request, so page order must
        // follow mTitles.
        list.add(ClassListFragment.newInstance("1"));
        list.add(ClassListFragment.newInstance("2"));
        list.add(ClassListFragment.newInstance("3"));

        // autoRefresh is false, so the tabs are not rebuilt when the adapter's content later
        // changes.
        tl_class_class_children.setupWithViewPager(vp_class_children, false);

        /** ViewPager的Fragment适配器 */
        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(list, getSupportFragmentManager());

        vp_class_children.setAdapter(adapter);
        // Titles are written after setAdapter; getTabAt(i) returns null past the last tab, so this
        // relies on three tabs existing at this point.
        for (int i = 0; i < mTitles.length; i++) {
            tl_class_class_children.getTabAt(i).setText(mTitles[i]);
        }
    }

    /**
     * Serves fragments from a fixed list by position; the count is the list size, three here.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Raw List, which is why getItem casts.
         */
        List mFragments;

        public MyFragmentPagerAdapter(List<Fragment> fragments, FragmentManager fm) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            /** 返回对应位置的Fragment */
            return (Fragment) mFragments.get(position);
        }

        /** 返回Fragment个数 */
        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Resolves the user id, builds the form map and subscribes once; the results only touch views,
     * because observeOn moves callbacks to the main thread.
     */
    private void getMyClass() {
        HashMap hashMap = new HashMap();
        String user_id;

        // When no user is cached, rebuilds it from the JSON stored under "userData" and caches it
        // in Constants.user, so later reads skip parsing.
        if (Constants.user == null) {
            String spf = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(spf,User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // The password field carries AtoB.encode(user_id) instead of a typed password; both values
        // go in the same map.
        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("user_id", user_id);

        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .getMyClass(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Each key is read directly from the reply object, so every one of these
                        // keys must be present for the summary to fill.
                        String degree = jsonElement.getAsJsonObject().get("degree").getAsString();
                        String parent_name = jsonElement.getAsJsonObject().get("parent_name").getAsString();
                        String parent_head = jsonElement.getAsJsonObject().get("parent_head").getAsString();
                        String parent_mobile = jsonElement.getAsJsonObject().get("parent_mobile").getAsString();
                        int total_int = jsonElement.getAsJsonObject().get("total_int").getAsInt();
                        int number = jsonElement.getAsJsonObject().get("number").getAsInt();
                        int cadres_int = jsonElement.getAsJsonObject().get("cadres_int").getAsInt();
                        int other_int = jsonElement.getAsJsonObject().get("other_int").getAsInt();
                        children = jsonElement.getAsJsonObject().get("children").getAsJsonArray();

                        tv_class_degree.setText(degree);
                        tv_class_number.setText(String.valueOf(number));
                        tv_class_total_intelligence.setText(String.valueOf(total_int));
                        tv_class_cadres_intelligence.setText(String.valueOf(cadres_int));
                        tv_class_other_intelligence.setText(String.valueOf(other_int));
                        // For example, parent_name "A" and parent_mobile "123" give "A(123)".
                        tv_class_parent_name.setText(parent_name + "(" + parent_mobile + ")");
                        // Crops the loaded avatar to a circle before it is placed in
                        // iv_class_parent_icon.
                        RequestOptions options = RequestOptions.circleCropTransform();
                        Glide.with(getBaseContext()).load(parent_head)
                                .apply(options)
                                .into(iv_class_parent_icon);

                        // Maps each tab index to its count key. For example, total_count 12 turns
                        // tab 0 into "全部人员(12)", while indexes 1 and 2 use real_count and
                        // no_real_count.
                        for (int i = 0; i < mTitles.length; i++) {
                            switch (i) {
                                case 0:
                                    int total_count = jsonElement.getAsJsonObject().get("total_count").getAsInt();
                                    tl_class_class_children.getTabAt(i).setText(mTitles[i] + String.format("(%d)", total_count));
                                    break;
                                case 1:
                                    int real_count = jsonElement.getAsJsonObject().get("real_count").getAsInt();
                                    tl_class_class_children.getTabAt(i).setText(mTitles[i] + String.format("(%d)", real_count));
                                    break;
                                case 2:
                                    int no_real_count = jsonElement.getAsJsonObject().get("no_real_count").getAsInt();
                                    tl_class_class_children.getTabAt(i).setText(mTitles[i] + String.format("(%d)", no_real_count));
                                    break;
                            }
                        }
                    }

                    // Runs the base observer handling first, then shows the network error text.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    /**
     * Handles the back image, which closes the activity, and the zhaosheng text, which opens
     * ZhaoShengActivity; two separate switches on the same id.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_change_password_back:
                onBackPressed();
                finish();
                break;
        }
        switch (view.getId()) {
            case R.id.tv_class_zhaosheng:
                startActivity(new Intent(this, ZhaoShengActivity.class));
                break;
        }
    }
}
