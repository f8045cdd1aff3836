/*
 * Shows the user's dividend total and a paged list of dividend entries, with pull-to-refresh and
 * load-more. onCreate binds views, resolves user_id from Constants.user or the stored "userData"
 * JSON, attaches a DAdapter, configures the SmartRefreshLayout header, footer and listeners, and
 * loads page 1. getDividendDetails fetches the page held in pages, shows the total, and replaces
 * or extends the log array that DAdapter renders. Empty or failed load-more requests step pages
 * back by one. Each entry's amount is shown with three decimals and a sign taken from its status.
 */
package com.fenvetia.chuangxue.module.user;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.Map;

public class DividendsActivity extends BaseAppCompatActivity {

    private String user_id;
    private ImageView iv_dividends_back;
    private TextView tv_dividends_number;
    private ListView lv_dividends_list;
    /**
     * Page to request. It is reset to 1 on refresh and incremented on load-more before
     * getDividendDetails reads it.
     */
    private int pages = 1;
    /**
     * Set to true once a non-null response has been handled.
     */
    private boolean isLoad = false;
    private DAdapter dAdapter;
    /**
     * All loaded entries, which DAdapter reads directly. The array is cleared in place for page 1
     * and appended to for later pages.
     */
    private JsonArray log = new JsonArray();
    private SmartRefreshLayout srl;

    /**
     * Must run after setContentView; the refresh layout itself is configured in onCreate.
     */
    private void bindViews() {
        iv_dividends_back = (ImageView) findViewById(R.id.iv_dividends_back);
        tv_dividends_number = (TextView) findViewById(R.id.tv_dividends_number);
        srl = findViewById(R.id.srl);
        lv_dividends_list = findViewById(R.id.lv_dividends_list);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dividends);
        setStatusBarColor(this, R.color.status_bar_bg);
        bindViews();

        if (Constants.user == null) {
            String user = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(user, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }

        // The adapter is attached before the first request, while log is still empty.
        dAdapter = new DAdapter();
        lv_dividends_list.setAdapter(dAdapter);

        ClassicsHeader header = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);

        ClassicsFooter footer = new ClassicsFooter(getBaseContext());
        footer.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(footer);

        // Both listeners adjust pages before calling getDividendDetails, which reads it when
        // building the parameters.
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                pages = 1;
                getDividendDetails();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                pages += 1;
                getDividendDetails();
            }
        });

        getDividendDetails();
    }

    /**
     * 获取分红细节
     */
    private void getDividendDetails() {
        // Sends user_id, the encoded password value and pages to the getDividendDetails endpoint.
        // Callbacks run on the main thread because they update views.
        Map<String, Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id", user_id);
        params.put("pages", pages);
        Observable<JsonElement> request = new RetrofitUtils()
                .getService()
                .getDividendDetails(params);
        request.subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        // Stops whichever indicator is active. The first load from onCreate has
                        // neither, so these checks do nothing then.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        // A JSON null body skips all parsing and shows a toast. The adapter is
                        // still notified below, so the list keeps whatever log already held.
                        if (!value.isJsonNull()) {
                            String number = value.getAsJsonObject().get("number").getAsString();
                            tv_dividends_number.setText(number);

                            JsonArray jsonArray = value.getAsJsonObject().get("log").getAsJsonArray();

                            // Page 1 replaces the list. Entries are removed from the last index
                            // down so that earlier indices stay valid.
                            if (pages == 1) {
                                int size = log.size();
                                if (size > 0) {
                                    for (int i = size - 1; i >= 0; i--) {
                                        log.remove(i);
                                    }
                                }
                            }

                            // For example, with pages at 3, an empty log array sets pages back to
                            // 2 and shows a toast, so the next load-more asks for page 3 again. A
                            // non-empty array is appended.
                            if (jsonArray.size() == 0 && pages == 1) {
                                toast("没有内容");
                                pages = 1;
                            } else if (jsonArray.size() == 0 && pages > 1) {
                                pages--;
                                toast("没有更多了!");
                            } else {
                                for (JsonElement js : jsonArray) {
                                    log.add(js);
                                }
                            }
                            isLoad = true;
                        } else {
                            toast("数据为空!");
                        }
                        // One notify covers every branch above, including the cleared list after
                        // an empty first page.
                        if (dAdapter != null) {
                            dAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Errors show no toast here. A failed refresh only stops its indicator,
                        // while a failed load-more also steps pages back so that page is retried.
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
     * The back icon calls onBackPressed only; other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_dividends_back:
                onBackPressed();
                break;
        }
    }

    private class DAdapter extends BaseAdapter {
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
            // The entry is read before the row is prepared. A row is inflated only when
            // convertView is null; otherwise it is reused through its ViewHolder tag.
            JsonObject jsonObject = log.get(position).getAsJsonObject();

            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(DividendsActivity.this, R.layout.intelligence_list_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_intelligence_detail_name = (TextView) convertView.findViewById(R.id.tv_intelligence_detail_name);
                viewHolder.tv_intelligence_detail_time = (TextView) convertView.findViewById(R.id.tv_intelligence_detail_time);
                viewHolder.tv_intelligence_detail_score = (TextView) convertView.findViewById(R.id.tv_intelligence_detail_score);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // number arrives as a string and is parsed to a Double; text that is not numeric makes
            // valueOf throw.
            Double number = Double.valueOf(jsonObject.get("number").getAsString());
            int status = jsonObject.get("status").getAsInt();
            String content = jsonObject.get("content").getAsString();
            String time = jsonObject.get("time").getAsString();

            viewHolder.tv_intelligence_detail_name.setText(content);
            viewHolder.tv_intelligence_detail_time.setText(time);


            // Status 1 adds a leading + and status 2 a leading -, both with three decimals; for
            // example, 1.5 with status 2 shows -1.500. Any other status leaves the score text as
            // it was set before.
            if (status == 1) {
                viewHolder.tv_intelligence_detail_score.setText(String.format("+%.3f", number));
            } else if (status == 2) {
                viewHolder.tv_intelligence_detail_score.setText(String.format("-%.3f", number));
            }

            return convertView;

        }

        /**
         * Caches one row's TextViews as the row's tag.
         */
        public class ViewHolder {
            TextView tv_intelligence_detail_name;
            TextView tv_intelligence_detail_time;
            TextView tv_intelligence_detail_score;
        }
    }
}
