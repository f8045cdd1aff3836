/*
 * Shows a paged, pull-to-refresh list of messages of one type as one page of the message
 * ViewPager. getMsgList posts pages, type and the user identity, then merges the returned JSON
 * array into msgList, which is the single list MsgRecycleViewAdapter reads. pages is shared: the
 * refresh listener resets it to 1, load-more increments it, and the response handlers roll it back
 * when a later page is empty or fails. Tapping a row opens MsgDetailActivity for a result; when it
 * returns RESULTCODE, page 1 reloads and getTab redraws the tab titles with unread counts. Request
 * subscriptions are collected in disposables and cleared in onDestroyView.
 */
package com.fenvetia.chuangxue.module.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fragment showing one page of the message list for a given message type.
 */
@SuppressLint("ValidFragment")
public class MsgFragment extends BaseFragment {
    /**
     * Argument key, with the string "type", whose int value is stored in type.
     */
    public static final String POSITION = "type";

    private int type;
    private String user_id;

    private OnFragmentInteractionListener mListener;

    private RecyclerView recyclerView;

    private SmartRefreshLayout srl;

    /**
     * Page number sent to the server, starting at 1; page 1 replaces the list, and higher pages
     * append to it.
     */
    private int pages = 1;

    /**
     * Backing data for the adapter. It is emptied in place rather than replaced, so the adapter
     * always reads the same instance.
     */
    JsonArray msgList = new JsonArray();

    /**
     * Null when the no-argument constructor was used; getTab then fetches the adapter from the
     * activity.
     */
    MsgListActivity.MsgViewPagerAdapter msgViewPagerAdapter;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public MsgFragment() {
    }

