/*
 * Shows the user's course statistics above three tabbed course lists. onCreate restores the shared
 * user if needed, builds the tabs with setTab, then calls setView, which requests the course
 * summary and fills the credits, int and read-time text views. setTab fills three parallel lists
 * in the same order: tab titles, CourseFragment instances and type values 1, 2, 3. CourseAdapter
 * indexes all three by page position, so the lists must keep the same length and order. Each
 * fragment receives its type through the CourseFragment.POSITION argument when the pager requests
 * it through getItem.
 */
package com.fenvetia.chuangxue.module.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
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

public class CourseActivity extends BaseAppCompatActivity {
    private ArrayList<Fragment> fragmentList;
    private ArrayList<String> tabList;
    private RelativeLayout rl_read_list_title_bar;
    private ImageView ib_course_back;
    private TabLayout tl_course_tab;
    private ViewPager vp_course_list;
    private String user_id;
    private TextView tv_course_current_int;
    private TextView tv_course_current_credits;
    private TextView tv_course_current_number;
    /**
     * Type value for each page, indexed like fragmentList; the inner CourseAdapter.getItem reads
     * it from the outer activity.
     */
    private ArrayList<Integer> typeList;

    private void bindViews() {
        rl_read_list_title_bar = (RelativeLayout) findViewById(R.id.rl_read_list_title_bar);
        ib_course_back = (ImageView) findViewById(R.id.ib_course_back);
        tl_course_tab = (TabLayout) findViewById(R.id.tl_course_tab);
        vp_course_list = (ViewPager) findViewById(R.id.vp_course_list);
        tv_course_current_int = (TextView) findViewById(R.id.tv_course_current_int);
        tv_course_current_credits = (TextView) findViewById(R.id.tv_course_current_credits);
        tv_course_current_number = (TextView) findViewById(R.id.tv_course_current_number);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);
        bindViews();
        // When the shared user is null it is parsed from the stored userData JSON and cached in
        // Constants.user.
        if(Constants.user == null) {
            String userDataJson = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userDataJson, User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }

        // Tab setup and the summary request do not depend on each other, so the pages can appear
        // before the numbers arrive.
        setTab();
        setView();
    }

    private void setView() {
        HashMap<String, Object> hashMap = new HashMap();
        hashMap.put("user_id", user_id);
        // The password field is derived from user_id through AtoB.encode.
        hashMap.put("password", AtoB.encode(user_id));
        new RetrofitUtils().getService().getCourseType(hashMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement element) {
                        tv_course_current_credits.setText(element.getAsJsonObject().get("credits").getAsString());
                        // The int value is shown joined to int_bonus by a plus sign; for example,
                        // 120 and 15 display as 120+15.
                        tv_course_current_int.setText(element.getAsJsonObject().get("int").getAsString() + "+" + element.getAsJsonObject().get("int_bonus").getAsString());
                        tv_course_current_number.setText(String.valueOf(element.getAsJsonObject().get("read_time").getAsInt()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure only a toast appears, and the three text views keep their
                        // layout text.
                        toast(getString(R.string.network_error));
                    }
                });
    }

    private void setTab() {
        fragmentList = new ArrayList<>();
        tabList = new ArrayList<>();
        typeList = new ArrayList<>();

        tabList.add("课程表");
        tabList.add("我的课程");
        tabList.add("历史课程");

        fragmentList.add(new CourseFragment());
        fragmentList.add(new CourseFragment());
        fragmentList.add(new CourseFragment());

        typeList.add(1);
        typeList.add(2);
        typeList.add(3);

        CourseAdapter adapter = new CourseAdapter(getSupportFragmentManager(), tabList, fragmentList);

        vp_course_list.setAdapter(adapter);
        // A limit of 3 keeps up to three pages on each side of the selected one alive, which
        // covers all three tabs from any position.
        vp_course_list.setOffscreenPageLimit(3);
        // setupWithViewPager builds the tabs from getPageTitle, so the tab text comes from
        // tabList.
        tl_course_tab.setupWithViewPager(vp_course_list);

        adapter.notifyDataSetChanged();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_course_back:
                onBackPressed();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Pager adapter over the activity's pre-built fragments. It shows a fragment when it is
     * instantiated and hides it in destroyItem instead of removing it, so each CourseFragment
     * instance is kept across page changes.
     */
    public class CourseAdapter extends FragmentStatePagerAdapter {
        FragmentManager fm;
        ArrayList<String> tabList;
        ArrayList<Fragment> fragmentList;

        public CourseAdapter(FragmentManager fm, ArrayList<String> tabList, ArrayList<Fragment> fragmentList) {
            super(fm);
            this.fm = fm;
            this.tabList = tabList;
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance for this position rather than a new one, with a fresh
            // argument bundle holding typeList's value; for example, position 0 gets type 1.
            Fragment fragment = fragmentList.get(position);
            Bundle bundle = new Bundle();
            bundle.putInt(CourseFragment.POSITION, typeList.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabList.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Show the fragment in case an earlier destroyItem hid it.
            fm.beginTransaction().show(fragment).commit();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Hides the pre-built fragment for this position instead of calling super, so
            // FragmentStatePagerAdapter neither removes it nor saves its state.
            Fragment fragment = fragmentList.get(position);
            fm.beginTransaction().hide(fragment).commit();
        }
    }
}
