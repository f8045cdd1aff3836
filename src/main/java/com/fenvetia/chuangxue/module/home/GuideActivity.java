/*
 * Shows tabbed guide pages whose tabs come from the server. onCreate restores the user, then
 * getTab fetches the tab array and builds one GuideFragment per entry from its index and id. The
 * fragments go into a FragmentPagerAdapter on the ViewPager, the TabLayout is linked to that
 * pager, and tab titles are applied last from each entry's title field.
 */
package com.fenvetia.chuangxue.module.home;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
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

public class GuideActivity extends BaseAppCompatActivity {

    private ImageView ib_guide_back;
    private RelativeLayout rl_read_list_title_bar;
    private TabLayout tl_guide_tab;
    private ViewPager vp_guide_list;
    private String user_id;
    /**
     * Replaced by the server response; each element must carry a title and an id field.
     */
    private JsonArray tabArray = new JsonArray();

    private void bindViews() {
        rl_read_list_title_bar = findViewById(R.id.rl_read_list_title_bar);
        ib_guide_back = findViewById(R.id.ib_guide_back);
        tl_guide_tab =findViewById(R.id.tl_guide_tab);
        vp_guide_list = findViewById(R.id.vp_guide_list);
        // Keeps up to three pages on each side of the current one alive, so swiping between nearby
        // tabs does not rebuild their fragments.
        vp_guide_list.setOffscreenPageLimit(3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        bindViews();
        // Falls back to the user JSON saved under the userData preference when Constants.user is
        // unset, because getTab sends user_id.
        if (Constants.user == null) {
            String json = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(json,User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        getTab();
    }

    private void getTab() {
        HashMap<String,Object> map = new HashMap<>();
        map.put("password",AtoB.encode(user_id));
        map.put("user_id",user_id);
        RetrofitUtils retrofit = new RetrofitUtils();
        retrofit.getService().getGuideTab(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement json) {
                tabArray = json.getAsJsonArray();
                List<Fragment> fragmentList = new ArrayList<>();
                for (int i = 0; i < tabArray.size(); i++) {
                    String  title = tabArray.get(i).getAsJsonObject().get("title").getAsString();
                    tl_guide_tab.addTab(tl_guide_tab.newTab());
                    // Each fragment receives its position and the entry's numeric id.
                    Fragment fragment = GuideFragment.newInstance(i,tabArray.get(i).getAsJsonObject().get("id").getAsInt());
                    fragmentList.add(fragment);
                }
                // Titles are set after setAdapter in the loop below. The linked TabLayout rebuilds
                // its tabs from the adapter, whose getPageTitle is not overridden, so text set
                // before that point would be lost.
                tl_guide_tab.setupWithViewPager(vp_guide_list,false);
                GuideAdapter guideAdapter = new GuideAdapter(fragmentList, getSupportFragmentManager());
                vp_guide_list.setAdapter(guideAdapter);

                for (int i = 0; i < tabArray.size(); i++) {
                    String  title = tabArray.get(i).getAsJsonObject().get("title").getAsString();
                    tl_guide_tab.getTabAt(i).setText(title);
                }

            }

            @Override
            public void onError(Throwable e) {
                // On failure only the base handler runs, and the pager stays without an adapter,
                // so no tabs appear.
                super.onError(e);
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_guide_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Serves the fragments built in getTab in order, so the page count equals the number of tabs
     * the server returned.
     */
    private class GuideAdapter extends FragmentPagerAdapter {
        List<Fragment> fragmentList;
        public GuideAdapter(List<Fragment> fragmentList, FragmentManager fm) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
