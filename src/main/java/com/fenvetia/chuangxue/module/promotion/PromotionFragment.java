/*
 * Shows a paged list of promotion events that the user can refresh by pulling down and extend by
 * pulling up. The page field is the shared cursor: refresh and onResume reset it to 1 and
 * load-more increments it. getPromotion sends page with the user id and, from the reply, decides
 * whether to replace the list, append to it or roll the page back. Replies land in promotionArray,
 * which PromotionAdapter reads for every row, and tapping a row opens EventDetailActivity for that
 * event's activity_id. Subscriptions are collected in a CompositeDisposable and cleared when the
 * view is destroyed.
 */
package com.fenvetia.chuangxue.module.promotion;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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

import java.util.HashMap;

/**
 * Fragment listing promotion events with pull-to-refresh and paged loading.
 * Use the {@link PromotionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PromotionFragment extends BaseFragment implements View.OnClickListener{

    private RelativeLayout rl_change_password_title_bar;
    private TextView tv_promotion_my_promotion;
    private ListView lv_promotion_promotion_list;
    private SmartRefreshLayout srl;
    /**
     * 1-based page number sent as "pages"; it runs ahead of the loaded rows only while a load-more
     * request is pending or after one has succeeded.
     */
    private int page = 1;
    private PromotionAdapter promotionAdapter;
    /**
     * Holds every row loaded so far across pages. The same instance is emptied and refilled rather
     * than replaced, so the adapter always reads the current data.
     */
    private JsonArray promotionArray = new JsonArray();
    /**
     * Collects each request's Disposable so onDestroyView can cancel replies that would otherwise
     * touch destroyed views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private OnFragmentInteractionListener mListener;
    private String user_id;

    public PromotionFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method creating a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment PromotionFragment.
     */
    public static PromotionFragment newInstance(String param1, String param2) {
        PromotionFragment fragment = new PromotionFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setStatusBarColor(getActivity(),R.color.white);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_promotion, container, false);
        // Rebuilds the cached user from the "userData" JSON when Constants.user is null, so
        // user_id is known before the first request.
        if (Constants.user==null){
            String jsonUser = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(jsonUser, User.class);
            user_id = Constants.user.getUser_id();

        }else {
            user_id = Constants.user.getUser_id();
        }
        rl_change_password_title_bar = (RelativeLayout) view.findViewById(R.id.rl_change_password_title_bar);
        tv_promotion_my_promotion = (TextView) view.findViewById(R.id.tv_promotion_my_promotion);
        lv_promotion_promotion_list = (ListView) view.findViewById(R.id.lv_promotion_promotion_list);
        tv_promotion_my_promotion.setOnClickListener(this);
        srl = (SmartRefreshLayout) view.findViewById(R.id.srl);
        promotionAdapter = new PromotionAdapter();
        lv_promotion_promotion_list.setAdapter(promotionAdapter);
        // Header and footer share the background_1 colour; the header hides its last-refresh time.
        ClassicsHeader header = new ClassicsHeader(getContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);
        ClassicsFooter classicsFooter = new ClassicsFooter(getContext());
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(classicsFooter);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                // A refresh always starts over from page 1, which makes the reply replace the
                // list.
                page = 1;
                getPromotion();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // The page is raised before the request; the reply handler or the error handler
                // lowers it again if nothing was loaded.
                page++;
                getPromotion();
            }
        });
        getPromotion();
        return view;
    }

    /**
     * Forwards to the listener only when one is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment reloads from page 1, so rows appended by load-more are
        // replaced by the first page.
        page = 1;
        getPromotion();
    }

    private void getPromotion() {
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("user_id", user_id);
        hashMap.put("pages", page);
        new RetrofitUtils().getService()
                .getPromotion(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Only the indicator that is actually running is stopped; a load started
                        // from onCreateView or onResume runs with neither active.
                        if (srl.getState()== RefreshState.Refreshing){
                            srl.finishRefresh();
                        }
                        if (srl.getState()==RefreshState.Loading){
                            srl.finishLoadMore();
                        }
                        JsonArray asJsonArray = jsonElement.getAsJsonArray();
                        // Page 1 replaces the list. The old rows are removed from last to first,
                        // so each remove(i) takes the current last element and no index shifts.
                        if (page==1){
                            int size = promotionArray.size();
                            if (size>0){
                                for (int i = size-1;i>=0;i--){
                                    promotionArray.remove(i);
                                }
                            }

                        }
                        // There are three outcomes. An empty page 1 shows a toast and notifies the
                        // adapter so the cleared list is drawn empty. An empty later page undoes
                        // the increment: if page 3 returns nothing, page goes back to 2 and the
                        // next pull-up asks for 3 again. Otherwise the rows are appended and the
                        // adapter is notified.
                        if (asJsonArray.size()==0&&page==1){
                            toast("没有活动");
                            page=1;
                            promotionAdapter.notifyDataSetChanged();
                        }else if (asJsonArray.size()==0&&page>1){
                            page--;
                        } else {
                            for (JsonElement promotion : asJsonArray) {
                                promotionArray.add(promotion);

                            }
                            if (promotionAdapter!=null){
                                promotionAdapter.notifyDataSetChanged();
                            }

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // On a failed load-more the page is stepped back so the same page is
                        // requested again. A failed refresh leaves page at 1 and keeps the old
                        // rows, since rows are only cleared on success.
                        if (srl.getState()== RefreshState.Refreshing){
                            srl.finishRefresh();
                        }
                        if (srl.getState()==RefreshState.Loading){
                            srl.finishLoadMore();
                            page--;
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Clearing disposes every tracked request so no reply reaches srl or the adapter after the
        // views are gone. The container stays usable for requests made when the view is created
        // again.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.tv_promotion_my_promotion:
                toast("敬请期待...");
                break;
        }

    }

    private class PromotionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return promotionArray.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the event JSON.
            return i;
        }

        @Override
        public long getItemId(int i) {
            // The server's activity_id serves as the row id.
            JsonObject asJsonObject = promotionArray.get(i).getAsJsonObject();
            int activity_id = asJsonObject.get("activity_id").getAsInt();
            return activity_id;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            JsonObject asJsonObject = promotionArray.get(i).getAsJsonObject();
            int activity_id = asJsonObject.get("activity_id").getAsInt();
            // A fresh row is inflated on every call and convertView is not reused, so each bind
            // also creates a new click listener.
            convertView = View.inflate(getContext(),R.layout.promotion_list_item_layout,null);
            ImageView iv_promotion_item_image = (ImageView) convertView.findViewById(R.id.iv_promotion_item_image);
            TextView tv_promotion_promotion_name = (TextView) convertView.findViewById(R.id.tv_promotion_promotion_name);
            TextView tv_promotion_promotion_number = (TextView) convertView.findViewById(R.id.tv_promotion_promotion_number);
            TextView tv_promotion_promotion_time = (TextView) convertView.findViewById(R.id.tv_promotion_promotion_time);
            TextView tv_promotion_promotion_draw = (TextView) convertView.findViewById(R.id.tv_promotion_promotion_draw);
            // The image, title, number, time1 and time2 keys must each be present as a string, or
            // the bind throws.
            String image = asJsonObject.get("image").getAsString();
            Glide.with(getContext()).load(image).into(iv_promotion_item_image);
            String title = asJsonObject.get("title").getAsString();
            tv_promotion_promotion_name.setText(title);
            String number = asJsonObject.get("number").getAsString();
            tv_promotion_promotion_number.setText(number);
            String time1 = asJsonObject.get("time1").getAsString();
            tv_promotion_promotion_time.setText(time1);
            String time2 = asJsonObject.get("time2").getAsString();
            tv_promotion_promotion_draw.setText(time2);
            // The captured activity_id is sent as the "activity_id" extra that EventDetailActivity
            // reads, where -1 means it was missing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), EventDetailActivity.class);
                    intent.putExtra("activity_id",activity_id);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Callback through which this fragment passes interactions to its host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
