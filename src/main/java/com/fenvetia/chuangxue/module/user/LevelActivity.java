/*
 * Shows the user's current level, contribution value and how much is still needed to level up,
 * plus a list of the levels the server returns, all from one request made when the screen opens.
 * onCreate resolves the user id, then getLevelInfo fetches the data. Its callback fills the header
 * views and builds a new LevelAdapter around the returned level array. There is no paging or
 * refresh, so the list is filled once per screen.
 */
package com.fenvetia.chuangxue.module.user;

import android.os.Bundle;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class LevelActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_level_title_bar;
    private ImageView ib_level_back;
    private TextView tv_level_current_level_text, tv_level_current_level, tv_level_current_intelligence_text, tv_level_current_intelligence, tv_level_need_intelligence_text;
    private ListView lv_level_list;
    /**
     * Id of the signed-in user, resolved in onCreate before the request is made.
     */
    private String user_id;
    private void bindViews(){
        rl_level_title_bar = (RelativeLayout) findViewById(R.id.rl_level_title_bar);
        ib_level_back = (ImageView) findViewById(R.id.ib_level_back);
        tv_level_current_level_text = (TextView) findViewById(R.id.tv_level_current_level_text);
        tv_level_current_level = (TextView) findViewById(R.id.tv_level_current_level);
        tv_level_current_intelligence_text = (TextView) findViewById(R.id.tv_level_current_intelligence_text);
        tv_level_current_intelligence = (TextView) findViewById(R.id.tv_level_current_intelligence);
        tv_level_need_intelligence_text = (TextView) findViewById(R.id.tv_level_need_intelligence_text);
        lv_level_list = (ListView) findViewById(R.id.lv_level_list);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        setStatusBarColor(this, R.color.status_bar_bg);
        bindViews();
        // Without a cached user, the JSON saved under the userData preference is parsed and kept
        // in Constants.user so its id can be read.
        if (Constants.user == null) {
            Object user_json = getSpf("userData", "");
            Gson gson = new Gson();
            Constants.user = gson.fromJson(user_json.toString(), User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        getLevelInfo();
    }
    /**
     * Sends AtoB.encode of the id as password together with the raw id. The request runs on an IO
     * thread, and the callbacks run on the main thread where they update the views.
     */
    private void getLevelInfo(){
        HashMap<String,Object> map = new HashMap<>();
        map.put("password",AtoB.encode(user_id));
        map.put("user_id",user_id);
        new RetrofitUtils().getService().getLevel(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement jsonElement) {
                JsonObject root = jsonElement.getAsJsonObject();
                int user_level = root.get("user_level").getAsInt();
                // Read with toString, so the value appears as its JSON text; a numeric 120 shows
                // as 120.
                String number = root.get("number").toString();
                int need_number = root.get("need_number").getAsInt();
                JsonArray level = root.get("level").getAsJsonArray();
                tv_level_current_level.setText(String.valueOf(user_level));
                tv_level_current_intelligence.setText(number);
                // Builds the remaining-value sentence around need_number, for example 30.
                tv_level_need_intelligence_text.setText("距离下次升级还差"+need_number+"贡献值");
                // The adapter keeps the array from this response; a new adapter replaces any
                // previous one.
                LevelAdapter adapter = new LevelAdapter(level);
                lv_level_list.setAdapter(adapter);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
            }
        });
    }
    public void onClick(View v){
        int id = v.getId();
        switch(id){
            case R.id.ib_level_back:
                onBackPressed();
                finish();
                break;
        }
    }
    /**
     * Renders each object of the level array passed to the constructor; it does not read the
     * activity's fields.
     */
    private class LevelAdapter extends BaseAdapter{
        JsonArray level;
        public LevelAdapter(JsonArray level){
            this.level=level;
        }
        @Override
        public int getCount() {
            return level.size();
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
            JsonObject level_json =level.get(position).getAsJsonObject();
            // A new row view is inflated for every call, and the convertView passed in is not
            // reused.
            convertView = View.inflate(LevelActivity.this, R.layout.level_list_item_layout, null);
            ImageView iv_level_vip_icon = (ImageView) convertView.findViewById(R.id.iv_level_vip_icon);
            TextView tv_level_xueyuan_text =(TextView) convertView.findViewById(R.id.tv_level_xueyuan_text);
            TextView tv_level_level_number =(TextView) convertView.findViewById(R.id.tv_level_level_number);
            TextView textView3 =(TextView) convertView.findViewById(R.id.textView3);
            TextView tv_level_need_number =(TextView) convertView.findViewById(R.id.tv_level_need_number);
            TextView tv_level_fee_number =(TextView) convertView.findViewById(R.id.tv_level_fee_number);
            tv_level_level_number.setText(String.valueOf(level_json.get("level").getAsInt()));
            // For is_real 0 the row shows the fixed text in textView3 and leaves need_number
            // unset; any other value fills in the required need_number.
            if (level_json.get("is_real").getAsInt()==0){
                textView3.setText("注册未实名认证通过的用户");
            }else{
                tv_level_need_number.setText(String.valueOf(level_json.get("need_number").getAsInt()));
            }
            // Only the exact string -1.00 selects the exchange-blocked text; any other fee, such
            // as 2.50, is shown after the label with a percent sign.
            if(level_json.get("fee").getAsString().equals("-1.00")){
                tv_level_fee_number.setText("禁止交换");
            }else{
                tv_level_fee_number.setText("交换手续费"+level_json.get("fee").getAsString()+"%");
            }
            return convertView;
        }

    }
}
