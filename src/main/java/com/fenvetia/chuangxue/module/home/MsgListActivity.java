/*
 * Shows the signed-in user's messages as swipeable tabs, one per message type returned by the
 * server. onCreate binds views and resolves the user id, taking it from Constants.user or, failing
 * that, from the stored "userData" JSON. setTab then fetches the types, and the reply fills three
 * parallel lists (types, tab titles, fragments) that MsgViewPagerAdapter reads by the same index.
 * Leaving through onBackPressed sets RESULTCODE as the activity result.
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

public class MsgListActivity  extends BaseAppCompatActivity{
    public static Integer REQUESTCODE=107;
    /**
     * Result code passed to setResult in onBackPressed, so a caller that started this screen for a
     * result can tell it was closed.
     */
    public static Integer RESULTCODE =108;


    private RelativeLayout rl_read_list_title_bar;
    private ImageView ib_msg_list_back;
    private TabLayout tl_msg_list_tab;
    private ViewPager vp_msg_list;
    /**
     * Parallel lists filled in server order: index i of typeList, fragmentList and tabList all
     * describe page i, and getItem relies on that.
     */
    ArrayList<Integer> typeList;
    ArrayList<Fragment> fragmentList;
    ArrayList<String> tabList;
    private String user_id;


    private void bindViews() {
        rl_read_list_title_bar = (RelativeLayout) findViewById(R.id.rl_read_list_title_bar);
        ib_msg_list_back = (ImageView) findViewById(R.id.ib_msg_list_back);
        tl_msg_list_tab = (TabLayout) findViewById(R.id.tl_msg_list_tab);
        vp_msg_list = (ViewPager) findViewById(R.id.vp_msg_list);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        bindViews();
        // When no user is cached, it is rebuilt from the JSON saved under "userData" and stored
        // back into Constants.user so later screens find it set.
        if (Constants.user == null) {
            String userEncode = getSpf("userData", "").toString();
            Gson gson=new Gson();
            Constants.user = gson.fromJson(userEncode, User.class);
            user_id = Constants.user.getUser_id();
        } else user_id = Constants.user.getUser_id();

        // Runs only after user_id is set, because the request carries it.
        setTab();
    }

    /**
     * Requests the message types for user_id, sent together with AtoB.encode of the same id. The
     * work runs on the io scheduler and the reply is handled on the main thread, where views may
     * be touched.
     */
    private void setTab(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", user_id);
        map.put("password", AtoB.encode(user_id));
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        final FragmentManager fm = this.getSupportFragmentManager();

        retrofitUtils.getService().getMsgType(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
                                         public void onNext(JsonElement jsonElement) {
                                                 // Each reply builds fresh lists and a fresh adapter,
                                                 // so a repeated call replaces the pages rather than
                                                 // appending to them.
                                                 typeList = new ArrayList<>();
                                                 fragmentList = new ArrayList<>();
                                                 tabList = new ArrayList<>();
                                                 // The adapter receives the same list objects that
                                                 // the loop below fills, so it sees those entries
                                                 // even though it is created first.
                                                 MsgViewPagerAdapter adapter=new MsgViewPagerAdapter( fm,tabList,fragmentList);
                                                 JsonArray array = jsonElement.getAsJsonArray();
                                                     for (int i = 0; i < array.size(); i++){
                                                         int type = array.get(i)
                                                                 .getAsJsonObject().get("type")
                                                                 .getAsInt();
                                                         String title = array.get(i)
                                                                 .getAsJsonObject().get("title")
                                                                 .getAsString();
                                                         int num = array.get(i)
                                                                 .getAsJsonObject().get("unread_count")
                                                                 .getAsInt();
                                                         typeList.add(type);
                                                         // The tab shows the unread count in brackets, e.g.
                                                         // title "System" with unread_count 3 gives
                                                         // "System(3)".
                                                         tabList.add(title+"("+num+")");

                                                         // Each fragment is handed the adapter, whose
                                                         // setPageTitle can change a tab label later.
                                                         MsgFragment msgFragment = new MsgFragment(adapter);
                                                         fragmentList.add(msgFragment);

                                                     }
                                                 vp_msg_list.setAdapter(adapter);
                                                 // Keeps up to three pages on each side of the
                                                 // current one alive instead of releasing them.
                                                 vp_msg_list.setOffscreenPageLimit(3);
                                                 // setupWithViewPager builds the tabs from
                                                 // getPageTitle, so it must follow setAdapter.
                                                 tl_msg_list_tab.setupWithViewPager(vp_msg_list);
                                                 adapter.notifyDataSetChanged();

                                     }
        @Override
            public void onError(Throwable e) {
                super.onError(e);
                // On failure only a toast is shown, and the pager gets no adapter.
                toast(getString(R.string.network_error));
            }
        });
    }

    /**
     * Dispatched by view id; only the back arrow is handled, and other ids do nothing.
     */
    public void onClick(View v){
        switch (v.getId()){
            case R.id.ib_msg_list_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so it reaches the
        // caller.
        setResult(RESULTCODE);
        super.onBackPressed();
        finish();
    }

    /**
     * Serves pages from the lists filled in setTab. getCount and getPageTitle index fragmentList
     * and tabList, while getItem reads the activity's typeList, so all three must stay the same
     * length.
     */
    public class MsgViewPagerAdapter  extends FragmentStatePagerAdapter {

        FragmentManager fragmentManager;
        ArrayList<Fragment> fragmentList;
        ArrayList<String> tabList;


        public MsgViewPagerAdapter(FragmentManager fragmentManager, ArrayList<String> tabList, ArrayList<Fragment> fragmentList) {
            super(fragmentManager);
            this.fragmentManager= fragmentManager;
            this.tabList=tabList;
            this.fragmentList=fragmentList;
            }

        /**
         * Ignores an out-of-range position. Otherwise it replaces that label and calls
         * notifyDataSetChanged, which makes the TabLayout linked by setupWithViewPager rebuild its
         * tabs.
         */
        public void setPageTitle(int position,String title){
            if(position<0||position>=fragmentList.size())
                return;
            tabList.set(position,title);
            notifyDataSetChanged();
        }


        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment for the page and passes its message type as the "type"
            // argument.
            Fragment fragment = fragmentList.get(position);
            Bundle arg=new Bundle();
            arg.putInt("type",typeList.get(position) );
            fragment.setArguments(arg);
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

        @Override
        @NonNull
        public Object instantiateItem(ViewGroup container, int position) {
            // A page coming back into range may still carry the hide applied in destroyItem, so it
            // is shown again here.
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
