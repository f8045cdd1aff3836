/*
 * Shows news in tabs: a fixed first tab plus one tab for each category the server returns.
 * onCreate resolves the user id, then setTabs fetches the categories and fills three parallel
 * lists (category ids, titles, fragments). initPager then attaches the adapter and selects the tab
 * whose id matches the SELECTID extra, if there is one. MyViewPagerAdapter serves pages by index
 * from those lists.
 */
package com.fenvetia.chuangxue.module.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class NewsActivity extends BaseAppCompatActivity {
    /**
     * Intent extra key carrying the category id whose tab should open first.
     */
    public static final String SELECTID = "selectId";
    /*views*/
    private RelativeLayout rl_read_list_title_bar;
    private ImageView ib_news_back;

    private TabLayout tl_news_table;
    private ViewPager vp_news_viewpager;

    /*data*/
    private String user_id;

    /**
     * Parallel lists: index i of each describes page i, and index 0 holds the "全部" (all) entry
     * with id 0.
     */
    List<String> titleList;
    List<Integer> idList;
    List<Fragment> fragmentList;

    /**
     * Tab index to open first; stays -1 when no category id matches the SELECTID extra.
     */
    private int selectTab = -1;

    private void bindViews() {
        rl_read_list_title_bar = (RelativeLayout) findViewById(R.id.rl_read_list_title_bar);
        ib_news_back = (ImageView) findViewById(R.id.ib_news_back);
        tl_news_table = (TabLayout) findViewById(R.id.tl_news_table);
        vp_news_viewpager = (ViewPager) findViewById(R.id.vp_news_viewpager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        bindViews();

        // Falls back to the stored "userData" JSON when no user is cached, and caches the result
        // in Constants.user.
        if (Constants.user == null) {
            String userEncode = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userEncode, User.class);
            user_id = Constants.user.getUser_id();
        } else user_id = Constants.user.getUser_id();

        setTabs();
    }



    private void setTabs() {

        // Read before the request and kept final so the reply callback can compare each category
        // id against it; it is -1 when the extra is missing.
        final int selectId = getIntent().getIntExtra(SELECTID, -1);

        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getNewsCategory(map).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        idList = new ArrayList<>();
                        titleList = new ArrayList<>();
                        fragmentList = new ArrayList<>();
                        // The leading tab is added by hand with id 0, which shifts every server
                        // category one index to the right.
                        idList.add(0);
                        titleList.add("全部");
                        tl_news_table.addTab(tl_news_table.newTab().setText("全部"));
                        fragmentList.add(new NewsFragment());
                        JsonArray array = jsonElement.getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            int id = array.get(i).getAsJsonObject().get("id").getAsInt();
                            // The tab index is i+1 because of that leading tab, e.g. selectId 7
                            // found at array index 2 selects tab 3. If no id matches, selectTab
                            // stays -1 and the first tab is shown.
                            if(selectId == id){
                                selectTab = i+1;
                            }
                            String title = array.get(i).getAsJsonObject().get("title").getAsString();
                            idList.add(id);
                            titleList.add(title);
                            tl_news_table.addTab(tl_news_table.newTab().setText(title));
                            fragmentList.add(new NewsFragment());
                        }
                        // Called only after all lists are filled, since the adapter reads them
                        // directly.
                        initPager();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    private void initPager() {
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        vp_news_viewpager.setAdapter(adapter);
        vp_news_viewpager.setOffscreenPageLimit(3);
        // setupWithViewPager rebuilds the TabLayout's tabs from getPageTitle.
        tl_news_table.setupWithViewPager(vp_news_viewpager);
        // Selection is applied only after the tabs exist; getTabAt returns null for an index past
        // the last tab, and that case is checked before selecting.
        if(selectTab != -1) {
            if(tl_news_table.getTabAt(selectTab) != null) {
                tl_news_table.getTabAt(selectTab).select();
            }
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_news_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Reads the activity's lists directly; getCount uses titleList, so idList and fragmentList
     * need at least as many entries.
     */
    private class MyViewPagerAdapter extends FragmentStatePagerAdapter {

        FragmentManager fragmentManager;

        MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragmentList.get(position);
            Bundle args = new Bundle();
            // The value stored under NewsFragment.POSITION is the category id, not the page index:
            // 0 for the first tab, or e.g. 7 for a category with id 7.
            args.putInt(NewsFragment.POSITION, idList.get(position));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return titleList.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page returning into range may have been hidden by destroyItem, so it is shown
            // again here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentManager.beginTransaction().show(fragment).commit();
            return fragment;
        }

        // Pages are hidden instead of removed so their fragments are kept.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment fragment = fragmentList.get(position);
            fragmentManager.beginTransaction().hide(fragment).commit();
        }
    }
}
