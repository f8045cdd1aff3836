/*
 * Shows a paged grid of courses filtered by a single request parameter whose name and value arrive
 * as intent extras. For example, the name is "keywords" with the search text, or "category_id"
 * with a numeric string. Pull-to-refresh resets the page counter to 1, load-more increments it,
 * and both call getBookList. That method's onNext either clears or appends to the shared books
 * array, which MyGridAdapter reads directly. When a load-more returns nothing or fails, the
 * counter is stepped back, so the next load-more asks for the same page again.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class BookListActivity extends BaseAppCompatActivity {

    private ImageView ib_book_list_back;
    private GridView gv_book_list_gv;
    private RelativeLayout rl_book_list_title_bar;
    private MyGridAdapter myGridAdapter;
    private SmartRefreshLayout srl;

    /**
     * One-based page number sent with every request. onNext treats 1 as "replace the list" and any
     * higher value as "append to it".
     */
    private int pages = 1;
    /**
     * Filter parameter name and value taken from the intent. They are put into the request map as
     * a single extra entry.
     */
    String key, value;
    /**
     * Results accumulated across pages. The adapter reads this array directly, so it is emptied
     * and refilled in place and then followed by notifyDataSetChanged.
     */
    private JsonArray books = new JsonArray();
    private String user_id;
    /**
     * Extra names that callers use to pass the filter pair into this screen.
     */
    public static String BOOK_LIST_KEY = "key";
    public static String BOOK_LIST_VALUE = "value";

    private void bindViews() {
        rl_book_list_title_bar = findViewById(R.id.rl_book_list_title_bar);
        ib_book_list_back = findViewById(R.id.ib_book_list_back);
        gv_book_list_gv = findViewById(R.id.gv_book_list_gv);
        srl = findViewById(R.id.srl);

        // The id passed here comes from MyGridAdapter.getItemId, which is the course's course_id,
        // narrowed back to an int for the extra.
        gv_book_list_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BookListActivity.this, ReadActivity.class);
                intent.putExtra("course_id", (int) id);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        key = getIntent().getStringExtra(BOOK_LIST_KEY);
        value = getIntent().getStringExtra(BOOK_LIST_VALUE);
        bindViews();
        // Every request needs user_id. If the shared Constants.user is not loaded, it is rebuilt
        // from the JSON saved under "userData" in preferences.
        if (Constants.user == null) {
            String userData = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userData, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        myGridAdapter = new MyGridAdapter();
        gv_book_list_gv.setAdapter(myGridAdapter);
        // The refresh header hides its last-refresh time. The header and footer get the same
        // background colour as the screen.
        ClassicsHeader header = new ClassicsHeader(getBaseContext()).setEnableLastTime(false);
        header.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshHeader(header);
        ClassicsFooter footer=new ClassicsFooter(getBaseContext());
        footer.setBackgroundColor(getResources().getColor(R.color.background_1));
        srl.setRefreshFooter(footer);
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Refresh always restarts at page 1, so onNext clears the existing books before
                // adding the new ones.
                pages = 1;
                getBookList();
            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The counter is advanced before the request. onNext undoes it on an empty page,
                // and onError undoes it on failure.
                pages++;
                getBookList();
            }
        });
        // First load, made with pages still at its initial value of 1.
        getBookList();
    }

    private void getBookList() {
        // Each request carries user_id, the user id passed through AtoB.encode under "password",
        // the filter pair and the page number.
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id", user_id);
        params.put(key, value);
        params.put("pages", pages);
        // The call runs on the io scheduler, and the result is delivered on the main thread
        // because onNext and onError touch views and the adapter.
        new RetrofitUtils().getService().getBookList(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Whichever indicator is active (refresh or load-more) is closed, so the
                        // same handler serves both kinds of request.
                        if(srl.getState()== RefreshState.Refreshing){
                            srl.finishRefresh();
                        }
                        if(srl.getState()== RefreshState.Loading){
                            srl.finishLoadMore();
                        }
                        // The response body is expected to be a JSON array of course objects.
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        // For page 1 the old list is emptied in place. Removing from the last
                        // index down keeps the remaining indices valid while elements shift.
                        if (pages == 1) {
                            int size = books.size();
                            if (size > 0) {
                                for (int i = size - 1; i >= 0; i--) {
                                    books.remove(i);
                                }
                            }
                        }
                        // Three cases, for example: page 1 returns [] → toast, and notify so the
                        // grid shows empty; page 3 returns [] → pages goes back to 2, so the next
                        // load-more asks for 3 again; a non-empty page → its items are appended.
                        if (jsonArray.size() == 0 && pages == 1) {
                            toast("暂无数据");
                            pages = 1;
                            myGridAdapter.notifyDataSetChanged();
                        } else if (jsonArray.size() == 0 && pages > 1) {
                            pages--;
                            toast("没有更多了");
                        } else {
                            for (JsonElement book : jsonArray) {
                                books.add(book);
                            }
                            if (gv_book_list_gv.getAdapter() != null) {
                                myGridAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // Only a failed load-more rolls the page back. A failed refresh leaves
                        // pages at 1.
                        if(srl.getState()== RefreshState.Refreshing){
                            srl.finishRefresh();
                        }
                        if(srl.getState()== RefreshState.Loading){
                            srl.finishLoadMore();
                            pages--;
                        }
                    }
                });
    }

    /**
     * Leaves the screen when the view with the back-button id is clicked.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_book_list_back:
                onBackPressed();
                finish();
                break;
        }
    }


    /**
     * Adapts the shared books array to grid cells. getItemId exposes each course_id, so the
     * item-click listener in bindViews receives it.
     */
    private class MyGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Reads course_id from the object at this position; for example, {"course_id": 42,
            // ...} gives 42.
            return books.get(position).getAsJsonObject().get("course_id").getAsInt();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated only when there is no recycled view. Its child views are
            // cached in a holder stored as the view's tag, so later binds skip findViewById.
            final JsonObject courseJsonObject = books.get(position).getAsJsonObject();
            MyGridViewHolder holder;
            if (convertView == null) {
                holder = new MyGridViewHolder();
                convertView = View.inflate(BookListActivity.this, R.layout.mygridview_item_layout, null);
                holder.iv_books_sort_item_image = convertView.findViewById(R.id.iv_books_sort_item_image);
                holder.tv_books_sort_item_title = convertView.findViewById(R.id.tv_books_sort_item_title);
                holder.tv_books_sort_item_category = convertView.findViewById(R.id.tv_books_sort_item_category);
                holder.tv_books_sort_item_read = convertView.findViewById(R.id.tv_books_sort_item_read);
                convertView.setTag(holder);
            } else {
                holder = (MyGridViewHolder) convertView.getTag();
            }
            // Each course object must supply image, title, category and read. The read count is
            // shown as a decimal string.
            Glide.with(BookListActivity.this)
                    .load(courseJsonObject.get("image").getAsString())
                    .into(holder.iv_books_sort_item_image);
            holder.tv_books_sort_item_title.setText(courseJsonObject.get("title").getAsString());
            holder.tv_books_sort_item_category.setText(courseJsonObject.get("category").getAsString());
            holder.tv_books_sort_item_read.setText(String.valueOf(courseJsonObject.get("read").getAsInt()));
            // The listener is set again on every bind because a recycled cell may now show a
            // different course. A non-empty href opens the web view; otherwise ReadActivity opens
            // with the course_id.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!courseJsonObject.get("href").getAsString().equals("")) {
                        Intent intent = new Intent(BookListActivity.this, WebviewActivity.class);
                        intent.putExtra("href", courseJsonObject.get("href").getAsString());
                        startActivity(intent);
                    } else {
                        //  跳转到书籍详情页
                        Intent intent = new Intent(BookListActivity.this, ReadActivity.class);
                        intent.putExtra("course_id", courseJsonObject.get("course_id").getAsInt());
                        startActivity(intent);
                    }

                }
            });
            return convertView;
        }
    }

    /**
     * Caches a grid cell's image and three text views between binds.
     */
    class MyGridViewHolder {
        ImageView iv_books_sort_item_image;
        TextView tv_books_sort_item_title, tv_books_sort_item_category, tv_books_sort_item_read;
    }
}
