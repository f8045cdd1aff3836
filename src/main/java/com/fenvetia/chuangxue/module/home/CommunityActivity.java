/*
 * Shows a paged, sortable list of communities near the user. A toggle switches to the member list
 * of the user's own community. Both lists are kept in one shared JsonArray that a BaseAdapter
 * renders. Sort taps, search submissions, pull-to-refresh, load-more and returning screens all
 * lead to getCommunityList or getPeopleList, most of them through smartLoad, which chooses from
 * the is_click mode flag and the status sort code. Both requests run on an IO scheduler and
 * deliver on the main thread. Page 1 replaces the shared rows and later pages are appended, with
 * the pages counter stepped back when a later page is empty or a load-more fails. Each
 * community-list response also says whether the user belongs to a community, which fills the
 * header panel and the community_id that member requests send.
 */
package com.fenvetia.chuangxue.module.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class CommunityActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_college_title_bar;
    private ImageView ib_community_back;
    private EditText et_community_search;
    private LinearLayout ll_community_number_sort, ll_community_intelligence_sort, ll_community_distance_sort;
    private TextView tv_community_my_community;
    private RelativeLayout rl_community_my_community;
    private View v_community_divider_view;
    private ListView lv_community_list;
    private ImageView iv_my_community_image;
    private TextView tv_my_community_name;
    private TextView tv_my_community_exit;
    private TextView tv_my_community_time, tv_community_create;
    /**
     * Read once in onCreate and sent with every request, together with AtoB.encode of itself under
     * the "password" key.
     */
    private String user_id;
    private SmartRefreshLayout srl;
    /**
     * Rows for whichever list is shown: community objects while is_click is false, member objects
     * while it is true. The field is reassigned in myCommunity and on page 1 of a member response,
     * so the adapter reads the field on every call instead of keeping its own reference.
     */
    JsonArray model = new JsonArray();
    CommunityAdapter communityAdapter;
    /**
     * Mode flag: false lists communities, true lists members of the user's community. Only
     * myCommunity flips it, and most other code branches on it.
     */
    boolean is_click = false;
    /**
     * Recorded by setView when a response has is_community equal to 1. getPeopleList sends it, and
     * the header panel passes it to the detail screen.
     */
    int community_id;
    private Dialog dialog;
    /**
     * Direction toggles for the three sort buttons. distance starts true to match the initial
     * "distance asc" load, so the first distance tap flips it to descending. Each sort method
     * clears the other two flags, so at most one of them is true after any tap.
     */
    boolean distance = true;
    boolean intelligence = false;
    boolean number = false;
    /**
     * Sort code that smartLoad turns back into a request. 1 and 2 are distance ascending and
     * descending, 3 and 4 are int, and 5 and 6 are number. The start value 1 matches the initial
     * load.
     */
    private int status = 1;
    /**
     * 1-based page number shared by both list modes. At 1 a response replaces the rows; above 1 it
     * is appended. It is raised before a load-more request and lowered again if that page comes
     * back empty or the request fails, so it keeps pointing at the last page that loaded.
     */
    private int pages = 1;
    /**
     * Last submitted search text, set only when the editor action fires, not on every keystroke.
     * getCommunityList sends it as the "title" filter only when it is non-empty.
     */
    private String searchText = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        bindViews();
        // With no cached user in Constants, the user is rebuilt with Gson from the JSON that
        // getSpf returns for "userData". It is stored back into Constants.user, so later reads
        // there find it.
        if (Constants.user == null) {
            String json = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(json, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // One wait dialog, created once and reused. getCommunityList shows it, and both of its
        // callbacks dismiss it if it is still showing.
        dialog = waitDialog(CommunityActivity.this);
        communityAdapter = new CommunityAdapter();
        lv_community_list.setAdapter(communityAdapter);
        ClassicsHeader header = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);
        ClassicsFooter footer = new ClassicsFooter(getBaseContext());
        footer.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(footer);
        // Pull-to-refresh restarts at page 1 in the current mode and sort order.
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                pages = 1;
                smartLoad();
            }
        });
        // Load-more raises the page number before the request, and the response handlers roll it
        // back. Example: at pages 2 a pull-up requests 3; if page 3 comes back empty, pages
        // returns to 2, so the next pull-up asks for 3 again.
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pages = pages + 1;
                smartLoad();
            }
        });
        // The first load uses distance ascending, the same order that status 1 and distance true
        // stand for, so later reloads repeat what is on screen.
        getCommunityList("sorting","distance asc");
    }

    private void bindViews() {
        rl_college_title_bar = (RelativeLayout) findViewById(R.id.rl_college_title_bar);
        ib_community_back = (ImageView) findViewById(R.id.ib_community_back);
        et_community_search = (EditText) findViewById(R.id.et_community_search);
        // Submitting the search field stores its text, restarts at page 1 and reloads the current
        // mode; returning true consumes the action. In member mode getPeopleList reads the field
        // directly as "name", so searchText only filters the community list.
        et_community_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchText = v.getText().toString();
                pages = 1;
                if (is_click) {
                    getPeopleList();
                } else {
                    smartLoad();
                }
                return true;
            }
        });
        ll_community_number_sort = (LinearLayout) findViewById(R.id.ll_community_number_sort);
        ll_community_intelligence_sort = (LinearLayout) findViewById(R.id.ll_community_intelligence_sort);
        ll_community_distance_sort = (LinearLayout) findViewById(R.id.ll_community_distance_sort);
        tv_community_my_community = (TextView) findViewById(R.id.tv_community_my_community);
        rl_community_my_community = (RelativeLayout) findViewById(R.id.rl_community_my_community);
        v_community_divider_view = (View) findViewById(R.id.v_community_divider_view);
        lv_community_list = (ListView) findViewById(R.id.lv_community_list);
        iv_my_community_image = (ImageView) findViewById(R.id.iv_my_community_image);
        tv_my_community_name = (TextView) findViewById(R.id.tv_my_community_name);
        // The exit label is bound to the id tv_nearby_item_invite, and onClick matches that same
        // id to call exitCommunity.
        tv_my_community_exit = (TextView) findViewById(R.id.tv_nearby_item_invite);
        tv_my_community_time = (TextView) findViewById(R.id.tv_my_community_time);
        tv_community_create = (TextView) findViewById(R.id.tv_community_create);
        srl = (SmartRefreshLayout) findViewById(R.id.srl);
    }

    /**
     * 获取社团列表
     */
    private void getCommunityList(String key, String value) {
        // The three sort buttons stop responding until this request succeeds or fails, so a tap
        // can't start another request on the shared page counter while this one is pending.
        ll_community_number_sort.setClickable(false);
        ll_community_intelligence_sort.setClickable(false);
        ll_community_distance_sort.setClickable(false);
        // Request body: credentials, the current page, the optional title and city filters, and
        // the caller's key/value pair. Every caller passes "sorting" with an order string such as
        // "distance asc".
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", user_id);
        map.put("password", AtoB.encode(user_id));
        map.put("pages", pages);
        if (!searchText.equals("")) {
            map.put("title", searchText);
        }
        // The city filter is left out when the location is null, empty, or the "未定位" placeholder.
        if (Constants.LOCATION != null && !Constants.LOCATION.equals("未定位") && !Constants.LOCATION.equals("")) {
            map.put("city", Constants.LOCATION);
        }
        map.put(key, value);
        // Shown for every community request, including refresh and load-more, which also have
        // their own header and footer animations.
        dialog.show();

        new RetrofitUtils().getService().getCommunityList(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Ends whichever refresh or load-more animation started this request. A
                        // request started by a sort tap or a search finds neither state and skips
                        // both calls.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        // The response must be an object carrying is_community and model, which
                        // setView reads without checking.
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        setView(jsonObject);
                        ll_community_number_sort.setClickable(true);
                        ll_community_intelligence_sort.setClickable(true);
                        ll_community_distance_sort.setClickable(true);
                        // Puts back the community search hint, which the member list replaces with
                        // its own.
                        et_community_search.setHint("请输入社团名称");
                        // myCommunity disables this toggle before switching back to the community
                        // list, so it is re-enabled here once that list arrives.
                        tv_community_my_community.setClickable(true);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        // Only a failed load-more rolls the page back. A failed refresh, sort or
                        // search leaves pages at 1.
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                            pages = pages - 1;
                        }
                        ll_community_number_sort.setClickable(true);
                        ll_community_intelligence_sort.setClickable(true);
                        ll_community_distance_sort.setClickable(true);
                        tv_community_my_community.setClickable(true);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Updates the own-community header from the response, then merges the response's "model" page
     * into the shared rows. Example: page 1 with 10 items clears the rows and shows 10; page 2
     * with 10 more makes 20; an empty page 3 rolls pages back to 2 and leaves the 20 rows as they
     * are.
     */
    private void setView(JsonObject jsonObject) {
        // is_community equal to 1 means the user belongs to a community. Only then are the header
        // panel, the divider and the member-list toggle shown, and community_id recorded.
        if (jsonObject.get("is_community").getAsInt() == 1) {
            community_id = jsonObject.get("community_id").getAsInt();
            rl_community_my_community.setVisibility(View.VISIBLE);
            v_community_divider_view.setVisibility(View.VISIBLE);
            tv_community_my_community.setVisibility(View.VISIBLE);
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(getBaseContext()).load(jsonObject.get("head_image").getAsString()).apply(requestOptions).into(iv_my_community_image);
            tv_my_community_time.setText(jsonObject.get("time").getAsString());
            tv_my_community_name.setText(jsonObject.get("title").getAsString());
            // The listener is attached again on each response. It reads the community_id field
            // when clicked, so it always opens the most recently reported community.
            rl_community_my_community.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CommunityActivity.this, CommunityDetailActivity.class);
                    intent.putExtra("community_id", community_id);
                    startActivityForResult(intent, CommunityDetailActivity.REQUEST_CODE);
                }
            });
        } else {
            rl_community_my_community.setVisibility(View.GONE);
            v_community_divider_view.setVisibility(View.GONE);
            tv_community_my_community.setVisibility(View.GONE);
        }
        // This page of communities must be present even when it is empty.
        JsonArray pageModel = jsonObject.get("model").getAsJsonArray();
        // On page 1 the shared rows are cleared in place before the new page is added. Removal
        // runs from the last index down, so each removal leaves the indices still to be removed
        // unshifted.
        if (pages == 1) {
            int size = model.size();
            if (size > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    model.remove(i);
                }
            }
        }

        // An empty first page shows a toast and refreshes the adapter, so the cleared list is
        // drawn empty instead of keeping stale rows.
        if (pageModel.size() == 0 && pages == 1) {
            toast("没有内容");
            pages = 1;
            communityAdapter.notifyDataSetChanged();
        } else if (pageModel.size() == 0 && pages > 1) {
            pages = pages - 1;
        } else {
            for (JsonElement element : pageModel) {
                model.add(element);
            }
            if (communityAdapter != null) {
                communityAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dispatches clicks by view id. The three sort buttons are ignored in member mode, and each
     * restarts at page 1 before its sort method changes the direction.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_community_back:
                onBackPressed();
                break;
            case R.id.tv_nearby_item_invite:
                exitCommunity();
                break;
            case R.id.ll_community_number_sort:
                if (!is_click) {
                    pages = 1;
                    numberSort();
                }
                break;
            case R.id.ll_community_intelligence_sort:
                if (!is_click) {
                    pages = 1;
                    intSort();
                }
                break;
            case R.id.ll_community_distance_sort:
                if (!is_click) {
                    pages = 1;
                    distanceSort();
                }
                break;
            case R.id.tv_community_create:
                createCommunity();
                break;
            case R.id.tv_community_my_community:
                myCommunity();
                break;
        }
    }

    /**
     * 创建社团
     */
    private void createCommunity() {
        // Started for a result; onActivityResult reloads the list when this screen returns its
        // RESULT_CODE.
        Intent intent = new Intent(this, CreateCommunityActivity.class);
        startActivityForResult(intent, CreateCommunityActivity.REQUEST_CODE);
    }

    /**
     * 退出社团
     */
    private void exitCommunity() {
        // The exit label is disabled while the request runs, and onError enables it again. A
        // response with error equal to 1 shows the server's message; any other error value closes
        // this activity.
        tv_my_community_exit.setClickable(false);
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", user_id);
        map.put("password", AtoB.encode(user_id));
        new RetrofitUtils().getService().doCommunityOut(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        if (jsonObject.get("error").getAsInt() == 1) {
                            toast(jsonObject.get("message").getAsString());
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        tv_my_community_exit.setClickable(true);
                    }
                });
    }

    /**
     * 距离排序
     */
    private void distanceSort() {
        // Each tap flips the distance direction and clears the other two toggles, so the next tap
        // on either of those starts ascending. Example: distance starts true, the first tap makes
        // it false and sends status 2, descending; a second tap sends status 1, ascending.
        number = false;
        intelligence = false;
        distance = !distance;
        if (distance) {
            status = 1;
            getCommunityList("sorting", "distance asc");
        } else {
            status = 2;
            getCommunityList("sorting", "distance desc");
        }
    }

    /**
     * 智力值排序
     */
    private void intSort() {
        // intelligence starts false, so the first tap gives status 3, ascending, and a second tap
        // gives status 4, descending.
        number = false;
        intelligence = !intelligence;
        distance = false;
        if (intelligence) {
            status = 3;
            getCommunityList("sorting", " int asc");
        } else {
            status = 4;
            getCommunityList("sorting", "int desc");
        }
    }

    /**
     * 人数排序
     */
    private void numberSort() {
        // Same pattern for member count: status 5, ascending, on the first tap and status 6 on the
        // next.
        number = !number;
        intelligence = false;
        distance = false;
        if (number) {
            status = 5;
            getCommunityList("sorting", "number asc");
        } else {
            status = 6;
            getCommunityList("sorting", "number desc");
        }
    }

    /**
     * Shared reload used by refresh, load-more, search and returning screens. In member mode it
     * fetches members; otherwise status picks the request for the last chosen sort. A status
     * outside 1 to 6 sends nothing.
     */
    private void smartLoad() {
        if (is_click) {
            getPeopleList();
        } else {
            switch (status) {
                case 1:
                    getCommunityList("sorting", "distance asc");
                    break;
                case 2:
                    getCommunityList("sorting", "distance desc");
                    break;
                case 3:
                    getCommunityList("sorting", " int asc");
                    break;
                case 4:
                    getCommunityList("sorting", " int desc");
                    break;
                case 5:
                    getCommunityList("sorting", " number asc");
                    break;
                case 6:
                    getCommunityList("sorting", " number desc");
                    break;
            }
        }
    }

    /**
     * 我的社团列表
     */
    private void myCommunity() {
        // Switches between the community list and the member list. The toggle stays disabled until
        // the new list answers. The rows are replaced with an empty array and the adapter notified
        // at once, so getView never draws a row that has the other mode's fields.
        tv_community_my_community.setClickable(false);
        is_click = !is_click;
        pages = 1;
        model = new JsonArray();
        communityAdapter.notifyDataSetChanged();
        if (is_click) {
            // Member mode disables the sort buttons. Going back re-enables them and loads distance
            // ascending without resetting status or the direction flags, so a later refresh
            // repeats the last chosen sort.
            ll_community_number_sort.setClickable(false);
            ll_community_intelligence_sort.setClickable(false);
            ll_community_distance_sort.setClickable(false);
            getPeopleList();
        } else {
            ll_community_number_sort.setClickable(true);
            ll_community_intelligence_sort.setClickable(true);
            ll_community_distance_sort.setClickable(true);
            getCommunityList("sorting", "distance asc");
        }
    }

    /**
     * 获取人员列表
     */
    private void getPeopleList() {
        // Member request: the community_id from the last setView, the search field text as "name",
        // and the current page. No wait dialog is shown for it.
        HashMap<String, Object> map = new HashMap<>();
        map.put("community_id", community_id);
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("name", et_community_search.getText().toString());
        map.put("pages", pages);
        new RetrofitUtils().getService().getCommunityPeople(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        // The response is a bare array of member objects. Page 1 takes it as the
                        // whole row set, an empty later page rolls pages back, and any other page
                        // is appended.
                        JsonArray people = jsonElement.getAsJsonArray();
                        if (pages == 1) {
                            model = people;
                        } else if (people.size() == 0) {
                            pages = pages - 1;
                        } else {
                            model.addAll(people);
                        }
                        communityAdapter.notifyDataSetChanged();
                        // Switches to the member search hint and re-enables the mode toggle that
                        // myCommunity disabled.
                        et_community_search.setHint("请输入成员名称");
                        tv_community_my_community.setClickable(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Same rollback rule as the community list: only a failed load-more lowers
                        // the page number.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                            pages = pages - 1;
                        }
                        toast(getString(R.string.network_error));
                        tv_community_my_community.setClickable(true);
                    }
                });
    }

    /**
     * Reads the activity's model and is_click on every call, so a new array or a mode switch shows
     * up after notifyDataSetChanged.
     */
    private class CommunityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return model.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; row data is always read straight from model.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every row object must have the fields that the current mode reads below, or the
            // matching get call returns null.
            JsonObject jsonObject = model.get(position).getAsJsonObject();
            ViewHolder holder;
            // Child views are looked up once per inflated row and kept in its tag; recycled rows
            // take the holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(CommunityActivity.this, R.layout.community_list_item_layout, null);
                holder.iv_community_list_item_image = (ImageView) convertView.findViewById(R.id.iv_community_list_item_image);
                holder.iv_community_create = (ImageView) convertView.findViewById(R.id.iv_community_create);
                holder.iv_community_join = (ImageView) convertView.findViewById(R.id.iv_community_join);
                holder.ll_community_list_item_title = (LinearLayout) convertView.findViewById(R.id.ll_community_list_item_title);
                holder.tv_community_number = (TextView) convertView.findViewById(R.id.tv_community_number);
                holder.tv_community_intelligence = (TextView) convertView.findViewById(R.id.tv_community_intelligence);
                holder.tv_community_list_name = (TextView) convertView.findViewById(R.id.tv_community_list_name);
                holder.iv_community_sex = (ImageView) convertView.findViewById(R.id.iv_community_sex);
                holder.tv_community_is_creator = (TextView) convertView.findViewById(R.id.tv_community_is_creator);
                holder.tv_community_km = (TextView) convertView.findViewById(R.id.tv_community_km);
                holder.ll_community_list_item_juli = (LinearLayout) convertView.findViewById(R.id.ll_community_list_item_juli);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Community row: image, title, int, number and distance come from the row object.
            // status 1 shows the create icon, 2 the join icon, and any other value hides both.
            // INVISIBLE keeps their layout space.
            if (!is_click) {
                RequestOptions requestOptions = RequestOptions.circleCropTransform();
                Glide.with(getBaseContext()).load(jsonObject.get("head_image").getAsString()).apply(requestOptions).into(holder.iv_community_list_item_image);
                holder.tv_community_list_name.setText(jsonObject.get("title").getAsString());
                holder.iv_community_sex.setVisibility(View.GONE);
                holder.tv_community_is_creator.setVisibility(View.GONE);
                holder.ll_community_list_item_juli.setVisibility(View.VISIBLE);
                holder.tv_community_intelligence.setText("智力值:" + jsonObject.get("int").getAsInt());
                holder.tv_community_number.setText("人数:" + jsonObject.get("number").getAsString());
                holder.tv_community_km.setText(jsonObject.get("distance").getAsString() + "km");
                if (jsonObject.get("status").getAsInt() == 1) {
                    holder.iv_community_create.setVisibility(View.VISIBLE);
                    holder.iv_community_join.setVisibility(View.INVISIBLE);
                } else if (jsonObject.get("status").getAsInt() == 2) {
                    holder.iv_community_join.setVisibility(View.VISIBLE);
                    holder.iv_community_create.setVisibility(View.INVISIBLE);
                } else {
                    holder.iv_community_join.setVisibility(View.INVISIBLE);
                    holder.iv_community_create.setVisibility(View.INVISIBLE);
                }
                // Captured per row, so a recycled view's new listener opens the community of the
                // row it now shows.
                final int communityId = jsonObject.get("community_id").getAsInt();
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CommunityActivity.this, CommunityDetailActivity.class);
                        intent.putExtra("community_id", communityId);
                        startActivityForResult(intent, CommunityDetailActivity.REQUEST_CODE);
                    }
                });
            } else if (is_click) {
                // Member row: resets the views a recycled community row may have changed, then
                // applies this member's values. The sex icon defaults to the nan2x image and
                // becomes nv2x when sex is 2. The distance block is hidden.
                holder.iv_community_sex.setVisibility(View.VISIBLE);
                holder.iv_community_sex.setImageResource(R.mipmap.nan2x);
                holder.tv_community_is_creator.setVisibility(View.GONE);
                holder.iv_community_create.setVisibility(View.INVISIBLE);
                holder.iv_community_join.setVisibility(View.INVISIBLE);
                holder.ll_community_list_item_juli.setVisibility(View.GONE);
                RequestOptions requestOptions = RequestOptions.circleCropTransform();
                Glide.with(getBaseContext()).load(jsonObject.get("head").getAsString()).apply(requestOptions).into(holder.iv_community_list_item_image);
                holder.tv_community_list_name.setText(jsonObject.get("name").getAsString());
                if (jsonObject.get("sex").getAsInt() == 2) {
                    holder.iv_community_sex.setImageResource(R.mipmap.nv2x);
                } else if (jsonObject.get("sex").getAsInt() == 3) {
                    holder.iv_community_sex.setVisibility(View.VISIBLE);
                }
                // The creator label was hidden above, and is shown only for rows whose is_leader
                // equals 1.
                if (jsonObject.get("is_leader").getAsInt() == 1) {
                    holder.tv_community_is_creator.setVisibility(View.VISIBLE);
                }
                // The level is shown in the slot that holds the member count in community rows.
                holder.tv_community_number.setText("用户等级Lv:" + jsonObject.get("level").getAsInt());
                holder.tv_community_intelligence.setText("智力值:" + jsonObject.get("int").getAsInt());
                // Drawing any member row relabels the mode toggle to "社团列表".
                tv_community_my_community.setText("社团列表");
            }
            return convertView;
        }
    }

    /**
     * Child views of one inflated row, kept in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView iv_community_list_item_image;
        ImageView iv_community_create;
        ImageView iv_community_join;
        LinearLayout ll_community_list_item_title;
        TextView tv_community_number;
        TextView tv_community_intelligence;
        TextView tv_community_list_name;
        ImageView iv_community_sex;
        TextView tv_community_is_creator;
        TextView tv_community_km;
        LinearLayout ll_community_list_item_juli;
    }

    /**
     * When the creation or detail screen returns its RESULT_CODE, the list reloads through
     * smartLoad with the current mode, sort and page number unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CreateCommunityActivity.REQUEST_CODE && resultCode == CreateCommunityActivity.RESULT_CODE) {
            smartLoad();
        }
        if (requestCode == CommunityDetailActivity.REQUEST_CODE && resultCode == CommunityDetailActivity.RESULT_CODE) {
            smartLoad();
        }
    }

}
