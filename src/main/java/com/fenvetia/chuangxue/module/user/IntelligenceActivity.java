/*
 * Shows the signed-in user's intellect value with its bonus, and a paged log of intellect changes
 * in a pull-to-refresh list. onCreate resolves the user id, attaches the adapter and the refresh
 * and load-more listeners, then loads page 1. Each listener sets pages before calling
 * getIntelligenceDetail, whose callback writes the header text and either replaces or extends the
 * shared log array. The adapter draws straight from log, so the page counter is rolled back
 * whenever a later page is empty or a load-more fails, keeping it equal to the last page actually
 * held.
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class IntelligenceActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_intelligence_title_bar;
    private ImageView ib_intelligence_back;
    private TextView tv_intelligence_intellect;
    private ListView lv_intelligence_detail_list;
    private SmartRefreshLayout srl;
    /**
     * Id of the signed-in user, resolved in onCreate and used in every request.
     */
    private String user_id;
    private IntelligenceAdapter intelligenceAdapter;
    /**
     * Rows of every page fetched so far, shared by the response callback and the adapter.
     */
    JsonArray log = new JsonArray();
    /**
     * 1-based page to request next time getIntelligenceDetail runs; refresh sets it to 1 and
     * load-more adds 1 first.
     */
    private int pages=1;
    private void bindViews(){
        rl_intelligence_title_bar = (RelativeLayout) findViewById(R.id.rl_intelligence_title_bar);
        ib_intelligence_back = (ImageView) findViewById(R.id.ib_intelligence_back);
        tv_intelligence_intellect = (TextView) findViewById(R.id.tv_intelligence_intellect);
        lv_intelligence_detail_list = (ListView) findViewById(R.id.lv_intelligence_detail_list);
        srl = (SmartRefreshLayout) findViewById(R.id.srl);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligence);
        setStatusBarColor(this, R.color.status_bar_bg);
        bindViews();
        // If no user object is cached, it is parsed from the JSON stored under the userData
        // preference and kept in Constants.user before its id is read.
        if (Constants.user == null) {
            Object user_json = getSpf("userData", "");
            Gson gson = new Gson();
            Constants.user = gson.fromJson(user_json.toString(), User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        intelligenceAdapter = new IntelligenceAdapter();
        lv_intelligence_detail_list.setAdapter(intelligenceAdapter);
        // Header and footer take the list background colour; the header does not show its
        // last-refresh time.
        ClassicsHeader classicsHeader = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        classicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(classicsHeader);
        ClassicsFooter classicsFooter = new ClassicsFooter(getBaseContext());
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(classicsFooter);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Refresh always starts over at page 1, so the callback empties log before storing
                // the new rows.
                pages=1;
                getIntelligenceDetail();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page is raised before the call; an empty result or an error lowers it again.
                pages+=1;
                getIntelligenceDetail();
            }
        });
        // First load when the screen opens; since no refresh animation runs, the finish calls in
        // the callback do nothing.
        getIntelligenceDetail();
    }
    /**
     * Fetches page pages of the log for user_id, sending AtoB.encode of the id as password along
     * with the raw id. Work happens on an IO thread, and both callbacks run on the main thread so
     * they may update views and log.
     */
    private void getIntelligenceDetail(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id",user_id);
        map.put("pages",pages);
        new RetrofitUtils().getService().getIntelligence(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement jsonElement) {
                // Stops whichever animation is running, so the same callback handles the first
                // load, a refresh and a load-more.
                if (srl.getState() == RefreshState.Refreshing) {
                    srl.finishRefresh();
                }
                if (srl.getState() == RefreshState.Loading) {
                    srl.finishLoadMore();
                }
                String intellect = jsonElement.getAsJsonObject().get("intellect").getAsString();
                String bonus = jsonElement.getAsJsonObject().get("bonus").getAsString();
                // Header shows both values joined by a plus sign: intellect 80 and bonus 5 display
                // as 80+5.
                tv_intelligence_intellect.setText(String.format("%s+%s",intellect,bonus));
                JsonArray log_temp = jsonElement.getAsJsonObject().get("log").getAsJsonArray();
                // For page 1 the old rows are dropped, removing from the last index down so
                // earlier indices do not shift: size 3 removes 2, 1, 0.
                if (pages==1){
                    int size = log.size();
                    if (size > 0) {
                        for (int i = size - 1; i >= 0; i--) {
                            log.remove(i);
                        }
                    }
                }
                // An empty first page shows the toast and redraws the now-empty list.
                if (log_temp.size()==0&&pages==1){
                    toast("没有内容");
                    pages=1;
                    intelligenceAdapter.notifyDataSetChanged();
                }else if (log_temp.size()==0&&pages>1){
                    // An empty later page means the end was reached. Going back from 3 to 2 means
                    // the next load-more asks for page 3 again.
                    pages-=1;
                }else {
                    // Rows of a non-empty page are added after the existing ones and the list is
                    // refreshed.
                    for (JsonElement log_json : log_temp) {
                        log.add(log_json);
                    }
                    if (intelligenceAdapter!=null) {
                        intelligenceAdapter.notifyDataSetChanged();
                    }}

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
                // If a load-more failed, pages is lowered so that page is tried again next time; a
                // failed refresh keeps pages at 1.
                if (srl.getState()== RefreshState.Refreshing){
                    srl.finishRefresh();
                }
                if (srl.getState()== RefreshState.Loading){
                    srl.finishLoadMore();
                    pages-=1;
                }
            }
        });
    }
    /**
     * Handles the back button; clicks from other ids are ignored.
     */
    public void onClick(View v){
        int id = v.getId();
        switch (id){
            case R.id.ib_intelligence_back:
                onBackPressed();
                finish();
                break;
        }
    }
    /**
     * Shows entries of log in intelligence_list_item_layout rows, reusing recycled views via the
     * ViewHolder kept as their tag.
     */
    class IntelligenceAdapter extends BaseAdapter {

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
            // Each entry is expected to be an object holding content, time, status and number.
            JsonObject intelligence = log.get(position).getAsJsonObject();
            ViewHolder vh;
            if (convertView==null){
                convertView = View.inflate(IntelligenceActivity.this, R.layout.intelligence_list_item_layout, null);
                vh = new ViewHolder();
                vh.tv_intelligence_detail_name =(TextView) convertView.findViewById(R.id.tv_intelligence_detail_name);
                vh.tv_intelligence_detail_time =(TextView) convertView.findViewById(R.id.tv_intelligence_detail_time);
                vh.tv_intelligence_detail_score =(TextView) convertView.findViewById(R.id.tv_intelligence_detail_score);
                convertView.setTag(vh);
            }else{
                vh=(ViewHolder) convertView.getTag();
            }
            String content = intelligence.get("content").getAsString();
            vh.tv_intelligence_detail_name.setText(content);
            String time = intelligence.get("time").getAsString();
            vh.tv_intelligence_detail_time.setText(time);
            String status = intelligence.get("status").getAsString();
            String number = intelligence.get("number").getAsString();
            // Status 1 prefixes the amount with a plus sign and any other status with a minus, so
            // number 3 reads +3 or -3. A status that is not an integer makes parseInt throw.
            if (Integer.parseInt(status)==1){
                vh.tv_intelligence_detail_score.setText("+"+number);
            }else{
               vh.tv_intelligence_detail_score.setText("-"+number);}
            return convertView;
        }
    }
    /**
     * Holds a row's three TextViews so reused rows need no further lookups.
     */
    public class ViewHolder{
        TextView tv_intelligence_detail_name, tv_intelligence_detail_time, tv_intelligence_detail_score;
    }
}
