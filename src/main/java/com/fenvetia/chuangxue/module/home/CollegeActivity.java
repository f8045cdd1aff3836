/*
 * Shows a paged, searchable list of colleges from the server with three sort headers (member
 * count, intelligence, distance) and pull-to-refresh. onCreate resolves user_id, attaches the
 * adapter and refresh listeners, then loads a first unsorted list through getCollegeList. Every
 * later load goes through sorting, which builds a request from the shared fields pages and
 * searchText plus Constants.LOCATION. smartLoad replays whichever sort mode is held in status.
 * Responses are merged into collegeArray, which CollegeAdapter reads directly for each row. The
 * create button and row taps both open other screens with request code 101, and a result of 102
 * triggers a reload.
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
import android.view.inputmethod.EditorInfo;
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

public class CollegeActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_college_title_bar;
    private ImageView ib_college_back;
    private TextView tv_college_create;
    private EditText et_college_search;
    private LinearLayout ll_college_number;
    private LinearLayout ll_college_intelligence;
    private LinearLayout ll_college_distance;
    private ListView lv_college_list;
    /**
     * The adapter reads collegeArray on every call, so a list change only shows once the array is
     * changed and notifyDataSetChanged runs.
     */
    CollegeAdapter collegeAdapter;
    /**
     * Starts empty so getCount returns 0 until the first response arrives.
     */
    JsonArray collegeArray = new JsonArray();
    /**
     * Per-header toggle flags: each sort method flips its own flag and clears the other two.
     * distance starts false, so the first distance tap flips it to true and asks for ascending.
     * number starts true, so the first number tap flips it to false and asks for "number desc".
     */
    boolean number = true, intelligence = false, distance = false;
    private String user_id;
    private SmartRefreshLayout srl;
    /**
     * One-based page number sent with each sorted request. It is reset to 1 by search, header taps
     * and pull-to-refresh, raised by load-more, and lowered again when a later page comes back
     * empty or load-more fails.
     */
    private int pages = 1;
    /**
     * Current sort mode, using the 1 to 6 codes listed in smartLoad. It starts at 1, so a refresh
     * or search before any header tap sorts by distance ascending.
     */
    private int status = 1;
    /**
     * An empty string means no title filter is sent.
     */
    private String searchText = "";
    /**
     * Only sorting shows this wait dialog; the first getCollegeList load does not.
     */
    private Dialog dialog;


    private void bindViews() {
        rl_college_title_bar = (RelativeLayout) findViewById(R.id.rl_college_title_bar);
        ib_college_back = (ImageView) findViewById(R.id.ib_college_back);
        tv_college_create = (TextView) findViewById(R.id.tv_college_create);
        et_college_search = (EditText) findViewById(R.id.et_college_search);
        ll_college_number = (LinearLayout) findViewById(R.id.ll_college_number);
        ll_college_intelligence = (LinearLayout) findViewById(R.id.ll_college_intelligence);
        ll_college_distance = (LinearLayout) findViewById(R.id.ll_college_distance);
        lv_college_list = (ListView) findViewById(R.id.lv_college_list);
        srl = findViewById(R.id.srl);
        // The search key stores the typed text, goes back to page 1 and reloads with the current
        // sort mode. The listener returns true for every action id, so it consumes all editor
        // actions, not only search.
        et_college_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = v.getText().toString();
                    pages = 1;
                    smartLoad();
                }
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college);

        // The dialog must exist before any call to sorting, because sorting shows it
        // unconditionally.
        dialog = waitDialog(this);
        bindViews();
        // When no user is cached in Constants, the user is rebuilt from the JSON stored under
        // "userData" and cached there for later screens.
        if (Constants.user == null) {
            String userData = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userData, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // The adapter is attached while collegeArray is still empty, so later responses only need
        // to notify it.
        collegeAdapter = new CollegeAdapter();
        lv_college_list.setAdapter(collegeAdapter);

        ClassicsHeader header = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);
        ClassicsFooter classicsFooter = new ClassicsFooter(getBaseContext());
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(classicsFooter);

        // Pull-to-refresh starts again from page 1. sorting then clears the old rows before adding
        // the new ones.
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                pages = 1;
                smartLoad();
            }
        });
        // The page is raised before the request. The sorting callbacks lower it again if the page
        // is empty or the call fails.
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pages++;
                smartLoad();
            }
        });

        // The initial load sends only user_id and password, with no page, sort, title or city. The
        // rows it returns later drive the refresh and load-more paths.
        getCollegeList();
    }


    /**
     * Turns status into the matching sort string and requests through sorting with the current
     * pages and searchText values. A status outside 1 to 6 sends no request. Codes 3 to 6 send
     * their values with a leading space exactly as written.
     */
    private void smartLoad() {
        /*
        1距离 从近到远
        2距离 从远到近
        3智力 从低到高
        4智力 从高到低
        5人数 从少到多
        6人数 从多到少
         */
        switch (status) {
            case 1:
                sorting("sorting", "distance asc");
                break;
            case 2:
                sorting("sorting", "distance desc");
                break;
            case 3:
                sorting("sorting", " int asc");
                break;
            case 4:
                sorting("sorting", " int desc");
                break;
            case 5:
                sorting("sorting", " number asc");
                break;
            case 6:
                sorting("sorting", " number desc");
                break;
            default:
                break;
        }
    }

    private void getCollegeList() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("user_id", user_id);
        hashMap.put("password", AtoB.encode(user_id));
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getCollegeList(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        // Replaces the whole array with the response, which must be a JSON array.
                        // This path does not touch pages, the dialog or the refresh layout.
                        collegeArray = value.getAsJsonArray();
                        collegeAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    public void onClick(View view) {
        // Header taps reset pages to 1 before the sort methods, so a new sort always starts from
        // the first page.
        switch (view.getId()) {
            case R.id.ib_college_back:
                this.onBackPressed();
                finish();
                break;
            case R.id.ll_college_number:
                pages = 1;
                numberSort();
                break;
            case R.id.ll_college_intelligence:
                pages = 1;
                intSort();
                break;
            case R.id.ll_college_distance:
                pages = 1;
                distanceSort();
                break;
            case R.id.tv_college_create:
                // Request code 101 is the same one checked in onActivityResult.
                Intent intent = new Intent(CollegeActivity.this, CreateCollegeActivity.class);
                startActivityForResult(intent, 101);
                break;
        }
    }


    /**
     * Toggles between distance ascending (status 1) and descending (status 2). Example: distance
     * is false, a tap sets it true, sends "distance asc" and sets status to 1; a second tap sends
     * "distance desc" and sets status to 2. status is set after the request starts, but the
     * callbacks never read it.
     */
    private void distanceSort() {
        number = false;
        intelligence = false;
        distance = !distance;
        if (distance) {
            sorting("sorting", "distance asc");
            status = 1;
        } else {
            sorting("sorting", "distance desc");
            status = 2;
        }
    }

    /**
     * Toggles intelligence sorting between status 3 (ascending) and 4 (descending) and clears the
     * number and distance flags.
     */
    private void intSort() {
        number = false;
        intelligence = !intelligence;
        distance = false;
        if (intelligence) {
            sorting("sorting", " int asc");
            status = 3;
        } else {
            sorting("sorting", "int desc");
            status = 4;
        }
    }

    /**
     * Toggles member-count sorting between status 5 and 6. Because number starts true, the first
     * tap on this header gives status 6.
     */
    private void numberSort() {
        number = !number;
        intelligence = false;
        distance = false;
        if (number) {
            sorting("sorting", "number asc");
            status = 5;
        } else {
            sorting("sorting", "number desc");
            status = 6;
        }
    }

    /**
     * Sends one sorted page request. All three sort headers are made unclickable here and
     * re-enabled only in onNext or onError, so another header tap cannot start a request while one
     * is in flight. Every caller passes "sorting" as key.
     */
    private void sorting(String key, String value) {
        ll_college_number.setClickable(false);
        ll_college_intelligence.setClickable(false);
        ll_college_distance.setClickable(false);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("user_id", user_id);
        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("pages", pages);
        // A title is sent only when the search text is not empty.
        if (!searchText.equals("")) {
            hashMap.put("title", searchText);
        }
        // A city is sent only when Constants.LOCATION is set and is neither the not-located
        // placeholder text nor empty.
        if (Constants.LOCATION != null && !Constants.LOCATION.equals("未定位") && !Constants.LOCATION.equals("")) {
            hashMap.put("city", Constants.LOCATION);
        }
        hashMap.put(key, value);
        // The dialog also appears during pull-to-refresh and load-more, alongside the layout's own
        // header or footer animation.
        dialog.show();
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getCollegeList(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        // Only the animation that is running is finished, so one callback serves
                        // refresh, load-more and plain header taps.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        JsonArray temp = value.getAsJsonArray();
                        // On page 1 the shared array is emptied in place, removing from the end so
                        // indexes do not shift. This happens before temp is checked, so an empty
                        // first page leaves the list blank.
                        if (pages == 1) {
                            int size = collegeArray.size();
                            if (size > 0) {
                                for (int i = size - 1; i >= 0; i--) {
                                    collegeArray.remove(i);
                                }
                            }
                        }
                        // An empty first page shows a toast. An empty later page moves pages back
                        // by one: if page 3 is empty, pages returns to 2 and the next load-more
                        // asks for page 3 again. Otherwise every returned element is appended.
                        if (temp.size() == 0 && pages == 1) {
                            toast("没有内容");
                            pages = 1;
                        } else if (temp.size() == 0 && pages > 1) {
                            pages--;
                        } else {
                            for (JsonElement jsonElement : temp) {
                                collegeArray.add(jsonElement);
                            }
                        }
                        // The headers disabled at the start of sorting become clickable again.
                        ll_college_number.setClickable(true);
                        ll_college_intelligence.setClickable(true);
                        ll_college_distance.setClickable(true);
                        if (collegeAdapter != null) {
                            collegeAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // Only a failed load-more lowers pages, undoing its increment. A failed
                        // refresh or header tap leaves pages at 1, and existing rows stay as they
                        // were.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                            pages--;
                        }
                        ll_college_number.setClickable(true);
                        ll_college_intelligence.setClickable(true);
                        ll_college_distance.setClickable(true);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Both the create screen and the detail screen use code 101. A 102 result from either
        // reloads with the current sort mode and the current pages value.
        if (requestCode == 101 && resultCode == 102) {
            smartLoad();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws rows straight from the activity's collegeArray, so it always shows the array's current
     * contents.
     */
    private class CollegeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return collegeArray.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the row position itself, not the college JSON.
            return i;
        }

        @Override
        public long getItemId(int i) {
            // Uses the server's college_id, read as an int, as the row id.
            return collegeArray.get(i).getAsJsonObject().get("college_id").getAsInt();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MyCollegeViewHolder holder;
            // A new row is inflated and its child views cached in a holder only when no view is
            // recycled. Otherwise the holder comes from the view's tag.
            if (view == null) {
                holder = new MyCollegeViewHolder();
                view = View.inflate(getBaseContext(), R.layout.college_list_item_layout, null);
                holder.iv_college_list_create = view.findViewById(R.id.iv_college_list_create);
                holder.iv_college_list_join = view.findViewById(R.id.iv_college_list_join);
                holder.iv_college_list_image = view.findViewById(R.id.iv_college_list_image);
                holder.tv_college_list_title = view.findViewById(R.id.tv_college_list_title);
                holder.tv_college_list_number = view.findViewById(R.id.tv_college_list_number);
                holder.tv_college_list_intelligence = view.findViewById(R.id.tv_college_list_intelligence);
                holder.tv_college_list_km = view.findViewById(R.id.tv_college_list_km);
                view.setTag(holder);
            } else {
                holder = (MyCollegeViewHolder) view.getTag();
            }
            JsonObject jsonObject = collegeArray.get(i).getAsJsonObject();
            // This local status shadows the activity's sort status. A value of 1 shows the create
            // badge, 2 shows the join badge, and any other value hides both. Both badges are set
            // on every bind because a recycled row keeps its old visibility.
            int status = jsonObject.get("status").getAsInt();
            if (status == 1) {
                holder.iv_college_list_create.setVisibility(View.VISIBLE);
                holder.iv_college_list_join.setVisibility(View.INVISIBLE);
            } else if (status == 2) {
                holder.iv_college_list_join.setVisibility(View.VISIBLE);
                holder.iv_college_list_create.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_college_list_create.setVisibility(View.INVISIBLE);
                holder.iv_college_list_join.setVisibility(View.INVISIBLE);
            }
            holder.tv_college_list_title.setText(jsonObject.get("title").getAsString());
            // number is read as a string and int as an int. Distance gets "km" appended, so "3.2"
            // is shown as "3.2km".
            holder.tv_college_list_number.setText("人数:" + jsonObject.get("number").getAsString());
            holder.tv_college_list_intelligence.setText("智力值:" + jsonObject.get("int").getAsInt());
            holder.tv_college_list_km.setText(jsonObject.get("distance").getAsString() + "km");
            // The head image is loaded with a circular crop into the row's image view.
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(getBaseContext()).load(jsonObject.get("head_image").getAsString())
                    .apply(requestOptions)
                    .into(holder.iv_college_list_image);
            // The click listener is replaced on every bind and captures this row's id, so a
            // recycled row opens the college it now shows. The detail screen also uses request
            // code 101.
            final int college_id = jsonObject.get("college_id").getAsInt();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CollegeActivity.this, CollegeDetailActivity.class);
                    intent.putExtra("college_id", college_id);
                    startActivityForResult(intent, 101);
                }
            });
            return view;
        }
    }

    /**
     * Caches one row's child views in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    private class MyCollegeViewHolder {
        ImageView iv_college_list_create;
        ImageView iv_college_list_join;
        ImageView iv_college_list_image;
        TextView tv_college_list_title;
        TextView tv_college_list_number;
        TextView tv_college_list_intelligence;
        TextView tv_college_list_km;
    }
}
