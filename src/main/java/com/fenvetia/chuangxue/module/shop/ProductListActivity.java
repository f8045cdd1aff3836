/*
 * Builds a two-column shop product grid. It has one tab per category, paged pull-to-refresh and
 * load-more, and keyword search. getDate first asks shopList for the category list, and createTab
 * turns it into tabs. Selecting a tab, refreshing, loading more or submitting a search all go
 * through getTabDate, which sends the current category id, page and search text. getTabDate fills
 * the shared goods array that the adapter reads directly. The current category id and page live in
 * fields and only change on the main thread, so each request reflects the latest tab, page and
 * search text.
 */
package com.fenvetia.chuangxue.module.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.user.ShopOrderActivity;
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
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Describe:商城商品列表Activity
 */

public class ProductListActivity extends BaseAppCompatActivity implements TabLayout.BaseOnTabSelectedListener {

    private TabLayout tl_type_tab;
    /**
     * Holds category ids in tab order, so index i is the id for tab i. Index 0 is 0 for the "全部"
     * tab.
     */
    private ArrayList<Integer> idList = new ArrayList<>();
    /**
     * The category id sent as category_id. It is 0 until a tab is selected, matching the "全部"
     * entry.
     */
    private int id = 0;
    private RecyclerView rl_product_list;
    /**
     * 1-based page number for the next request. It is reset to 1 by tab change, refresh and
     * search, and stepped back when a later page is empty or fails.
     */
    private int pages = 1;
    private SmartRefreshLayout srl;
    /**
     * The backing list the adapter reads on every bind and count. It is cleared for page 1 and
     * appended for later pages.
     */
    private JsonArray goods = new JsonArray();
    private EditText et_searcher;
    private String user_id;
    /**
     * The in-flight goods request, kept so a newer request can dispose it before its response
     * lands.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        bindViews();

        // When no user is cached in Constants, it is restored from the JSON stored under
        // "userData" and cached back into Constants.user for later use.
        if (Constants.user == null) {
            String data = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(data, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }


        rl_product_list.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        rl_product_list.setAdapter(new HotProduceAdapter());


        // Only categories are fetched here. Goods load once createTab selects a tab or the user
        // refreshes.
        getDate();

        ClassicsHeader header = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);

        ClassicsFooter footer = new ClassicsFooter(getBaseContext());
        footer.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(footer);


        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                pages = 1;
                getTabDate();
            }
        });

        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                // Advances before the request. onNext or onError step it back if the page comes
                // back empty or fails.
                pages++;
                getTabDate();
            }
        });

    }

    private void bindViews() {
        et_searcher = (EditText) findViewById(R.id.et_searcher);
        tl_type_tab = (TabLayout) findViewById(R.id.tl_type_tab);
        srl = (SmartRefreshLayout) findViewById(R.id.srl);
        rl_product_list = (RecyclerView) findViewById(R.id.rl_product_list);
    }




    /**
     * The request carries only user fields, no category or page, and only the "category" array of
     * the reply is read.
     */
    private void getDate() {
        HashMap map = new HashMap();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        new RetrofitUtils().getService().shopList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement jsonElement) {
                if (jsonElement.isJsonObject()) {
                    JsonArray category = jsonElement.getAsJsonObject().get("category").getAsJsonArray();

                    createTab(category);

                } else {
                    toast("无数据");
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
            }
        });
    }

    /**
     * The "全部" tab with id 0 is added first, so tab index = category index + 1 in the reply.
     */
    private void createTab(JsonArray category) {
        tl_type_tab.addTab(tl_type_tab.newTab().setText("全部"));
        idList.add(0);
        for (int i = 0; i < category.size(); i++) {
            String title = category.get(i).getAsJsonObject().get("title").getAsString();
            int category_id = category.get(i).getAsJsonObject().get("category_id").getAsInt();
            idList.add(category_id);
            tl_type_tab.addTab(tl_type_tab.newTab().setText(title));
        }
        // Registered after all tabs are added, so adding them fires no selection callbacks and no
        // requests.
        tl_type_tab.setOnTabSelectedListener(this);
        // The "position" extra indexes categories, not tabs. The default 0 selects tab 1, and
        // position 2 selects tab 3, which is idList.get(3), the third category. If that tab does
        // not exist, nothing is selected here and no goods load until a tab is picked or the list
        // refreshed.
        int position = getIntent().getIntExtra("position", 0);

        if (tl_type_tab.getTabAt(position+1) != null) {
            tl_type_tab.getTabAt(position + 1).select();
        }

        // Search is only wired once categories have loaded. Returning false lets the keyboard's
        // default handling continue.
        et_searcher.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    pages = 1;
                    getTabDate();
                }
                return false;
            }
        });
    }

    private void getTabDate() {

        // A first-page load empties the list and notifies the adapter at once, so old items vanish
        // before the reply arrives. Removal runs from the end so indices stay valid.
        if (pages == 1) {
            int size = goods.size();
            if (size > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    goods.remove(i);
                }
            }
        }

        if (rl_product_list.getAdapter() != null) {
            rl_product_list.getAdapter().notifyDataSetChanged();
        }

        HashMap map = new HashMap();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        // Sends the selected category, where 0 comes from the "全部" tab, and the page. Search text
        // is added only when non-empty.
        map.put("category_id", id);
        map.put("pages", pages);

      String  search = et_searcher.getText().toString();
        if (!search.equals("")) {
            map.put("search",search);

        }
        // Disposing the previous request stops a slower, older reply from mixing its goods into
        // the list for the newer tab, page or search.
        if (disposable != null) {
            disposable.dispose();
        }
        new RetrofitUtils().getService().shopList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                if (jsonElement.isJsonObject()) {
                    if (srl.getState() == RefreshState.Refreshing) {
                        srl.finishRefresh();
                    }
                    if (srl.getState() == RefreshState.Loading) {
                        srl.finishLoadMore();
                    }
                    JsonArray goodsList = jsonElement.getAsJsonObject().get("goods").getAsJsonArray();
                    // An empty first page just shows a toast. For an empty later page, the next
                    // case steps pages back, e.g. 3 becomes 2, so the next load-more asks for page
                    // 3 again.
                    if (goodsList.size() == 0 && pages == 1) {
                        toast("没有内容");
                        pages = 1;
                    } else if (goodsList.size() == 0 && pages > 1) {
                        pages--;
                    } else {

                        // Clears again so a first page replaces whatever the list holds when the
                        // reply arrives, rather than appending to it.
                        if (pages == 1) {

                            int size = goods.size();
                            if (size > 0) {
                                for (int i = size - 1; i >= 0; i--) {
                                    goods.remove(i);
                                }
                            }
                        }
                        for (JsonElement good : goodsList) {
                            goods.add(good);
                        }
                    }
                    if (rl_product_list.getAdapter() != null) {
                        rl_product_list.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    toast("无数据");
                }

            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
                // A failed refresh leaves pages at 1. A failed load-more steps pages back, so the
                // next attempt requests the same page.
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
     * Dispatches on view id. iv_back closes the screen and my_order opens the shop order list.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                finish();
                break;
            case R.id.my_order:
                startActivity(new Intent(this, ShopOrderActivity.class));
                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        // Maps the tab position to its category id through idList. The search box is cleared so a
        // tab switch lists the whole category.
        id = idList.get(position);
        pages = 1;
        et_searcher.setText("");
        getTabDate();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }




    /**
     * Binds each grid cell straight from goods, with no copy. It relies on getTabDate calling
     * notifyDataSetChanged after every change.
     */
    private class HotProduceAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = View.inflate(ProductListActivity.this, R.layout.sq_hot_product_list_item, null);
            return new HotProduceVH(rootView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HotProduceVH vh = (HotProduceVH) holder;
            JsonObject jsonObject = goods.get(position).getAsJsonObject();
            // The image load is skipped once isDestroy reports the activity gone. Title, price and
            // click still bind.
            if (!isDestroy(ProductListActivity.this)) {
                Glide.with(getBaseContext()).load(jsonObject.get("image").getAsString()).into(vh.iv_product_pic);

            }
            vh.tv_product_title.setText(jsonObject.get("title").getAsString());
            String price = jsonObject.get("price").getAsString();
            String money = jsonObject.get("money").getAsString();
            // Shows money first and price as credits. For example, money "10" and price "5" give
            // "￥10+5学分".
            vh.tv_product_price.setText(String.format("￥%s+%s学分", money, price));
            // Captured as final so the click listener opens ShopDetailActivity for the item bound
            // at this moment.
            final int goods_id = jsonObject.get("goods_id").getAsInt();

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ProductListActivity.this, ShopDetailActivity.class).
                            putExtra("goods_id", goods_id));
                }
            });
        }

        @Override
        public int getItemCount() {
            return goods.size();
        }

        /**
         * Caches the three child views once per inflated cell, so binding does no lookups.
         */
        class HotProduceVH extends RecyclerView.ViewHolder {

            private ImageView iv_product_pic;
            private TextView tv_product_title;
            private TextView tv_product_price;

            HotProduceVH(@NonNull View itemView) {
                super(itemView);
                iv_product_pic = (ImageView) itemView.findViewById(R.id.iv_product_pic);
                tv_product_title = (TextView) itemView.findViewById(R.id.tv_product_title);
                tv_product_price = (TextView) itemView.findViewById(R.id.tv_product_price);

            }
        }

    }
}
