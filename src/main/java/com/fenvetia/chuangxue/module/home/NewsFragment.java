/*
 * Shows a paged news list for one category in a RecyclerView inside a SmartRefreshLayout, with
 * argument position 0 meaning no category filter. getNewsList requests the current page;
 * pull-to-refresh resets page to 1 and load-more increments it. The response handler clears
 * newsList on page 1, appends new items, or rolls page back when a later page is empty or the
 * request fails. The adapter reads newsList directly, so each change is followed by
 * notifyDataSetChanged. Tapping an item opens NewsDetailActivity by news_id, or WebviewActivity
 * when the item has a non-empty href.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.BaseFragment;
import com.fenvetia.chuangxue.module.books.WebviewActivity;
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

public class NewsFragment extends BaseFragment {
    /**
     * Argument key for the category id sent as category_id.
     */
    public static String POSITION = "position";

    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private SmartRefreshLayout srl;
    /**
     * View type of the headline row; getItemViewType also compares positions with it, so only
     * position 0 gets the large layout.
     */
    private final int BIG_VIEW = 0;
    /**
     * Page to request, starting at 1; rolled back when a later page is empty or fails so the same
     * page is requested again.
     */
    private int page = 1;
    /**
     * Stays 0 when no arguments are given, and then getNewsList sends no category_id.
     */
    private int position;
    private String user_id;

    /**
     * All items loaded so far, in display order; the adapter binds rows from it by index.
     */
    JsonArray newsList = new JsonArray();
    /**
     * The most recently received page.
     */
    JsonArray tempArray = new JsonArray();
    /**
     * Holds in-flight list requests so onDestroyView can cancel them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news, container,false);
        // With no cached user, rebuilds it from the JSON stored under userData and caches it in
        // Constants.
        if (Constants.user == null) {
            String userStr = getSpf("userData","").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userStr, User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        srl = view.findViewById(R.id.srl);
        initRecycleView(view);
        getNewsList();
        ClassicsHeader header = new ClassicsHeader(getContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);
        ClassicsFooter footer = new ClassicsFooter(getContext());
        footer.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(footer);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Refresh asks for page 1 again, and the response then replaces the whole list.
                page = 1;
                getNewsList();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Example: after pages 1 and 2, load-more asks for page 3; if it returns nothing,
                // page goes back to 2.
                page ++;
                getNewsList();
            }
        });
        return view;
    }

    private void getNewsList(){
        HashMap<String, Object> par = new HashMap<>();
        // Category 0 omits the filter, so the unfiltered list is requested.
        if(position != 0){
            par.put("category_id", position);
        }
        par.put("pages", page);
        par.put("password", AtoB.encode(user_id));
        par.put("user_id", user_id);
        new RetrofitUtils().getService().getNewsList(par)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull JsonElement jsonElement) {
                        // Closes whichever indicator started this request; the first load from
                        // onCreateView is in neither state, so the layout is left alone.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        // On page 1 the old items are dropped before new ones are added, so a
                        // refresh replaces instead of appending.
                        if(page == 1){
                            int size = newsList.size();
                            if(size > 0){
                                // Removes from the end because each JsonArray.remove shifts later
                                // items down.
                                for(int i = size - 1 ; i >= 0;i --){
                                    newsList.remove(i);
                                }
                            }
                        }
                        tempArray = jsonElement.getAsJsonArray();
                        // An empty first page leaves the list empty, shows a toast and redraws so
                        // old rows disappear.
                        if(tempArray.size() == 0 && page == 1){
                            toast("没有资讯");
                            if(recyclerView.getAdapter() != null){
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }else if(tempArray.size() == 0 && page > 1){
                            page --;
                        }
                        else{
                            // Appends in server order after the existing items.
                            for (JsonElement temp:tempArray){
                                newsList.add(temp);
                            }
                            if(recyclerView.getAdapter() != null){
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // On failure the indicators close as on success and a failed later page is
                        // rolled back; a failed refresh keeps the old list, since nothing was
                        // cleared.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        if (page > 1) {
                            page --;
                        }
                    }
                });
    }

    public void initRecycleView(View view){
        recyclerView = view.findViewById(R.id.rv_news);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Adds a default divider; the one added below with a custom drawable is drawn as well,
        // because RecyclerView draws every added decoration.
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), linearLayoutManager.getOrientation()));
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        MyRecycleViewAdapter myRecycleViewAdapter  = new MyRecycleViewAdapter();
        //分隔线
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.big_divider_huise));
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(myRecycleViewAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        // clear cancels pending requests but leaves the container usable, so a recreated view can
        // add new ones.
        disposables.clear();
        super.onDestroyView();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * recycleView的适配器
     */
    private class MyRecycleViewAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The headline row is inflated without a parent; other rows are inflated against the
            // parent without attaching, as RecyclerView attaches them itself.
            if(viewType == BIG_VIEW){
                View view = View.inflate(getContext(), R.layout.news_big_item_layout, null);
                return new BigViewHolder(view);
            }else {
                View inflate =  LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item_layout, parent, false);
                return new ViewHolder(inflate);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each item must carry news_id, image, title, category_title, created_at and hit,
            // since both row types read all of them.
            final JsonObject newsObject = newsList.get(position).getAsJsonObject();
            final int news_id = newsList.get(position).getAsJsonObject().get("news_id").getAsInt();
            if(holder.getItemViewType() == BIG_VIEW){
                BigViewHolder viewHolder = (BigViewHolder)holder;
                // Loads the image only while the fragment has a context, as it may be detached
                // when a row is bound.
                if(getContext() != null){
                    Glide.with(getContext()).load(newsObject.get("image").getAsString())
                            .into(viewHolder.iv_news_big_image);
                }
                viewHolder.tv_news_big_title.setText(newsObject.get("title").getAsString());
                viewHolder.tv_new_big_category.setText(newsObject.get("category_title").getAsString());
                viewHolder.tv_new_big_time.setText(newsObject.get("created_at").getAsString());
                viewHolder.tv_view_num.setText(String.valueOf(newsObject.get("hit").getAsInt()));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing or empty href opens the in-app detail screen by id; otherwise
                        // the link opens in WebviewActivity.
                        if(newsObject.get("href") == null || newsObject.get("href").getAsString().equals("")){
                            Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                            intent.putExtra(NewsDetailActivity.ID,news_id);
                            startActivity(intent);
                        }else {
                            // 有标签
                            Intent intent = new Intent(getActivity(), WebviewActivity.class);
                            intent.putExtra("href",newsObject.get("href").getAsString());
                            startActivity(intent);
                        }
                    }
                });
            }else {
                ViewHolder viewHolder = (ViewHolder)holder;
                if(getContext() != null){
                    Glide.with(getContext()).load(newsObject.get("image").getAsString())
                            .into(viewHolder.iv_news_image);
                }
                viewHolder.tv_news_title.setText(newsObject.get("title").getAsString());
                viewHolder.tv_new_tag.setText(newsObject.get("category_title").getAsString());
                viewHolder.tv_news_time.setText(newsObject.get("created_at").getAsString());
                viewHolder.tv_view_num.setText(String.valueOf(newsObject.get("hit").getAsInt()));
                // Regular rows hide their own divider view, leaving separation to the item
                // decorations.
                viewHolder.tv_news_item_divider.setVisibility(View.GONE);


                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(newsObject.get("href") == null || newsObject.get("href").getAsString().equals("")){
                            Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                            intent.putExtra(NewsDetailActivity.ID,news_id);
                            startActivity(intent);
                        }else {
                            // 有标签
                            Intent intent = new Intent(getActivity(), WebviewActivity.class);
                            intent.putExtra("href",newsObject.get("href").getAsString());
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Follows newsList, so it is 0 until the first page arrives.
            return newsList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first item uses the headline layout; every other position is type 1.
            if(position == BIG_VIEW){
                return BIG_VIEW;
            }else {
                return 1;
            }
        }

        /**
         * 大头条
         */
        public class BigViewHolder extends RecyclerView.ViewHolder{
            /**
             * Views of the headline layout, looked up once per holder.
             */
            ImageView iv_news_big_image;
            TextView tv_news_big_title;
            TextView tv_new_big_category;
            TextView tv_new_big_time;
            TextView tv_view_num;
            BigViewHolder(View itemView) {
                super(itemView) ;
                iv_news_big_image = itemView.findViewById(R.id.iv_news_big_image);
                tv_news_big_title = itemView.findViewById(R.id.tv_news_big_title);
                tv_new_big_category = itemView.findViewById(R.id.tv_new_big_category);
                tv_new_big_time = itemView.findViewById(R.id.tv_new_big_time);
                tv_view_num = itemView.findViewById(R.id.tv_view_num);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            /**
             * Views of the regular row layout, looked up once per holder.
             */
            ImageView iv_news_image;
            TextView tv_news_title;
            TextView tv_new_tag;
            TextView tv_news_time;
            TextView tv_view_num;
            TextView tv_news_item_divider;
            ViewHolder(View itemView) {
                super(itemView) ;
                iv_news_image = itemView.findViewById(R.id.iv_news_image);
                tv_news_title = itemView.findViewById(R.id.tv_news_title);
                tv_new_tag = itemView.findViewById(R.id.tv_new_tag);
                tv_news_time = itemView.findViewById(R.id.tv_news_time);
                tv_news_item_divider = itemView.findViewById(R.id.tv_news_item_divider);
                tv_view_num = itemView.findViewById(R.id.tv_view_num);
            }
        }
    }
}