    public MsgFragment(MsgListActivity.MsgViewPagerAdapter msgViewPagerAdapter) {
        this.msgViewPagerAdapter = msgViewPagerAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type stays 0, which matches no label case in onBindViewHolder.
        if (getArguments() != null) {
            type = getArguments().getInt(POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_msg, container, false);

        if (Constants.user == null){
            String userStr = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userStr, User.class);
            user_id = Constants.user.getUser_id();
        }else{
            user_id = Constants.user.getUser_id();
        }

        srl = (SmartRefreshLayout) view.findViewById(R.id.srl);

        initRecycleView(view);

        ClassicsHeader header = new ClassicsHeader(getContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);

        ClassicsFooter footer = new ClassicsFooter(getContext());
        footer.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(footer);

        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resetting to 1 makes onNext clear msgList before adding the fresh first page.
                pages = 1;
                getMsgList();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The page is advanced before the request; onNext or onError undoes this when the
                // page is empty or the request fails.
                pages++;
                getMsgList();
            }
        });
        getMsgList();
        return view;

    }

    private void getMsgList(){
        Map<String , Object> params = new HashMap<String, Object>();
        params.put("pages",pages);
        params.put("type",type);
        params.put("user_id",user_id);
        params.put("password", AtoB.encode(user_id));
//        创建 RetrofitUtils 的实例对象
        RetrofitUtils mRetrofitUtils = new RetrofitUtils();
        mRetrofitUtils.getService().getMsgList(params).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Tracked so that onDestroyView can cancel a request still in flight.
                disposables.add(d);
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                // Ends whichever indicator, refresh or load-more, started this request.
                if (srl.getState() == RefreshState.Refreshing){
                    srl.finishRefresh();
                }
                if (srl.getState() == RefreshState.Loading){
                    srl.finishLoadMore();
                }

                // Removal runs from the end so indices don't shift: with 3 items it removes 2, 1,
                // then 0.
                if (pages == 1){
                    int size = msgList.size();
                    if (size >0) {
                        for (int i = size-1 ; i >= 0 ; i--) {
                            msgList.remove(i);
                        }
                    }
                }

                JsonArray datas = jsonElement.getAsJsonArray();

                // An empty first page leaves the list cleared, so the adapter is notified to show
                // no rows.
                if (datas.size() == 0 && pages == 1){
                    pages = 1;
                    // the list was cleared above, so the adapter must be told
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }else if (datas.size() == 0 && pages > 1) {
                    // An empty later page means there is no more data; the increment is undone so
                    // the next load-more asks for the same page again, and the list is unchanged.
                    pages--;
                }else{
                    // New items are appended in the order the server returned them.
                    Iterator<JsonElement> iterator = datas.iterator();
                    while (iterator.hasNext()) {
                        JsonElement next = iterator.next();
                        msgList.add(next);
                    }

                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
                // A failure ends both indicators and rolls back a load-more page so a retry asks
                // for it again; on page 1 the current list is kept.
                if (srl.getState() == RefreshState.Refreshing){
                    srl.finishRefresh();
                }
                if (srl.getState() == RefreshState.Loading){
                    srl.finishLoadMore();
                }
                if (pages > 1){
                    pages--;
                }
            }
        });

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // Cancels pending list and tab requests so their callbacks don't touch a destroyed view;
        // clear keeps the container usable if the view is created again.
        disposables.clear();
        super.onDestroyView();
    }

    private class MsgRecycleViewAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.msg_list_item_layout, null);
            MyViewHolder viewHolder = new MyViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

             // Each row is read from msgList at bind time, so it reflects the latest merge.
             JsonObject data = msgList.get(position).getAsJsonObject();
             MyViewHolder viewHolder = (MyViewHolder) holder;

             // Both branches set visibility because holders are recycled, and the unread tip
             // (is_read 0) would otherwise carry over to another row.
             if (data.get("is_read").getAsInt() == 0) {
             viewHolder.tv_tips.setVisibility(View.VISIBLE);
             }else {
             viewHolder.tv_tips.setVisibility(View.GONE);
             }

            // The click reads the id from msgList at the bound position when tapped.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getBaseContext(), MsgDetailActivity.class);
                    intent.putExtra(MsgDetailActivity.ID,msgList.get(position).getAsJsonObject().get("id").getAsInt());
                    // Started from the fragment, so the result arrives at this fragment's
                    // onActivityResult.
                    startActivityForResult(intent,MsgDetailActivity.REQUESTCODE);
                }
            });

             // A non-empty image URL loads with a circle crop. An empty one cancels any pending
             // Glide load on the recycled view and shows a grey fill, so an earlier row's picture
             // doesn't appear.
             if (!data.get("image").getAsString().equals("")){
                 RequestOptions requestOptions = RequestOptions.circleCropTransform();

                 Glide.with(getContext()).load(data.get("image").getAsString())
                     .apply(requestOptions)
                     .into(viewHolder.iv_msg_list_image);
             }else {
                 Glide.with(getContext()).clear(viewHolder.iv_msg_list_image);
                 viewHolder.iv_msg_list_image.setImageDrawable(new ColorDrawable(0xFFDDDDDD));
             }

             viewHolder.tv_msg_list_title.setText(data.get("title").getAsString());
             // The label comes from the fragment's type, not from each item, so every row in this
             // page shows the same label.
             switch (type) {
             case 1:
             viewHolder.tv_msg_list_type.setText("系统消息");
             break;
             case 2:
             viewHolder.tv_msg_list_type.setText("学院消息");
             break;
             case 3:
             viewHolder.tv_msg_list_type.setText("社团消息");
             break;
             case 4:
             viewHolder.tv_msg_list_type.setText("班级消息");
             break;
             default:
             break;
             }
             viewHolder.tv_msg_list_time.setText(data.get("time").getAsString());
        }

        @Override
        public int getItemCount() {
            return msgList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder{
            ImageView iv_msg_list_image;
            TextView tv_msg_list_title;
            TextView tv_msg_list_type;
            TextView tv_msg_list_time;
            TextView tv_tips;

            MyViewHolder(View itemView) {
                super(itemView);
                iv_msg_list_image = (ImageView) itemView.findViewById(R.id.iv_msg_list_image);

                tv_msg_list_title = (TextView) itemView.findViewById(R.id.tv_msg_list_title);

                tv_msg_list_type = (TextView) itemView.findViewById(R.id.tv_msg_list_type);

                tv_msg_list_time = (TextView) itemView.findViewById(R.id.tv_msg_list_time);

                tv_tips = (TextView) itemView.findViewById(R.id.tv_tips);
            }
        }

        
    }

    private void initRecycleView(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_msg_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(),
            DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Vertical is already the LinearLayoutManager default, so this line doesn't change the
        // layout.
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        MsgRecycleViewAdapter adapter = new MsgRecycleViewAdapter();

        // A second vertical decoration using big_divider_huise; both dividers are drawn between
        // rows.
        DividerItemDecoration bigDividerItemDecoration = new DividerItemDecoration(getContext(),
            DividerItemDecoration.VERTICAL);

        bigDividerItemDecoration.setDrawable(
            getResources().getDrawable(R.drawable.big_divider_huise));

        recyclerView.addItemDecoration(bigDividerItemDecoration);

        recyclerView.setAdapter(adapter);

    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return with RESULTCODE, sent by the detail screen's back handling, triggers a
        // refresh of the tab counts and a reload from page 1.
        if (requestCode == MsgDetailActivity.REQUESTCODE && resultCode == MsgDetailActivity.RESULTCODE) {
            getTab();
            pages = 1;
            getMsgList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 获取消息种类 以及  消息未读数
    private void getTab() {
        Map<String , Object> params = new HashMap<String, Object>();
        params.put("user_id",user_id);
        params.put("password", AtoB.encode(user_id));
        RetrofitUtils mRetrofitUtils = new RetrofitUtils();
        mRetrofitUtils.getService().getMsgType(params).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                // Each tab title is "title(unread_count)", in response order; for example, a title
                // X with 3 unread becomes "X(3)".
                ArrayList<String> tabs = new ArrayList<>();
                JsonArray typeArray= jsonElement.getAsJsonArray();
                for (int i = 0 ; i< typeArray.size() ;  i++){
                    tabs.add(typeArray.get(i).getAsJsonObject().get("title").getAsString()+"("+typeArray.get(i).getAsJsonObject().get("unread_count").getAsInt()+")");
                }

                // Falls back to the adapter of the activity's vp_msg_list ViewPager when none was
                // passed in the constructor.
                if (msgViewPagerAdapter == null) {
                    msgViewPagerAdapter = (MsgListActivity.MsgViewPagerAdapter) ((ViewPager) getActivity().findViewById(R.id.vp_msg_list)).getAdapter();
                }
                // Replacing tabList and notifying makes the ViewPager redraw its tab titles.
                msgViewPagerAdapter.tabList = tabs;
                msgViewPagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
            }
        });
    }
}
