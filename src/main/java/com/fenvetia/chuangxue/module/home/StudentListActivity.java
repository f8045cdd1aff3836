/*
 * Shows the students of one college in a list and lets the user narrow it by name. onCreate reads
 * the college id from the launching Intent and resolves the current user id, restoring
 * Constants.user from the saved "userData" JSON when it is null. It then fires the first fetch and
 * attaches the adapter. getStudentList and searchStudent both call the same getStudentList service
 * on the io scheduler and handle the reply on the main thread, where they replace studentArray and
 * notify StudentListAdapter. The adapter reads every row straight from that shared JsonArray, so
 * studentArray alone decides what the list shows.
 */
package com.fenvetia.chuangxue.module.home;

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

public class StudentListActivity extends BaseAppCompatActivity {

    private RelativeLayout rl_student_title_bar;
    private ImageView       ib_student_list_back;
    private EditText        et_student_list_search;

    private ListView lv_student_list;
    /**
     * Starts empty so getCount returns 0 until the first reply arrives; each reply replaces the
     * whole array rather than appending to it.
     */
    JsonArray studentArray = new JsonArray();
    /**
     * Intent extra key the caller must use for the college id; if the extra is missing, college_id
     * stays at -1 and that value is sent as is.
     */
    public static final String ID = "college_id";
    int college_id;
    StudentListAdapter studentListAdapter;
    String user_id;

    private void bindViews(){
        rl_student_title_bar = (RelativeLayout) findViewById(R.id.rl_student_title_bar);
        ib_student_list_back = (ImageView) findViewById(R.id.ib_student_list_back);
        et_student_list_search = (EditText) findViewById(R.id.et_student_list_search);
        // The search runs only for the keyboard's search action; returning false lets the editor's
        // default handling run as well.
        et_student_list_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_SEARCH){
                    CharSequence name = v.getText();
                    searchStudent(name.toString());
                }
                return false;
            }
        });

        lv_student_list = (ListView) findViewById(R.id.lv_student_list);
    }

    /**
     * Builds the same request as getStudentList plus a "name" field, so a blank search box sends
     * an empty name. The reply overwrites the rows; it does not filter the ones already shown.
     */
    private void searchStudent(String name) {
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("college_id",college_id);
        // The "password" field carries AtoB.encode of the user id, not anything the user typed;
        // getStudentList builds it the same way.
        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("user_id",user_id);
        hashMap.put("name",name);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .getStudentList(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        studentArray = jsonElement.getAsJsonArray();
                        studentListAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure the previous rows stay in place and only a toast is shown.
                        toast(getString(R.string.network_error));

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_list);
        college_id = getIntent().getIntExtra(ID,-1);
        bindViews();
        // Constants.user is a process-wide cache that can be null here, so it is rebuilt from the
        // JSON stored under "userData" before user_id is read for any request.
        if (Constants.user==null){
            String jsonUser = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(jsonUser,User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        // The request starts before the adapter exists. This works because the reply is posted to
        // the main thread and cannot be handled until onCreate has returned and the adapter is
        // set.
        getStudentList();
        studentListAdapter = new StudentListAdapter();
        lv_student_list.setAdapter(studentListAdapter);
    }

    private void getStudentList() {
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("college_id",college_id);
        hashMap.put("password",AtoB.encode(user_id));
        hashMap.put("user_id",user_id);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .getStudentList(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        studentArray = jsonElement.getAsJsonArray();
                        studentListAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));

                    }
                });
    }

    /**
     * Wired from the layout for the back button; any other view falls to the default branch and
     * does nothing.
     */
    public void onClick(View view){
        int id = view.getId();
        switch (id){
            case R.id.ib_student_list_back:
                onBackPressed();
                finish();
                break;
            default:
                break;
        }
    }

    private class StudentListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return studentArray.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the row's JSON; code that needs the data must index
            // studentArray.
            return i;
        }

        @Override
        public long getItemId(int i) {
            // Uses the server's "user_id" as the row id, so every row must carry it as a number or
            // getAsInt throws.
            JsonObject asJsonObject = studentArray.get(i).getAsJsonObject();
            int studentId = asJsonObject.get("user_id").getAsInt();
            return studentId;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            JsonObject asJsonObject = studentArray.get(i).getAsJsonObject();
            ViewHolder viewHolder = null;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when convertView is null.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(StudentListActivity.this, R.layout.student_list_item_layout, null);
                viewHolder.iv_student_image = (ImageView) convertView.findViewById(R.id.iv_nearby_item_image);
                viewHolder.tv_student_title = (TextView) convertView.findViewById(R.id.tv_student_title);
                viewHolder.iv_student_sex = (ImageView) convertView.findViewById(R.id.iv_student_sex);
                viewHolder.tv_student_is_creator = (TextView) convertView.findViewById(R.id.tv_student_is_creator);
                viewHolder.tv_student_level = (TextView) convertView.findViewById(R.id.tv_student_level);
                viewHolder.tv_student_intelligence = (TextView) convertView.findViewById(R.id.tv_student_intelligence);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(getBaseContext()).load(asJsonObject.get("head").getAsString()).apply(requestOptions).into(viewHolder.iv_student_image);
            viewHolder.tv_student_title.setText(asJsonObject.get("name").getAsString());

            int sexFlag = asJsonObject.get("sex").getAsInt();
            // The icon and its visibility are reset before the flag checks because a recycled row
            // still shows the previous student's state. For example, sex 2 gives the nv2x icon and
            // sex 3 hides the icon. A value of 1, or any other value, keeps the default nan2x icon
            // visible.
            viewHolder.iv_student_sex.setImageResource(R.mipmap.nan2x);
            viewHolder.iv_student_sex.setVisibility(View.VISIBLE);
            if (sexFlag==1){
                viewHolder.iv_student_sex.setVisibility(View.VISIBLE);
            }else if (sexFlag==2){
                viewHolder.iv_student_sex.setImageResource(R.mipmap.nv2x);
            }
            else if (sexFlag==3){
                viewHolder.iv_student_sex.setVisibility(View.INVISIBLE);
            }
            int isLeader = asJsonObject.get("is_leader").getAsInt();
            // is_leader 1 shows the creator label; any other value hides it with INVISIBLE, so the
            // row keeps the label's space.
            if (isLeader==1){
                viewHolder.tv_student_is_creator.setVisibility(View.VISIBLE);
            }else {
                viewHolder.tv_student_is_creator.setVisibility(View.INVISIBLE);
            }
            // Each row needs numeric "level" and "int" fields; a missing key yields null here and
            // the bind throws.
            viewHolder.tv_student_level.setText("学员等级:Lv"+asJsonObject.get("level").getAsInt());
            viewHolder.tv_student_intelligence.setText("智力值:"+asJsonObject.get("int").getAsInt());


            return convertView;
        }
    }

    class ViewHolder {
        private ImageView iv_student_image;
        private TextView tv_student_title;
        private ImageView iv_student_sex;
        private TextView tv_student_is_creator;
        private TextView tv_student_level;
        private TextView tv_student_intelligence;
    }
}
