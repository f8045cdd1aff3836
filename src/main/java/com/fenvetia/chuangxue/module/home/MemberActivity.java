/*
 * Shows the members of one community and lets the user filter them by name. onCreate reads the
 * community id from the intent, binds the views, resolves the user id, starts the full member
 * request and attaches an adapter that reads from the studentArray field. The initial load and a
 * name search call the same endpoint; the search only adds a "name" parameter. Each response
 * replaces studentArray and tells the adapter to redraw. Rows show the avatar, name, a sex icon, a
 * leader tag, the level and an intelligence value.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class MemberActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private RelativeLayout rl_student_title_bar;
    private ImageView ib_student_list_back;
    private EditText et_student_list_search;
    private ListView lv_student_list;
    /**
     * Starts empty, so the list shows no rows until the first response. Each response replaces it
     * rather than appending.
     */
    private JsonArray studentArray = new JsonArray();
    private int community_id;
    private String user_id;
    private StudentListAdapter studentListAdapter;
    /**
     * Intent extra key under which callers pass the community id; a missing extra yields -1.
     */
    public static final String ID = "community_id";

    private void bindViews() {
        rl_student_title_bar = (RelativeLayout) findViewById(R.id.rl_student_title_bar);
        ib_student_list_back = (ImageView) findViewById(R.id.ib_student_list_back);
        et_student_list_search = (EditText) findViewById(R.id.et_student_list_search);
        // A search is sent only for the keyboard's search action, using the field's current text
        // as the name.
        et_student_list_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    CharSequence studentname = v.getText();
                    searchStudent(studentname.toString());
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        lv_student_list = (ListView) findViewById(R.id.lv_student_list);
        ib_student_list_back.setOnClickListener(this);
    }

    /**
     * Same request as getStudentList plus a "name" filter. The result replaces the whole list, so
     * an empty result array empties the screen.
     */
    private void searchStudent(String studentname) {
        HashMap<String , Object> map = new HashMap<>();
        map.put("community_id" , community_id);
        map.put("user_id" , user_id);
        map.put("password" , AtoB.encode(user_id));
        map.put("name" , studentname);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getCommunityPeople(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement data) {
                        studentArray = data.getAsJsonArray();
                        studentListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Shows the generic network error message after the base observer has
                        // handled the error.
                        toast(getString(R.string.network_error));
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        Intent intent = getIntent();
        // Read before bindViews and before any request, since both requests send community_id.
        community_id = intent.getIntExtra(ID , -1);
        bindViews();
        if(Constants.user==null){
            String userData = getSpf("userData","").toString();
            Constants.user = new Gson().fromJson(userData,User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
            
        }
        // The adapter is created after the request starts. This works because the response is
        // posted to the main thread and cannot run until onCreate has returned and
        // studentListAdapter is assigned.
        getStudentList();
        studentListAdapter = new StudentListAdapter();
        lv_student_list.setAdapter(studentListAdapter);
    }

    private void getStudentList() {
        HashMap<String , Object> map = new HashMap<>();
        map.put("community_id" , community_id);
        map.put("user_id" , user_id);
        map.put("password" , AtoB.encode(user_id));
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getCommunityPeople(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement data) {
                        studentArray = data.getAsJsonArray();
                        studentListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ib_student_list_back:
                onBackPressed();
                finish();
                break;
        }
    }

    private class StudentListAdapter extends BaseAdapter {
        /**
         * One holder field is shared by all getView calls. It is overwritten on each call, so it
         * refers only to the row currently being bound.
         */
        ViewHolder viewHolder;
        @Override
        public int getCount() {
            return studentArray.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            // The member's user_id, read as an int, serves as the row id instead of the position.
            JsonObject jsonObject = studentArray.get(i).getAsJsonObject();
            return jsonObject.get("user_id").getAsInt();

        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            JsonObject jsonObject = studentArray.get(i).getAsJsonObject();
            // A new row is inflated and its child views cached in a holder stored as the tag; a
            // recycled row reuses that holder.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = View.inflate(MemberActivity.this , R.layout.student_list_item_layout , null);
                viewHolder.iv_student_image = (ImageView) convertView.findViewById(R.id.iv_nearby_item_image);
                viewHolder.tv_student_title = (TextView) convertView.findViewById(R.id.tv_student_title);
                viewHolder.iv_student_sex = (ImageView) convertView.findViewById(R.id.iv_student_sex);
                viewHolder.tv_student_is_creator = (TextView) convertView.findViewById(R.id.tv_student_is_creator);
                viewHolder.tv_student_level = (TextView) convertView.findViewById(R.id.tv_student_level);
                viewHolder.tv_student_intelligence = (TextView) convertView.findViewById(R.id.tv_student_intelligence);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RequestOptions options = RequestOptions.circleCropTransform();
            // The avatar URL comes from "head" and is drawn with a circular crop.
            Glide.with(getBaseContext()).load(jsonObject.get("head").getAsString())
                    .apply(options)
                    .into(viewHolder.iv_student_image);
            viewHolder.tv_student_title.setText(jsonObject.get("name").getAsString());
            int sex = jsonObject.get("sex").getAsInt();
            // The icon is reset to the male image and made visible before the checks, because a
            // recycled row may still show the female image or be hidden. Sex 2 switches to the
            // female image, and 3 hides the icon while keeping its space. Any other value, such as
            // 1, keeps the male image.
            viewHolder.iv_student_sex.setImageResource(R.mipmap.nan2x);
            viewHolder.iv_student_sex.setVisibility(View.VISIBLE);
            if(sex == 2){
                viewHolder.iv_student_sex.setImageResource(R.mipmap.nv2x);
            }else if(sex==3){
                viewHolder.iv_student_sex.setVisibility(View.INVISIBLE);
            }
            int is_leader = jsonObject.get("is_leader").getAsInt();
            // Only is_leader == 1 shows the creator tag; any other value removes the tag from the
            // layout.
            if(is_leader==1){
                viewHolder.tv_student_is_creator.setVisibility(View.VISIBLE);
            }else {
                viewHolder.tv_student_is_creator.setVisibility(View.GONE);
            }
            // Labels are built by concatenation: level 4 gives "成员等级:Lv4", and an "int" of 120
            // gives "智力值:120" on the next line.
            viewHolder.tv_student_level.setText("成员等级:Lv"+jsonObject.get("level").getAsInt());
            viewHolder.tv_student_intelligence.setText("智力值:"+jsonObject.get("int").getAsInt());
            return convertView;
        }
    }
    /**
     * Cached child views of one member row, kept in the row's tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder{
        private ImageView iv_student_image;
        private TextView tv_student_title;
        private ImageView iv_student_sex;
        private TextView tv_student_is_creator;
        private TextView tv_student_level;
        private TextView tv_student_intelligence;
    }
}
