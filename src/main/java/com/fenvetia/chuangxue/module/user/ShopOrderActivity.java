/*
 * Shows the signed-in user's shop orders in a paged, pull-to-refresh list filtered by five status
 * tabs, and lets the user cancel unpaid orders or confirm receipt of shipped ones. A tab change, a
 * pull-down and a load-more all go through getTabDate, which sends the tab index as the status
 * filter along with the current page number, then appends the returned JSON array to the shared
 * order array that OrderAdapter binds from. Cancel and complete buttons on rows open verifyDialog,
 * whose confirm button calls cancelOrder or completeOrder; on success both reset to page 1 and
 * reload. The fields pages and position carry the paging and filter state between these calls.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

public class ShopOrderActivity extends BaseAppCompatActivity implements TabLayout.BaseOnTabSelectedListener {

    private ImageView iv_shop_order_back;
    private TabLayout tl_order_tab;
    private RecyclerView rv_order_list;
    private SmartRefreshLayout srl;
    private Dialog waitDialog;

    /**
     * Current page number, starting at 1; load-more increments it, and onNext or onError step it
     * back when a later page comes back empty or fails.
     */
    private int pages = 1;
    /**
     * Index of the selected tab, sent unchanged as the status filter, so the first tab sends 0.
     */
    private int position = 0;
    /**
     * Rows fetched so far across all loaded pages; OrderAdapter reads it directly, so every change
     * is followed by notifyDataSetChanged.
     */
    private JsonArray order = new JsonArray();
    /**
     * Sent with every request, both as user_id and through AtoB.encode as password.
     */
    private String user_id;

    private void bindViews() {
        iv_shop_order_back = findViewById(R.id.iv_shop_order_back);
        tl_order_tab = findViewById(R.id.tl_order_tab);
        rv_order_list = findViewById(R.id.rv_order_list);
        srl = findViewById(R.id.srl);
        // Shown by completeOrder and cancelOrder while their request runs.
        waitDialog = waitDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_order);
        bindViews();

        // When no user is cached, the JSON saved under userData in shared preferences is parsed
        // back into a User and stored in Constants.user for later use before the id is read.
        if(Constants.user==null){
            String user = getSpf("userData","").toString();
            Constants.user = new Gson().fromJson(user,User.class);
            user_id = Constants.user.getUser_id();
        }else{
            user_id = Constants.user.getUser_id();
        }
        rv_order_list.setLayoutManager(new LinearLayoutManager(getBaseContext(),LinearLayoutManager.VERTICAL,false));

        // The adapter is attached before createTab starts the first load, so the
        // notifyDataSetChanged calls in getTabDate find it.
        rv_order_list.setAdapter(new OrderAdapter());

        createTab();
    }

    private void createTab() {
        tl_order_tab.addTab(tl_order_tab.newTab().setText("全部"));
        tl_order_tab.addTab(tl_order_tab.newTab().setText("待付款"));
        tl_order_tab.addTab(tl_order_tab.newTab().setText("待发货"));
        tl_order_tab.addTab(tl_order_tab.newTab().setText("已发货"));
        tl_order_tab.addTab(tl_order_tab.newTab().setText("已完成"));
        // The listener is registered only after the five tabs exist, and the tab order must match
        // the status numbers the server expects.
        tl_order_tab.addOnTabSelectedListener(this);
        tl_order_tab.getTabAt(0).select();

        ClassicsHeader classicsHeader = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        classicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(classicsHeader);

        ClassicsFooter classicsFooter = new ClassicsFooter(getBaseContext());
        classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(classicsFooter);

        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-down restarts from page 1, which makes getTabDate clear the list before
                // fetching.
                pages = 1;
                getTabDate();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Requests the next page; onNext or onError undoes this increment if that page
                // turns out empty or the request fails.
                pages += 1;
                getTabDate();
            }
        });
        // Performs the first load with position 0 and pages 1.
        getTabDate();
    }

    /**
     * Only the back arrow is handled; clicks on any other view are ignored.
     */
    public void onClick(View view){
        if(view == iv_shop_order_back ){
            onBackPressed();
            finish();
        }
    }
    /**
     * Builds the request from user_id, position and pages and merges the result into order, then
     * ends whichever refresh gesture is running.
     */
    private void getTabDate() {
        // Starting over from page 1 empties the list before the request, so rows from another tab
        // or an older load disappear at once; removal runs from the end so the remaining indexes
        // stay valid.
        if(pages == 1){
            int size = order.size();
            if(size > 0 ){
                for (int i =  size-1 ;i >= 0 ;i--){
                    order.remove(i);
                }
            }
        }
        if(rv_order_list.getAdapter()!=null)
        rv_order_list.getAdapter().notifyDataSetChanged();
        HashMap<String,Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id",user_id);
        params.put("status",position);
        params.put("pages",pages);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils
                .getService()
                .myOrder(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement response) {
                        if(!response.isJsonNull()){
                            JsonArray orderList = response.getAsJsonArray();
                            // An empty page 1 means no orders for this status, so the list shows
                            // the empty-order background instead of rows.
                            if(orderList.size() == 0 && pages == 1){
                                rv_order_list.setBackground(getResources().getDrawable(R.mipmap.no_order_bg));
                                pages = 1;
                            }else if(orderList.size()==0 && pages > 1){
                                pages--;
                            }else{
                                // Page 1 is cleared again here because another page-1 response may
                                // have filled the list after getTabDate cleared it, which would
                                // otherwise duplicate rows.
                                if(pages==1){
                                    int size = order.size();
                                    if(size > 0){
                                        for (int i = size - 1; i >= 0 ; i--) {
                                            order.remove(i);
                                        }
                                    }
                                }
                                for (JsonElement childElement : orderList) {
                                    order.add(childElement);
                                }
                                rv_order_list.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                        }else {
                            // A JSON null response leaves the list unchanged apart from this
                            // toast.
                            toast("无数据");
                        }
                        if(rv_order_list.getAdapter() != null){
                            rv_order_list.getAdapter().notifyDataSetChanged();
                        }
                        // Only the gesture that is actually running is finished, so the refresh
                        // and load-more indicators both stop.
                        if(srl.getState() == RefreshState.Refreshing){
                            srl.finishRefresh();
                        }
                        if(srl.getState() == RefreshState.Loading){
                            srl.finishLoadMore();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        if(srl.getState() == RefreshState.Refreshing){
                            srl.finishRefresh();
                        }
                        if(srl.getState() == RefreshState.Loading){
                            srl.finishLoadMore();
                            // Only a failed load-more rolls back the page, so a retry asks for the
                            // same page; a failed refresh leaves pages at 1.
                            pages--;
                        }
                    }
                });
    }


    /**
     * Binds one row per element of order, reading each row's fields by key from its JSON object.
     */
    private class OrderAdapter extends RecyclerView.Adapter{

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the item layout's root gets no layout params from the
            // RecyclerView.
            View view = View.inflate(ShopOrderActivity.this, R.layout.my_order_list_item, null);
            return new OrderVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            OrderVH vh = (OrderVH) holder;
            JsonObject current = order.get(position).getAsJsonObject();
            String order_number = current.get("order_number").getAsString();
            String order_image = current.get("image").getAsString();
            // goods_title may be JSON null and then shows as an empty title; the other keys are
            // read without such a check.
            String order_title = !current.get("goods_title").isJsonNull() ? current.get("goods_title").getAsString():"";
            String order_price = current.get("goods_price").getAsString();
            String express_price = current.get("price").getAsString();
            String order_real_support = current.get("money").getAsString();
            final int order_id = current.get("order_id").getAsInt();
            int order_num = current.get("number").getAsInt();
            int order_status = current.get("status").getAsInt();

            // Glide loads the image only while the activity is still alive.
            if(!isDestroy(ShopOrderActivity.this)){
                Glide
                        .with(getBaseContext())
                        .load(order_image)
                        .into(vh.iv_order_image);
            }
            // Holders are recycled, so both optional views are hidden first, and each status
            // branch below shows only what it needs.
            vh.tv_order_cancel.setVisibility(View.GONE);
            vh.tv_logistics_info.setVisibility(View.GONE);
            vh.tv_order_num.setText("订单号:"+order_number);

            // status: 1 awaiting payment, 2 awaiting shipment, 3 shipped, 4 completed, -1 cancelled
            if(order_status==4){
                vh.tv_order_status.setText("交易成功");
                vh.tv_order_status.setTextColor(getResources().getColor(R.color.buy_red));
            }
            if(order_status==3|order_status==2){
                vh.tv_order_status.setTextColor(getResources().getColor(R.color.daifahuo));
                if(order_status==3){
                    // The logistics line appears only when both express and express_number are
                    // present; a value that cannot be read as a string is caught and logged, and
                    // the row still renders.
                    try {
                        JsonElement tempExpress = current.get("express");
                        JsonElement tempExpressNumber = current.get("express_number");
                        if(tempExpress != null && tempExpressNumber != null){
                            String express = tempExpress.getAsString();
                            String expressNumber = tempExpressNumber.getAsString();
                            vh.tv_logistics_info.setText(String.format("%s:%s", express, expressNumber));
                            vh.tv_logistics_info.setVisibility(View.VISIBLE);
                        }

                    }catch (Exception e){
                        Log.e("ShopOrderActivity","快递参数错误");
                    }
                    vh.tv_order_status.setText("已发货");
                    vh.tv_order_cancel.setText("订单完成");
                    vh.tv_order_cancel.setVisibility(View.VISIBLE);
                    // order_id is final so the listener can capture it; confirming goes through
                    // verifyDialog with type 2 to completeOrder.
                    vh.tv_order_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyDialog(order_id,2);
                        }
                    });
                }else{
                    vh.tv_order_status.setText("待发货");
                }

            }else if(order_status==1){
                vh.tv_order_status.setText("待付款");
                vh.tv_order_status.setTextColor(getResources().getColor(R.color.daifukuan));
                vh.tv_order_cancel.setText("取消订单");
                vh.tv_order_cancel.setVisibility(View.VISIBLE);
                // Confirming goes through verifyDialog with type 1 to cancelOrder.
                vh.tv_order_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyDialog(order_id,1);
                    }
                });
            }else if(order_status==-1){
                vh.tv_order_status.setText("订单取消");
            }

            vh.tv_order_price.setText(order_price+"学分");
            vh.tv_order_quantity.setText("共"+order_num+"件商品");
            // Combines money and price to two decimals: money "12.5" and price "3" give
            // 合计:￥12.50+3.00学分; a value that is not numeric throws NumberFormatException here.
            vh.tv_order_total.setText(String.format("合计:￥%.2f+%.2f学分",Double.valueOf(order_real_support),Double.valueOf(express_price)));
            vh.tv_order_title.setText(order_title);

        }

        @Override
        public int getItemCount() {
            return order.size();
        }

        class OrderVH extends RecyclerView.ViewHolder{
            TextView tv_order_num,tv_order_status,tv_order_title,tv_order_price,tv_order_quantity,tv_order_total,tv_order_cancel,tv_logistics_info;
            ImageView iv_order_image;
            OrderVH(@NonNull View itemView) {
                super(itemView);
                tv_order_num = itemView.findViewById(R.id.tv_order_num);
                tv_order_status = itemView.findViewById(R.id.tv_order_status);
                iv_order_image = itemView.findViewById(R.id.iv_order_image);
                tv_order_title = itemView.findViewById(R.id.tv_order_title);
                tv_order_price = itemView.findViewById(R.id.tv_order_price);
                tv_order_quantity = itemView.findViewById(R.id.tv_order_quantity);
                tv_order_total = itemView.findViewById(R.id.tv_order_total);
                tv_order_cancel = itemView.findViewById(R.id.tv_order_cancel);
                tv_logistics_info = itemView.findViewById(R.id.tv_logistics_info);
            }
        }
    }

    /**
     * Any running refresh or load-more is ended before the switch, then the new tab loads from
     * page 1, and getTabDate empties the list first.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if(srl.getState() == RefreshState.Refreshing){
            srl.finishRefresh();
        }
        if(srl.getState() == RefreshState.Loading){
            srl.finishLoadMore();
        }
        position = tab.getPosition();
        pages = 1;
        getTabDate();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Asks the server to mark order_id as complete while the wait dialog is shown; the dialog is
     * dismissed in both callbacks.
     */
    private void completeOrder(int order_id){
        HashMap<String,Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id",user_id);
        params.put("order_id",order_id);
        waitDialog.show();
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().completeOrder(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement response) {
                        waitDialog.dismiss();
                        if(!response.isJsonNull()){
                            // An error of 0 means success, and the list reloads from page 1 so the
                            // order shows its new status; any other value shows the server's
                            // message.
                            if( response.getAsJsonObject().get("error").getAsInt() == 0){
                                pages = 1;
                                getTabDate();
                                toast("订单完成");
                            }else{
                                String message = response.getAsJsonObject().get("message").getAsString();
                                toast(message);
                            }
                        }else{
                            toast("无数据");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        waitDialog.dismiss();
                        toast(getString(R.string.network_error));
                    }
                });
    }
    // type 1 cancels the order, type 2 confirms receipt
    private void verifyDialog(final int order_id, final int type){
        String message = "";
        if( type == 1  ){
            message = "是否确认取消订单";
        }else  if(type == 2   ){
            message = "是否确认收货";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ShopOrderActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage(message).setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(type == 1){
                            cancelOrder(order_id);
                        }else if(type == 2 ){
                            completeOrder(order_id);
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Same flow as completeOrder, but against the cancel endpoint and with a different success
     * toast.
     */
    private void cancelOrder(int order_id){
        HashMap<String,Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id",user_id);
        params.put("order_id",order_id);
        waitDialog.show();
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().cancelOrder(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement response) {
                        waitDialog.dismiss();
                        if(!response.isJsonNull()){
                            if( response.getAsJsonObject().get("error").getAsInt() == 0){
                                pages = 1;
                                getTabDate();
                                toast("订单取消");
                            }else{
                                String message = response.getAsJsonObject().get("message").getAsString();
                                toast(message);
                            }
                        }else{
                            toast("无数据");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The wait dialog is dismissed before the base error handling runs.
                        waitDialog.dismiss();
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

}
