/*
 * Shows the signed-in user's feedback questions as a paged list with pull-to-refresh and
 * load-more. onCreate resolves user_id from Constants.user or the stored "userData" JSON, sets up
 * the list and refresh widgets, then fetches page 1. Each fetch posts user_id,
 * AtoB.encode(user_id) and the current pages value. The returned array goes into the shared
 * replyArray, which the adapter reads directly, and pages is stepped back when a load-more returns
 * nothing or fails. Tapping a row opens ReplyDetailsActivity for its question_id, and the delete
 * icon confirms, calls deleteReply and on success reloads from page 1.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.Map;

/*
 * 问题反馈
 * */
public class ReplyActivity extends BaseAppCompatActivity {
    private ImageView iv_back;
    private RecyclerView rv_reply_list;
    private SmartRefreshLayout srl;
    private String user_id;
    /**
     * Backing store for the adapter. The same instance is cleared and refilled, so the adapter
     * never has to be replaced.
     */
    private JsonArray replyArray = new JsonArray();
    /**
     * 1-based page sent to the server. Refresh resets it to 1 and load-more raises it before the
     * request; the handlers lower it again when that page comes back empty or fails.
     */
    private int pages = 1;

    private void bindViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_reply_list = (RecyclerView) findViewById(R.id.rv_reply_list);
        srl = (SmartRefreshLayout) findViewById(R.id.srl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        bindViews();
        // Constants.user is a shared static. When it is null it is rebuilt from the "userData"
        // preference JSON and stored back, so both branches end with user_id taken from the same
        // object.
        if (Constants.user == null) {
            String userStr = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userStr, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // initView installs the adapter and refresh listeners before the first request, so the
        // response can notify the adapter that already exists.
        initView();
        getReplyList();
    }

    /**
     * Fetches page `pages` for user_id. Page 1 replaces the contents of replyArray; any later page
     * is appended to it.
     */
    private void getReplyList() {
        Map<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("pages", pages);
        new RetrofitUtils().getService().getReplyList(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        //判断是否正在刷新或加载
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        if (value.isJsonArray()) {
                            JsonArray replyList = value.getAsJsonArray();
                            // Page 1 means a fresh load (first open, pull-down or after a delete),
                            // so the old rows are dropped. Removing from the last index down keeps
                            // each remaining index valid while the array shrinks.
                            if (pages == 1) {
                                int size = replyArray.size();
                                if (size > 0) {
                                    for (int i = size - 1; i >= 0; i--) {
                                        replyArray.remove(i);
                                    }
                                }
                            }
                            // Three cases. An empty page 1 toasts and leaves the list empty. An
                            // empty later page undoes the increment, so from pages 3 it goes back
                            // to 2 and the next pull-up asks for 3 again. Otherwise every element
                            // is appended.
                            if (replyList.size() == 0 && pages == 1) {
                                toast("没有内容");
                                pages = 1;
                            } else if (replyList.size() == 0 && pages > 1) {
                                pages--;
                            } else {
                                for (JsonElement object : replyList) {
                                    replyArray.add(object);
                                }
                            }
                            // The adapter reads replyArray live, so a full notify is enough to
                            // redraw both the replaced and the appended rows.
                            if (rv_reply_list.getAdapter() != null) {
                                rv_reply_list.getAdapter().notifyDataSetChanged();
                            }
                        } else {
                            // A non-array reply leaves replyArray and the pages value unchanged.
                            toast("无数据");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        //判断是否正在刷新或加载
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                            // Only a failed load-more rolls pages back. A failed refresh or first
                            // load keeps pages at 1.
                            pages--;
                        }
                        // Indicators are finished before delegating, so a failed request does not
                        // leave the header or footer spinning.
                        super.onError(e);
                    }
                });
    }


    /**
     * Wires the list to ReplyAdapter and sets up the refresh header and footer. Pull-down reloads
     * page 1 and pull-up requests the next page.
     */
    private void initView() {
        rv_reply_list.setLayoutManager(new LinearLayoutManager(this));
        rv_reply_list.setAdapter(new ReplyAdapter());
        // Header hides its last-updated time. Header and footer both use background_1 so they
        // match the screen.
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
                pages = 1;
                getReplyList();
            }
        });
        //上拉加载接口
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                pages++;
                getReplyList();
            }
        });
    }

    /**
     * The back icon calls onBackPressed and then finish.
     */
    public void onClick(View view) {
        if (view == iv_back) {
            onBackPressed();
            finish();
        }
    }

    /**
     * Each row is built from the JSON object at the same position in replyArray, and the row count
     * is always replyArray.size().
     */
    private class ReplyAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.reply_list_item_layout, parent, false);
            return new ReplyViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ReplyViewHolder viewHolder = (ReplyViewHolder) holder;
            // Expects every element to be a JSON object with content, time, question_id and
            // is_back fields readable as string, string, int and int.
            JsonObject jsonObject = replyArray.get(position).getAsJsonObject();
            String content = jsonObject.get("content").getAsString();
            String time = jsonObject.get("time").getAsString();
            int question_id = jsonObject.get("question_id").getAsInt();
            int is_back = jsonObject.get("is_back").getAsInt();
            viewHolder.tv_title.setText(content);
            // Only is_back equal to 1 counts as answered. Any other value shows the unanswered
            // label.
            if (is_back == 1) {
                viewHolder.tv_status.setText("已回复");
            } else {
                viewHolder.tv_status.setText("未回复");
            }
            viewHolder.tv_time.setText(time);
            // Listeners are set again on every bind, so a recycled holder always acts on the
            // question_id of the row it now shows.
            viewHolder.iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteTips(question_id);
                }
            });
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ReplyActivity.this, ReplyDetailsActivity.class).putExtra("question_id", question_id));
                }
            });
        }

        @Override
        public int getItemCount() {
            return replyArray.size();
        }

        /**
         * Caches the four row views so binding does not repeat the findViewById lookups.
         */
        class ReplyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_title;
            private TextView tv_time;
            private TextView tv_status;
            private ImageView iv_delete;

            public ReplyViewHolder(@NonNull View itemView) {
                super(itemView);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                tv_status = (TextView) itemView.findViewById(R.id.tv_status);
                iv_delete = (ImageView) itemView.findViewById(R.id.iv_delete);
            }
        }
    }


    /**
     * Asks for confirmation before deleting question_id. Only the positive button sends
     * deleteReply, with the same user_id and AtoB.encode(user_id) pair used by the list request.
     */
    private void deleteTips(int question_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReplyActivity.this
                , AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        AlertDialog dlg = builder
                .setCancelable(true)
                .setMessage("确认删除?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("question_id", question_id);
                        map.put("password", AtoB.encode(user_id));
                        map.put("user_id", user_id);
                        new RetrofitUtils().getService().deleteReply(map).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new BaseObserver<JsonElement>() {

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);

                                    }

                                    @Override
                                    public void onNext(JsonElement jsonElement) {
                                        // An error value of 0 resets to page 1 and reloads, so the
                                        // deleted row disappears. Any other value shows the
                                        // server's message, and a JSON null shows the no-data
                                        // toast.
                                        if (!jsonElement.isJsonNull()) {
                                            if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                                                pages = 1;
                                                getReplyList();
                                                toast("删除成功");
                                            } else {
                                                toast(jsonElement.getAsJsonObject().get("message").getAsString());
                                            }
                                        } else {
                                            toast("无数据");
                                        }
                                    }
                                });

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel only closes the dialog; no request is made.
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dlg.show();


    }
}
