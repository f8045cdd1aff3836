/*
 * A review list screen with pull-to-refresh and load-more. onCreate sets a vertical layout,
 * attaches ReviewAdapter, and gives the header and footer the same background_1 styling as the
 * reply list. The refresh listener sets pages to 1 and the load-more listener increments it;
 * neither makes a request or finishes the indicator. The adapter always reports five rows and
 * binds no data, so each row keeps what review_list_item_layout defines. Tapping the back icon
 * calls onBackPressed.
 */
package com.fenvetia.chuangxue.module.user;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class ReviewActivity extends BaseAppCompatActivity {
    private ImageView iv_review_back;
    private SmartRefreshLayout srl;
    private RecyclerView rv_review_list;

    private void bindViews(){
        iv_review_back = (ImageView) findViewById(R.id.iv_review_back);
        srl = (SmartRefreshLayout) findViewById(R.id.srl);
        rv_review_list = (RecyclerView) findViewById(R.id.rv_review_list);
    }

    /**
     * 1-based page counter. It is changed only by the refresh and load-more listeners and is read
     * nowhere else.
     */
    private int pages = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        bindViews();
        rv_review_list.setLayoutManager(new LinearLayoutManager(this));
        rv_review_list.setAdapter(new ReviewAdapter());

        // Header hides its last-updated time. Header and footer both use background_1 to match the
        // screen.
        ClassicsHeader classicsHeader = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        classicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(classicsHeader);
        ClassicsFooter classicsFooter = new ClassicsFooter(getBaseContext());
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(classicsFooter);
        //下拉刷新接口
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-down only resets the page counter.
                pages = 1;

            }
        });
        //上拉加载接口
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Pull-up only advances the page counter.
                pages++;

            }
        });



    }

    /**
     * Only the back icon id is handled; any other view id falls through and does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_review_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Row count is the constant 5, and binding only casts the holder. The view fields are looked
     * up but never filled.
     */
    private class ReviewAdapter extends RecyclerView.Adapter{

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.review_list_item_layout, parent, false);
            return new ReviewViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ReviewViewHolder viewHolder = (ReviewViewHolder) holder;

        }

        @Override
        public int getItemCount() {
            return 5;
        }
        /**
         * Caches the image, title and phone views of one review_list_item_layout row.
         */
        class ReviewViewHolder extends RecyclerView.ViewHolder{
            ImageView iv_item_image;
            TextView tv_item_title;
            TextView tv_item_phone;
            public ReviewViewHolder(@NonNull View itemView) {
                super(itemView);
                iv_item_image = (ImageView) itemView.findViewById(R.id.iv_item_image);
                tv_item_title = (TextView) itemView.findViewById(R.id.tv_item_title);
                tv_item_phone = (TextView) itemView.findViewById(R.id.tv_item_phone);
            }
        }
    }
}
