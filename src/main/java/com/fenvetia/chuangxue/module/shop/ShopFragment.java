/*
 * Shows a shop screen whose banner, hot-goods grid and horizontal category row are all filled from
 * one network response. onCreateView binds the views, resolves the user id, attaches both adapters
 * and the refresh layout, then calls getShop. getShop fetches the data on an io thread and, on the
 * main thread, replaces the three shared JsonArrays that both adapters and setBanner read, then
 * refreshes the lists and rebuilds the banner. Banner clicks decode an href of the form
 * "type|value" to choose which activity to open. Each request's subscription is kept in a
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.fenvetia.chuangxue.module.shop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.fenvetia.chuangxue.module.books.BookListActivity;
import com.fenvetia.chuangxue.module.books.ReadActivity;
import com.fenvetia.chuangxue.module.home.MsgDetailActivity;
import com.fenvetia.chuangxue.module.home.NewsActivity;
import com.fenvetia.chuangxue.module.home.NewsDetailActivity;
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
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The three arrays start empty, so each adapter reports zero items until the first response
     * arrives. getShop assigns new array instances instead of changing these, and the adapters
     * read the fields at bind time, so they always see the latest data.
     */
    private JsonArray bannerArray = new JsonArray();
    private JsonArray goodsArray = new JsonArray();
    private JsonArray categoryArray = new JsonArray();

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private RecyclerView rv_productType;
    private RecyclerView rv_hotProduct;
    private Banner banner;
    private GridLayoutManager gridLayoutManager;
    private SmartRefreshLayout srl;
    private LinearLayout ll_sq_root;
    private RelativeLayout rl_user_title_bar;
    private String user_id;
    /**
     * Holds each request's Disposable so onDestroyView can cancel pending requests. clear() leaves
     * the container usable, so a view created again can add new requests to it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public ShopFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShopFragment.
     */
    public static ShopFragment newInstance(String param1, String param2) {
        // Both strings go into the arguments Bundle so onCreate can read them back, including when
        // the system recreates the fragment from saved state.
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Cached root view, reused by later onCreateView calls instead of inflating the layout again.
     */
    View inflate;

    private void bindViews(View inflate) {
        rl_user_title_bar = inflate.findViewById(R.id.rl_user_title_bar);
        srl = inflate.findViewById(R.id.srl);
        banner = inflate.findViewById(R.id.banner);
        rv_hotProduct = inflate.findViewById(R.id.rv_hotProduct);
        rv_productType = inflate.findViewById(R.id.rv_productType);
        ll_sq_root = inflate.findViewById(R.id.ll_sq_root);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        if (inflate == null) {
            inflate = inflater.inflate(R.layout.fragment_shop, container, false);
        }
        // A reused root may still be attached to the previous container. It is detached first
        // because adding a view that already has a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) inflate.getParent();
        if (parent != null) {
            parent.removeView(inflate);
        }
        // Runs on every call; on a cached root findViewById returns the same children, so the
        // fields stay consistent.
        bindViews(inflate);

        setStatusBarColor(getActivity(), R.color.white);
        // When no user is cached, it is rebuilt from the JSON saved under "userData" and stored in
        // Constants.user so other code can see it. user_id must be set here because getShop builds
        // its request from it.
        if (Constants.user == null) {
            Object userJson = getSpf("userData", "");
            Constants.user = new Gson().fromJson(userJson.toString(), User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }

        //热门商品
        rv_hotProduct.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The adapter is attached before any data exists; with goodsArray empty getItemCount
        // returns 0 until onNext refreshes it.
        rv_hotProduct.setAdapter(new HotProduceAdapter());

        //商品分类
        gridLayoutManager = new GridLayoutManager(getContext(), 1);
        // Span count 1 with horizontal orientation gives a single scrolling row.
        // ProduceTypeAdapter sets each item to a quarter of the screen width, so about four
        // categories are visible at once.
        gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        rv_productType.setLayoutManager(gridLayoutManager);
        rv_productType.setAdapter(new ProduceTypeAdapter());

        // getContext is null while the fragment is detached, and the header and footer need a
        // context to be built.
        if (getContext() != null) {
            ClassicsHeader header = new ClassicsHeader(getContext());
            header.setEnableLastTime(false);
            header.setBackgroundColor(getResources().getColor(R.color.background_1));
            srl.setRefreshHeader(header);
            ClassicsFooter footer = new ClassicsFooter(getContext());
            footer.setBackgroundColor(getResources().getColor(R.color.background_1));
            srl.setRefreshFooter(footer);
        }

        // Pull-to-refresh repeats the whole request; the spinner is closed later in onNext or
        // onError.
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getShop();
            }

        });

        // The whole shop arrives in one response, so load-more finishes at once and shows a toast
        // instead of asking for another page.
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                srl.finishLoadMore();
                toast("没有更多了");
            }
        });

        getShop();
        return inflate;
    }

    /**
     * Sends user_id twice: once unchanged under "user_id" and once passed through AtoB.encode
     * under "password". subscribeOn moves the call onto the io scheduler, and observeOn brings the
     * callbacks back to the main thread, which they need because they touch views.
     */
    private void getShop() {
        Map<String, Object> param = new HashMap<>();
        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);
        new RetrofitUtils().getService().getShop(param).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering here lets onDestroyView cancel a request that is still
                        // running.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Checking the state first lets one callback serve three cases: the first
                        // load (no indicator showing), a pull refresh and a load-more.
                        if (srl.getState() == RefreshState.Refreshing)
                            srl.finishRefresh();
                        if (srl.getState() == RefreshState.Loading)
                            srl.finishLoadMore();
                        // The response must be an object holding "banner", "goods" and "category"
                        // arrays. Any other element shows a toast and keeps the previous data on
                        // screen.
                        if (jsonElement.isJsonObject()) {
                            bannerArray = jsonElement.getAsJsonObject().get("banner").getAsJsonArray();
                            goodsArray = jsonElement.getAsJsonObject().get("goods").getAsJsonArray();
                            categoryArray = jsonElement.getAsJsonObject().get("category").getAsJsonArray();

                            // The arrays were replaced as a whole, so a full notifyDataSetChanged
                            // is used rather than ranged updates. If no adapter is attached, a new
                            // one is set, which reads the new arrays.
                            if (rv_hotProduct.getAdapter() != null) {
                                rv_hotProduct.getAdapter().notifyDataSetChanged();
                            } else {
                                rv_hotProduct.setAdapter(new HotProduceAdapter());
                            }
                            if (rv_productType.getAdapter() != null) {
                                rv_productType.getAdapter().notifyDataSetChanged();
                            } else {
                                rv_productType.setAdapter(new ProduceTypeAdapter());
                            }
                            // The content root is shown only after a successful load.
                            ll_sq_root.setVisibility(View.VISIBLE);
                            // The banner is rebuilt from the new bannerArray on every successful
                            // load, including each pull refresh.
                            setBanner();
                        } else {
                            toast("无数据");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The toast comes first; then whichever indicator is active is closed, so
                        // a failed refresh does not leave the layout spinning.
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        if (srl.getState() == RefreshState.Refreshing)
                            srl.finishRefresh();
                        if (srl.getState() == RefreshState.Loading)
                            srl.finishLoadMore();
                    }
                });
    }

    /**
     * Builds two parallel lists in the same order, so the banner page at position i links to
     * hrefs.get(i).
     */
    private void setBanner() {
        final List imageUrls = new ArrayList();// 数据源
        final List hrefs = new ArrayList();

        // Each banner entry needs string "image" and "href" members; one URL list and one link
        // list are filled per entry.
        for (int i = 0; i < bannerArray.size(); i++) {
            String url = bannerArray.get(i).getAsJsonObject().get("image").getAsString();
            String link = bannerArray.get(i).getAsJsonObject().get("href").getAsString();
            imageUrls.add(url);
            hrefs.add(link);
        }
        //设置banner样式
        banner.setImageLoader(new GlideImageLoader());
        //设置图片集合
        banner.setImages(imageUrls);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置指示器位置
        banner.setIndicatorGravity(BannerConfig.CENTER);
        // Banner settings are applied before start(), which is called last as the library
        // requires.
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Example: "shop|12" splits into ["shop", "12"], giving type 3 and id 12, so
                // ShopDetailActivity opens with goods_id 12. The pipe is escaped because split
                // takes a regex, and a bare | there means alternation.
                String href = (String) hrefs.get(position);
                // href has the form "type|value"
                String[] split = href.split("\\|");

                int type = 0;
                String value = split[1];
                // The value is parsed as an int for every prefix; the books_category case also
                // passes the raw string.
                int id = Integer.parseInt(value);
                switch (split[0]){
                    case "news":
                        type=0;
                        break;
                    case "books":
                        type=1;
                        break;
                    case "message":
                        type=2;
                        break;
                    case "shop":
                        type=3;
                        break;
                    case "books_category":
                        type=4;
                        break;
                    case "news_category":
                        type=5;
                        break;
                    // Unknown prefixes map to -1, which matches no case in the second switch, so
                    // the click does nothing.
                    default:
                        type=-1;
                        break;
                }
                // Each target activity takes a different extra name: "id", "course_id",
                // "goods_id", "selectId", or a "key"/"value" pair.
                switch (type){
                    //News
                    case 0:
                        startActivity(new Intent(getActivity(),NewsDetailActivity.class).putExtra("id",id));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(),ReadActivity.class).putExtra("course_id",id));
                        break;
                    case 2:
                        startActivity((new Intent(getActivity(), MsgDetailActivity.class)).putExtra("id", id));
                        break;
                    case 3:
                        startActivity((new Intent(getActivity(), ShopDetailActivity.class)).putExtra("goods_id", id));
                        break;
                    case 4:
                        // BookListActivity gets its filter as two strings: the field name
                        // "category_id" and the value text after the pipe.
                        startActivity(new Intent(getActivity(), BookListActivity.class)
                                .putExtra("key", "category_id")
                                .putExtra("value", value));
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), NewsActivity.class)
                                .putExtra("selectId", id));
                        break;
                }
            }
        });

        //banner设置方法全部调用完毕时最后调用
        banner.start();
    }

    /**
     * Banner calls displayImage once per image. The guard skips loading when the host activity is
     * gone, destroyed or finishing, because Glide refuses to start a load for a destroyed
     * activity.
     */
    public class GlideImageLoader extends ImageLoader {
        /**
         * 继承ImageLoader，实现displayImage完成图片的加载。
         */
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                return;
            }

            Glide.with(context).load(path).into(imageView);

        }
    }

    @Override
    public void onClick(View v) {}

    /**
     * Shows one cell per goodsArray entry in the two-column grid; tapping a cell opens that item's
     * detail screen.
     */
    private class HotProduceAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, unlike ProduceTypeAdapter, which passes the parent so
            // the item root's layout parameters come from the layout file.
            View view = View.inflate(getContext(), R.layout.sq_hot_product_list_item, null);
            return new HotProduceVH(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HotProduceVH vh = ((HotProduceVH) holder);
            JsonObject jsonObject = goodsArray.get(position).getAsJsonObject();
            if (getActivity() != null) {
                // The image loads only while the fragment is attached to an activity, since
                // getActivity is null otherwise.
                Glide.with(getActivity().getBaseContext()).load(jsonObject.get("image").getAsString()).into(vh.iv_product_pic);
            }
            // Stored in a final local so the click listener keeps the id of the item bound at this
            // moment.
            final int goods_id = jsonObject.get("goods_id").getAsInt();
            String price = jsonObject.get("price").getAsString();
            String money = jsonObject.get("money").getAsString();
            vh.tv_product_title.setText(jsonObject.get("title").getAsString());
            // Example: money "9.9" and price "100" display as "￥9.9+100学分", so "money" is the
            // currency part and "price" is the part labelled 学分.
            vh.tv_product_price.setText(String.format("￥%s+%s学分",money,price));
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ShopDetailActivity.class).putExtra("goods_id", goods_id));
                }
            });

        }

        @Override
        public int getItemCount() {
            return goodsArray.size();
        }

        class HotProduceVH extends RecyclerView.ViewHolder {
            private ImageView iv_product_pic;
            private TextView tv_product_title;
            private TextView tv_product_price;

            HotProduceVH(@NonNull View itemView) {
                super(itemView);
                iv_product_pic = itemView.findViewById(R.id.iv_product_pic);
                tv_product_title = itemView.findViewById(R.id.tv_product_title);
                tv_product_price = itemView.findViewById(R.id.tv_product_price);
            }
        }

    }

    /**
     * Fills the horizontal category row, one cell per categoryArray entry, each sized to a quarter
     * of the display width.
     */
    private class ProduceTypeAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sq_product_type_list_item, parent, false);
            return new ProduceTypeVH(view);
        }



        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ProduceTypeVH vh = ((ProduceTypeVH) holder);

            // The width is recomputed on every bind. Example: a 1080 px wide display gives each
            // item a width of 1080 / 4 = 270 px.
            if (getActivity() != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                ViewGroup.LayoutParams layoutParams = vh.itemView.getLayoutParams();
                layoutParams.width = width / 4;
                vh.itemView.setLayoutParams(layoutParams);
            }
            // Each category entry needs "title", "image" and an integer "category_id".
            JsonObject jsonObject = categoryArray.get(position).getAsJsonObject();

            String category_title = jsonObject.get("title").getAsString();
            String category_image = jsonObject.get("image").getAsString();
            int category_id = jsonObject.get("category_id").getAsInt();
            vh.tv_type_name.setText(category_title);
            if(getActivity() != null)
                Glide.with(getActivity().getBaseContext()).load(category_image).into(vh.iv_type_pic);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the tapped item's position in categoryArray, taken from the position
                    // captured when this holder was bound.
                    startActivity(new Intent(getActivity(), ProductListActivity.class).putExtra("position", position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return categoryArray.size();
        }

        class ProduceTypeVH extends RecyclerView.ViewHolder {
            private ImageView iv_type_pic;
            private TextView tv_type_name;

            ProduceTypeVH(@NonNull View itemView) {
                super(itemView);
                iv_type_pic = itemView.findViewById(R.id.iv_type_pic);
                tv_type_name = itemView.findViewById(R.id.tv_type_name);
            }
        }
    }


    /**
     * Forwards the uri to the interaction listener if one is set; with no listener the call does
     * nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing pending requests before the view is torn down keeps onNext and onError from
        // touching views that no longer exist.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener reference so a detached fragment no longer points at its former
        // activity.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
