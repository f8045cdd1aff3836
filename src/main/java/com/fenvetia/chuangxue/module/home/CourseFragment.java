/*
 * Shows a list of courses for one tab, picked by the integer type read from the arguments, and
 * lets the user exchange a course in tab 1 by entering a password. onCreateView finds the user id,
 * builds the RecyclerView and adapter, starts the course request and builds the wait dialog. The
 * request later replaces the shared course array, which the inner adapter reads for both its count
 * and its rows. An exchange click opens a password dialog; checkPassword runs, then duihuan only
 * if the check passes, and after a successful exchange the list is fetched again. Every request's
 * Disposable goes into one CompositeDisposable, which onDestroyView clears.
 */
package com.fenvetia.chuangxue.module.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.BaseFragment;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class CourseFragment extends BaseFragment {

    /**
     * Argument key under which the tab type is passed; onCreate reads it into type.
     */
    public static final String POSITION = "position";


    private RecyclerView rv_msg_list;
    /**
     * Tab type from the arguments, 0 when none are given. Type 1 enables the exchange button, 2
     * also shows the reading count label, and 2 or 3 show the reading period and earned credits.
     */
    private int type;
    private TextView tv_reading;
    JsonArray courseList;
    /**
     * Course rows from the last successful list response. It starts empty, so getItemCount returns
     * 0 until the first reply, and each reload replaces it whole rather than editing it.
     */
    private JsonArray course = new JsonArray();
    /**
     * Blocking progress dialog shown across the exchange requests. It is built in onCreateView, so
     * it exists before any click can show it and before onDestroyView checks it.
     */
    private Dialog waitDialog;
    private String user_id;
    /**
     * Holds every request subscription so onDestroyView can cancel all pending ones at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public CourseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments type keeps its default of 0, which hides every optional row element.
        if (getArguments() != null) {
            type = getArguments().getInt(POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_course, container, false);
        // When no user is cached globally, it is rebuilt with Gson from the JSON that getSpf
        // returns for userData and stored back in Constants.user, so the next view creation skips
        // the parsing.
        if (Constants.user == null) {
            String userData = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userData, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // initRecycleView assigns tv_reading and rv_msg_list, which onNext later writes to.
        initRecycleView(view);
        getCourseList();
        // The wait dialog is only built here; nothing shows it until checkPassword runs.
        waitDialog();
        return view;

    }

    /**
     * Requests the courses for the current type. The body carries type, user_id and the value
     * AtoB.encode produces from user_id under the key password; checkPassword and duihuan send the
     * same pair.
     */
    private void getCourseList() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", type);
        String password_hash = AtoB.encode(user_id);
        map.put("password",password_hash);
        map.put("user_id",user_id);
        new RetrofitUtils().getService().getCourseType(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Replaces the array the adapter reads. If the reply has no course member,
                        // get returns null and this line throws instead of updating the list.
                        course = jsonElement.getAsJsonObject().get("course").getAsJsonArray();
                        // Only type 2 shows the count; a reply with 5 courses puts 5 into the
                        // label text.
                        if(type == 2){
                            tv_reading.setText("当前在读课程"+course.size()+"个");
                            tv_reading.setVisibility(View.VISIBLE);
                        }else {
                            tv_reading.setVisibility(View.GONE);
                        }
                        // notifyDataSetChanged is enough because getItemCount and onBindViewHolder
                        // read course directly, so they pick up the new array.
                        if(rv_msg_list.getAdapter() !=null){
                            rv_msg_list.getAdapter().notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        // On failure course keeps its previous rows.
                        toast(getString(R.string.network_error));
                    }
                });
    }

    /**
     * Finds the list and the count label in the inflated layout, then sets a vertical layout
     * manager, two dividers and the adapter.
     */
    private void initRecycleView(View view) {
        rv_msg_list = view.findViewById(R.id.rv_msg_list);
        tv_reading = view.findViewById(R.id.tv_reading);
        //1.LayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        //设置一下布局管理器
        rv_msg_list.setLayoutManager(linearLayoutManager);//没有这一句是不能把条目item显示到相应的recycleView中的
        /**
         * 设置分割线
         */
        rv_msg_list.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        //让LayoutManager滑动的方式变成竖直方向的
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // A second divider drawn with big_divider_huise is added on top of the default one above,
        // so each gap gets both.
        CrsRecycleViewAdapter adapter = new CrsRecycleViewAdapter();
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.big_divider_huise));
        rv_msg_list.addItemDecoration(decoration);
        //给rv_msg_list(控件)设置适配器
        rv_msg_list.setAdapter(adapter);
    }

    /**
     * 密码验证
     *
     * @param password
     */
    private void checkPassword(String password,int course_id) {
        // Shown here and kept up if the check passes, because duihuan dismisses it only after the
        // exchange reply; every failure path in this method dismisses it instead.
        waitDialog.show();
        HashMap<String, Object> map = new HashMap<>();
        String password_hash = AtoB.encode(user_id);
        map.put("password",password_hash);
        map.put("user_id", user_id);
        // The typed password goes under the key password_hash, while password carries the encoded
        // user id as in the other requests.
        map.put("password_hash",password);
        new RetrofitUtils().getService().duihuanPassword(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // An error field of 0 means the password was accepted and the exchange
                        // proceeds; any other value shows the server's message and stops the
                        // chain.
                        if(jsonElement.getAsJsonObject().get("error").getAsInt() == 0){
                            duihuan(course_id);
                        }else{
                            toast(jsonElement.getAsJsonObject().get("message").getAsString());
                            if(waitDialog.isShowing()){
                                waitDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        toast(getString(R.string.network_error));
                        if(waitDialog.isShowing()){
                            waitDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 对换智力值课程
     * @param course_id
     */
    private void duihuan(int course_id) {
        HashMap<String, Object> map = new HashMap<>();
        // Second step of the exchange, reached only from checkPassword after the password was
        // accepted.
        map.put("course_id",course_id);
        String password_hash = AtoB.encode(user_id);
        map.put("password",password_hash);
        map.put("user_id",user_id);
        new RetrofitUtils().getService().duihuanCourse(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // On success the list is fetched again, so each row's now_number counter
                        // and the limit check captured in its click listener are rebuilt from
                        // fresh data.
                        if(jsonElement.getAsJsonObject().get("error").getAsInt() == 0){
                            toast("兑换成功");
                            getCourseList();
                        }else{
                            toast(jsonElement.getAsJsonObject().get("message").getAsString());
                        }
                        // Dismissed on both outcomes because this is the last step of the exchange
                        // chain.
                        if(waitDialog.isShowing()){
                            waitDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        toast(getString(R.string.network_error));
                        if(waitDialog.isShowing()){
                            waitDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Forwards the uri to the host listener when one is set; otherwise does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener stops the detached fragment from calling into its former host.
        mListener = null;
    }
    private OnFragmentInteractionListener mListener;
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Adapter over the fragment's course field. It holds no list of its own, so replacing course
     * and notifying it is how the list changes.
     */
    private class CrsRecycleViewAdapter extends RecyclerView.Adapter{

        /**
         * 1.得到item的视图（布局）
         * 相当于adapter中的getView，不过他利用viewholderitem重复利用
         * @param parent 将要显示所有item布局的容器，就是recycleView
         * @param viewType 有多个布局时候，通过viewType 区分（int过滤）
         * @return
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows created here are later reused for other positions, so onBindViewHolder has to
            // reset any view state it changes.
            View view = View.inflate(getContext(), R.layout.course_list_item_layout, null);
            CrsViewHolder viewHolder = new CrsViewHolder(view);
            return viewHolder;
        }

        /**
         * 2.将具体数据绑定到每个item的view上
         * 相当于指定listview的mAdapter.getView(i,v,viewGoup)
         * @param holder 建立ViewHolder对象时传入的view
         * @param position 当前item的位置
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each course object must contain title, intellect, need_credits, get_credits and
            // color; if one is missing, get returns null and the bind throws.
            JsonObject jsonElement = course.get(position).getAsJsonObject();
            CrsViewHolder crsViewHolder = (CrsViewHolder) holder;
            crsViewHolder.tv_course_item_title.setText(jsonElement.get("title").getAsString());
            crsViewHolder.tv_course_item_int.setText("奖励智力值:"+jsonElement.get("intellect").getAsString());
            crsViewHolder.tv_course_item_need.setText("课程兑换所需:"+jsonElement.get("need_credits").getAsString()+"分");//学分
            crsViewHolder.tv_course_item_total.setText("总共奖励学分:"+jsonElement.get("get_credits").getAsString()+"分");//学分
            crsViewHolder.tv_course_item_day.setText("每日阅读所需时间:1分钟");
            //此段代码设置课程item上的颜色 1代表橙色, 2, 代表蓝色, 3代表紫色, 4代表红色
            int color = jsonElement.get("color").getAsInt();
            // Color codes 1 to 4 each pick a row background and a matching exchange-button
            // background; any other code leaves both as they were.
            if(color==1){
                crsViewHolder.itemView.setBackground(getResources().getDrawable(R.mipmap.kc12x));
                crsViewHolder.tv_course_item_duihuan.setBackground(getResources().getDrawable(R.drawable.orange_yuanbian_bg));
            }else if(color==2){
                crsViewHolder.itemView.setBackground(getResources().getDrawable(R.mipmap.kc22x));
                crsViewHolder.tv_course_item_duihuan.setBackground(getResources().getDrawable(R.drawable.lanse_yuanbian_bg));
            }else if(color==3){
                crsViewHolder.itemView.setBackground(getResources().getDrawable(R.mipmap.kc32x));
                crsViewHolder.tv_course_item_duihuan.setBackground(getResources().getDrawable(R.drawable.zi_yuanbian_bg));
            }else if(color == 4){
                crsViewHolder.itemView.setBackground(getResources().getDrawable(R.mipmap.kc42x));
                crsViewHolder.tv_course_item_duihuan.setBackground(getResources().getDrawable(R.drawable.hong_yuanbian_bg));
            }

            //设置点击
            if(type == 1 && position !=0){//智力对换
                // For type 1 every row except the first gets the exchange button and a counter.
                // With type 1, position 0 falls to the else branch below, which hides all three
                // optional views.
                crsViewHolder.tv_course_item_duihuan.setVisibility(View.VISIBLE);
                // These values are captured by the click listener, so the limit check uses the
                // counts from this bind. For example, now_number 3 and max_number 3 show (3/3),
                // and a click only shows the limit toast.
                int course_id = jsonElement.get("course_id").getAsInt();
                int max_number = jsonElement.get("max_number").getAsInt();
                int now_number = jsonElement.get("now_number").getAsInt();
                crsViewHolder.tv_course_item_time.setText("已兑换:"+"("+now_number+"/"+max_number+")");
                crsViewHolder.tv_course_item_time.setVisibility(View.VISIBLE);
                //兑换
                crsViewHolder.tv_course_item_duihuan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(now_number>=max_number){
                            toast("已达到最大兑换数");
                            return;
                        }

                        // Inflated without a parent because AlertDialog places it through setView.
                        View pass = LayoutInflater.from(getContext()).inflate(R.layout.password_dialog_layout, null);

                        EditText etPassword = pass.findViewById(R.id.et_duihuan_password);
                        new AlertDialog.Builder(getContext(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle("请输入交换密码")
                                .setView(pass)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String password = etPassword.getText().toString();
                                        // An empty entry is rejected locally and no request is
                                        // sent; the dialog still closes, because the positive
                                        // button dismisses it.
                                        if(!password.equals("")){
                                            checkPassword(password,course_id);
                                        }else {
                                            toast("请输入交换密码!");
                                        }
                                    }
                                })
                                .setNegativeButton("取消",null)
                                .show();
                    }
                });

            }else {
                // Types 2 and 3 show the reading period as start_time-end_time and the credits
                // earned so far, and keep the exchange button hidden.
                if(type == 2 || type == 3){
                    crsViewHolder.tv_course_item_duihuan.setVisibility(View.GONE);
                    crsViewHolder.tv_course_item_time.setText("阅读周期："+jsonElement.get("start_time").getAsString()+"-"+jsonElement.get("end_time").getAsString());
                    crsViewHolder.tv_course_item_time.setVisibility(View.VISIBLE);
                    crsViewHolder.tv_course_item_have.setText("已获得"+jsonElement.get("now_get_credits").getAsString()+"学分");
                    crsViewHolder.tv_course_item_have.setVisibility(View.VISIBLE);
                    crsViewHolder.tv_course_item_duihuan.setVisibility(View.GONE);
                }else {
                    // Any other type, or type 1 at position 0, hides all three optional views.
                    crsViewHolder.tv_course_item_time.setVisibility(View.GONE);
                    crsViewHolder.tv_course_item_have.setVisibility(View.GONE);
                    crsViewHolder.tv_course_item_duihuan.setVisibility(View.GONE);
                }

            }
        }

        /**3.得到item的总数
         * 相当于adapter的getCount方法
         */
        @Override
        public int getItemCount() {
            // Follows the current course array, so it is 0 before the first reply.
            return course.size();
        }
        /**
         *  4.创建Viewholder中每个Item的控件管理者
         *  将item中的每一个控件都查找一遍
         *  并且储存起来
         */
        public class CrsViewHolder extends RecyclerView.ViewHolder{
            /**
             * Row views are looked up once per holder, so binding only sets text, backgrounds and
             * visibility.
             */
            TextView tv_course_item_title,tv_course_item_int,tv_course_item_need,tv_course_item_total,
                    tv_course_item_day,tv_course_item_duihuan,tv_course_item_time,tv_course_item_have,tv_reading;

            public CrsViewHolder(@NonNull View itemView) {
                super(itemView);
                //此处查找控件！
                tv_course_item_title = itemView.findViewById(R.id.tv_course_item_title);
                tv_course_item_int = itemView.findViewById(R.id.tv_course_item_int);
                tv_course_item_need = itemView.findViewById(R.id.tv_course_item_need);
                tv_course_item_total = itemView.findViewById(R.id.tv_course_item_total);
                tv_course_item_day = itemView.findViewById(R.id.tv_course_item_day);
                tv_course_item_duihuan = itemView.findViewById(R.id.tv_course_item_duihuan);
                tv_course_item_time = itemView.findViewById(R.id.tv_course_item_time);
                tv_course_item_have = itemView.findViewById(R.id.tv_course_item_have);
                tv_reading = itemView.findViewById(R.id.tv_reading);
            }
        }

    }

    /**
     * Builds the progress dialog. Back and outside touches cannot dismiss it, so only the request
     * callbacks and onDestroyView close it.
     */
    private void waitDialog() {
        waitDialog = new Dialog(getContext());
        waitDialog.setContentView(R.layout.item_wait_dialog);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDestroyView() {
        // clear disposes the pending requests so no callback writes to views of the destroyed
        // layout. Unlike dispose, it leaves the container usable when the view is created again.
        disposables.clear();
        // Dismissing here keeps a showing dialog from outliving the view. This relies on
        // onCreateView having built waitDialog.
        if(waitDialog.isShowing()){
            waitDialog.dismiss();
        }
        super.onDestroyView();
    }
}
