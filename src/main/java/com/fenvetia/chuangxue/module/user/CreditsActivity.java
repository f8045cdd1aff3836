/*
 * Shows the user's credit total and a paged history of credit changes, with pull-to-refresh and
 * load-more. onCreate sets up the SmartRefreshLayout header, footer and listeners through
 * bindViews, resolves user_id from Constants.user or the stored "userData" JSON, attaches a
 * CreditsAdapter, then loads page 1. Pull-down sets pages to 1 and load-more increments it before
 * each getCredits call. The response updates the total and either replaces or extends the shared
 * log array that the adapter reads. The pages counter is stepped back when a load-more returns
 * nothing or fails, so the next load-more asks for the same page again.
 */
package com.fenvetia.chuangxue.module.user;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class CreditsActivity extends BaseAppCompatActivity {

    /**
     * Accumulated history entries across pages. The adapter reads this array directly, and it is
     * cleared in place rather than replaced.
     */
    JsonArray log = new JsonArray();
    private String user_id;
    private CreditsAdapter creditsAdapter;
    private RelativeLayout rl_credits_title_bar;
    private ImageView ib_credits_back;
    private TextView tv_credits_credits;
    private ListView lv_credits_detail_list;
    private SmartRefreshLayout srl;

    /**
     * Page number for the current request, starting at 1. The refresh listeners change it before a
     * request, and the getCredits callbacks correct it afterwards.
     */
    private int pages =1;
    /**
     * Besides finding the views, wires up the refresh layout. Both listeners set pages first and
     * then call getCredits, which reads pages when it builds the request.
     */
    private void bindViews() {
        rl_credits_title_bar = (RelativeLayout) findViewById(R.id.rl_credits_title_bar);
        ib_credits_back = (ImageView) findViewById(R.id.ib_credits_back);
        tv_credits_credits = (TextView) findViewById(R.id.tv_credits_credits);
        lv_credits_detail_list = (ListView) findViewById(R.id.lv_credits_detail_list);
        srl = findViewById(R.id.srl);

        // Header without the last-refresh time, on the same background colour as the footer.
        ClassicsHeader header = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);

        ClassicsFooter footer = new ClassicsFooter(getBaseContext());
        footer.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(footer);

        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                pages = 1;
                getCredits();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // For example, after pages 1 and 2 are loaded, pulling up requests page 3; if page
                // 3 comes back empty, onNext steps pages back to 2.
                pages+=1;
                getCredits();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        setStatusBarColor(this,R.color.status_bar_bg);
        bindViews();

        if (Constants.user == null) {
            String user = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(user, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }

        // The adapter is attached before the first request, so the list exists even while log is
        // still empty.
        creditsAdapter = new CreditsAdapter();
        lv_credits_detail_list.setAdapter(creditsAdapter);

        getCredits();
    }


    /**
     * Sends user_id, the encoded password value and the current page to the getCredits endpoint.
     * The response object must contain a credits value, shown as the total, and a log array with
     * this page's entries.
     */
    private void getCredits() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id", user_id);
        params.put("pages", pages);
        Observable<JsonElement> request = new RetrofitUtils()
                .getService()
                .getCredits(params);
        request.subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        // Ends whichever indicator is running. The first call from onCreate runs
                        // in neither state, so both checks are skipped then.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }

                        String credits = value.getAsJsonObject().get("credits").getAsString();
                        tv_credits_credits.setText(credits);

                        JsonArray jsonArray = value.getAsJsonObject().get("log").getAsJsonArray();

                        // Page 1 means a fresh load, so old entries are removed first. Removing
                        // from the end keeps each remaining index valid while the array shrinks.
                        if (pages == 1) {
                            int size = log.size();
                            if (size > 0) {
                                for (int i = size - 1; i >= 0; i--) {
                                    log.remove(i);
                                }
                            }
                        }

                        // There are three outcomes. An empty first page shows a toast and redraws
                        // the now-empty list. An empty later page undoes the load-more increment,
                        // for example from 3 back to 2, without redrawing. Otherwise the entries
                        // are appended and the list is redrawn.
                        if (jsonArray.size() == 0 && pages == 1) {
                            toast("没有内容");
                            pages = 1;
                            creditsAdapter.notifyDataSetChanged();
                        } else  if (jsonArray.size() == 0 && pages > 1) {
                            pages--;
                        } else  {
                            for (JsonElement js : jsonArray) {
                                log.add(js);
                            }
                            if (creditsAdapter != null) {
                                creditsAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // On failure, a refresh only stops its indicator and pages stays at 1. A
                        // failed load-more also steps pages back, so that page is requested again
                        // next time.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                            pages--;
                        }
                    }
                });
    }

    /**
     * The back button calls onBackPressed and then finish; other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_credits_back:
                onBackPressed();
                finish();
                break;

        }
    }

    /**
     * Reads log without copying it, so notifyDataSetChanged is enough after log changes.
     */
    private class CreditsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return log.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JsonObject jsonObject = log.get(position).getAsJsonObject();

            ViewHolder viewHolder;
            // Rows are reused. A new row is inflated and its TextViews are cached in a ViewHolder
            // tag only when convertView is null.
            if (convertView == null) {
                convertView = View.inflate(CreditsActivity.this, R.layout.intelligence_list_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_intelligence_detail_name = (TextView) convertView.findViewById(R.id.tv_intelligence_detail_name);
                viewHolder.tv_intelligence_detail_time = (TextView) convertView.findViewById(R.id.tv_intelligence_detail_time);
                viewHolder.tv_intelligence_detail_score = (TextView) convertView.findViewById(R.id.tv_intelligence_detail_score);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String content = jsonObject.get("content").getAsString();
            viewHolder.tv_intelligence_detail_name.setText(content);
            String time = jsonObject.get("time").getAsString();
            viewHolder.tv_intelligence_detail_time.setText(time);
            // status and number are read as strings, and status must parse as an integer or
            // parseInt throws. Status 1 shows a plus sign and any other value a minus; for
            // example, status 2 with number 5 shows "-5".
            String status = jsonObject.get("status").getAsString();
            String number = jsonObject.get("number").getAsString();
            if (Integer.parseInt(status) == 1){
                viewHolder.tv_intelligence_detail_score.setText("+"+number);
            }else {
                viewHolder.tv_intelligence_detail_score.setText("-"+number);
            }
            return convertView;
        }
    }

    /**
     * Holds one row's three TextViews, so getView can skip findViewById on reused rows.
     */
    public class ViewHolder {
        TextView tv_intelligence_detail_name;
        TextView tv_intelligence_detail_time;
        TextView tv_intelligence_detail_score;
    }
}
