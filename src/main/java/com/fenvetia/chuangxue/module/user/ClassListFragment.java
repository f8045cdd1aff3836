/*
 * Shows one paged list of class members for a single type, using the same getMyClass service. The
 * request sends user_id, its AtoB encoding, the type and a page number. newInstance stores the
 * type in the arguments, onCreate reads it back, and onCreateView wires the ListView adapter and
 * the refresh layout before fetching page 1. Each reply's children are appended to the children
 * field, which ClassAdapter reads live for both row count and content. A page-1 reply clears that
 * field first. The pages counter rises on each load-more and drops back when a page returns empty
 * or a load-more fails.
 */
package com.fenvetia.chuangxue.module.user;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

public class ClassListFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the type.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Forwarded to by onButtonPressed only while non-null; onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Type taken from the arguments and sent as the "type" field; without arguments it stays null.
     */
    private String mParam1;

    /**
     * Rows accumulated across pages. The adapter reads this object directly, so it is changed in
     * place and never replaced.
     */
    JsonArray children = new JsonArray();

    private ListView lv_class_fragment_list;

    public ClassListFragment() {
        // Required empty public constructor
    }

    /**
     * The type goes through setArguments rather than a constructor, so it survives when the
     * framework re-creates the fragment through the empty constructor.
     */
    public static ClassListFragment newInstance(String param1) {
        ClassListFragment fragment = new ClassListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    /**
     * Set in onCreateView and used by every later getList call.
     */
    private ClassAdapter classAdapter;
    private String user_id;
    private SmartRefreshLayout srl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_list, container, false);

        // Same restore step as the activity: on first use, the cached user is rebuilt from the
        // stored "userData" JSON.
        if (Constants.user == null) {
            String spf = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(spf,User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }

        lv_class_fragment_list = (ListView) view.findViewById(R.id.lv_class_fragment_list);
        // The adapter is attached before the first fetch, so notifyDataSetChanged in onNext always
        // has a list to redraw.
        classAdapter = new ClassAdapter();
        lv_class_fragment_list.setAdapter(classAdapter);

        srl = view.findViewById(R.id.srl);
        // Pull-down refresh is off; only load-more is started by the user, so the onRefresh
        // handler below is not reached by a pull.
        srl.setEnableRefresh(false);
        // The header and footer need a Context; they are skipped if the fragment has none at this
        // point.
        if (getContext() != null) {
            ClassicsHeader mClassicsHeader = new ClassicsHeader(getContext());
            mClassicsHeader.setEnableLastTime(false);
            mClassicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
            srl.setRefreshHeader(mClassicsHeader);

            ClassicsFooter mClassicsFooter = new ClassicsFooter(getContext());
            mClassicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
            srl.setRefreshFooter(mClassicsFooter);

        }
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {


            }
        });
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // The counter is raised before the request so getList asks for the next page;
                // onNext or onError lower it again if that page is empty or fails.
                pages++;
                getList();
            }
        });

        // First load with pages still at 1.
        getList();

        return view;
    }

    /**
     * 1-based page number sent as "pages"; it keeps its value between calls.
     */
    private int pages = 1;
    /**
     * Collects the subscriptions so onDestroyView can drop replies that arrive after the views are
     * gone.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Sends the current page request for this type and merges the reply into children.
     */
    private void getList() {
        HashMap hashMap = new HashMap();


        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("user_id", user_id);
        hashMap.put("type", mParam1);
        // Stored as an Integer in the map, next to the string fields.
        hashMap.put("pages", pages);

        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService()
                .getMyClass(hashMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registers each request so disposables.clear() in onDestroyView can
                        // cancel it.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Finishes the spinner before reading the rows, so the spinner also stops
                        // when the page turns out to be empty.
                        if (srl.getState() == RefreshState.Refreshing) {
                            srl.finishRefresh();
                        }
                        if (srl.getState() == RefreshState.Loading) {
                            srl.finishLoadMore();
                        }
                        // This local array shadows the field, which is why the field is reached as
                        // ClassListFragment.this.children below.
                        JsonArray children = jsonElement.getAsJsonObject().get("children").getAsJsonArray();

                        // A page-1 reply replaces the old rows. Removal runs from the last index
                        // down so indexes stay valid; a size of 3 removes 2, then 1, then 0.
                        if (pages == 1) {
                            int size = ClassListFragment.this.children.size();
                            if (size > 0) {
                                int starPosition = size - 1;
                                for (int i = starPosition; i >= 0; i--) {
                                    ClassListFragment.this.children.remove(i);
                                }
                            }
                        }

                        // Three outcomes. An empty first page shows a "no content" toast. An empty
                        // later page undoes the increment, so pages 3 returning nothing drops back
                        // to 2 and the next load-more asks for 3 again. Otherwise the rows are
                        // appended and the list redraws.
                        if ( children.size() == 0 && pages == 1) {
                            toast("没有内容");
                            pages = 1;
                        }else if (children.size() == 0 && pages > 1) {
                            pages --;
                        } else {
                            for (JsonElement child : children) {
                                ClassListFragment.this.children.add(child);
                            }
                            if (classAdapter != null) {
                                classAdapter.notifyDataSetChanged();
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        // Without an activity, the spinner state is left untouched.
                        if (getActivity() != null) {
                            if (srl.getState() == RefreshState.Refreshing) {
                                srl.finishRefresh();
                            }
                            // A failed load-more lowers the counter, so a retry requests the same
                            // page again.
                            if (srl.getState() == RefreshState.Loading) {
                                srl.finishLoadMore();
                                pages--;
                            }
                        }
                    }
                });
    }

    /**
     * Passes the uri to the listener only when one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * clear() disposes pending requests but keeps the container usable, so a re-created view can
     * add new subscriptions to it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    /**
     * Caches one row's child views; it is stored on the row through setTag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        ImageView iv_class_list_item_icon;//头像
        TextView tv_class_list_item_name;//recommend_id
        ImageView iv_class_list_item_sex;//性别
        TextView tv_class_list_item_real;//是否实名
        TextView tv_class_list_item_phone;//手机
        TextView tv_class_list_item_iq;//智值
        TextView tv_class_list_item_team_number;//团队人数
        TextView tv_class_list_item_team_iq;//团队智值
    }

    /**
     * Row count comes from children.size(); getItem and getItemId both return the position itself.
     */
    private class ClassAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return children.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A new row is inflated and its holder built only when no recycled view is offered;
            // otherwise the holder is read back from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.class_fragment_list_layout, null);
                vh = new ViewHolder();

                vh.iv_class_list_item_icon = (ImageView) convertView.findViewById(R.id.iv_class_list_item_icon);
                vh.tv_class_list_item_name = (TextView) convertView.findViewById(R.id.tv_class_list_item_name);
                vh.iv_class_list_item_sex = (ImageView) convertView.findViewById(R.id.iv_class_list_item_sex);
                vh.tv_class_list_item_real = (TextView) convertView.findViewById(R.id.tv_class_list_item_real);
                vh.tv_class_list_item_phone = (TextView) convertView.findViewById(R.id.tv_class_list_item_phone);
                vh.tv_class_list_item_iq = (TextView) convertView.findViewById(R.id.tv_class_list_item_iq);
                vh.tv_class_list_item_team_number = (TextView) convertView.findViewById(R.id.tv_class_list_item_team_number);
                vh.tv_class_list_item_team_iq = (TextView) convertView.findViewById(R.id.tv_class_list_item_team_iq);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Each row reads its keys from the child object at this position, and every key read
            // must be present.
            String icon = children.get(position).getAsJsonObject().get("head_image").getAsString();
            RequestOptions options = RequestOptions.circleCropTransform();
            Glide.with(convertView.getContext()).load(icon)
                    .apply(options)
                    .into(vh.iv_class_list_item_icon);
            vh.iv_class_list_item_icon.setVisibility(View.VISIBLE);

            String name = children.get(position).getAsJsonObject().get("recommend_id").getAsString();
            vh.tv_class_list_item_name.setText(name);

            int sex = children.get(position).getAsJsonObject().get("sex").getAsInt();
            // A sex value of 2 selects nv2x; any other value selects nan2x.
            if (sex == 2) {
                vh.iv_class_list_item_sex.setImageResource(R.mipmap.nv2x);
            } else {
                vh.iv_class_list_item_sex.setImageResource(R.mipmap.nan2x);
            }
            int is_real = children.get(position).getAsJsonObject().get("is_real").getAsInt();
            // An is_real of 0 shows "未实名" on the orange shape; any other value shows "已实名" on the
            // green one.
            if (is_real == 0) {
                vh.tv_class_list_item_real.setText("未实名");
                vh.tv_class_list_item_real.setBackground(getResources().getDrawable(R.drawable.shape_real_name_bg_orange));
            } else {
                vh.tv_class_list_item_real.setText("已实名");
                vh.tv_class_list_item_real.setBackground(getResources().getDrawable(R.drawable.shape_real_name_bg_green));
            }
            String phone = children.get(position).getAsJsonObject().get("mobile").getAsString();
            vh.tv_class_list_item_phone.setText(phone);

            // it_basic fills the iq view, while the child's number and total_int fill the team
            // count and team iq views.
            int it_basic = children.get(position).getAsJsonObject().get("it_basic").getAsInt();
            vh.tv_class_list_item_iq.setText(String.valueOf(it_basic));

            int number = children.get(position).getAsJsonObject().get("number").getAsInt();
            vh.tv_class_list_item_team_number.setText(String.valueOf(number));


            int total_int = children.get(position).getAsJsonObject().get("total_int").getAsInt();
            vh.tv_class_list_item_team_iq.setText(String.valueOf(total_int));
            return convertView;
        }
    }
}
