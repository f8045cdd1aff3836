/*
 * Builds the home screen from one index request: a banner carousel, a scrolling list of message
 * titles, today's reading figures, a grid of recommended courses, a hot news list and two badge
 * counters. The index is fetched when the view is created, again when a message screen reports a
 * change, and through refreshIndex on pull-to-refresh. onResume fetches only the reading figures
 * and counters. Every request sends user_id, taken from Constants.user or restored from stored
 * JSON, together with AtoB.encode(user_id), and adds its subscription to disposables, which
 * onDestroy clears. A one-shot AMap location fix writes the coordinates and city into Constants
 * and shows the city label.
 */
package com.fenvetia.chuangxue.module.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.BaseFragment;
import com.fenvetia.chuangxue.module.MainActivity;
import com.fenvetia.chuangxue.module.MyGridView;
import com.fenvetia.chuangxue.module.books.BookListActivity;
import com.fenvetia.chuangxue.module.books.ReadActivity;
import com.fenvetia.chuangxue.module.books.WebviewActivity;
import com.fenvetia.chuangxue.module.shop.ShopDetailActivity;
import com.fenvetia.chuangxue.module.user.AdDetailsActivity;
import com.fenvetia.chuangxue.module.user.CreditsActivity;
import com.fenvetia.chuangxue.module.user.ExperienceActivity;
import com.fenvetia.chuangxue.module.user.IntelligenceActivity;
import com.fenvetia.chuangxue.module.user.LevelActivity;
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
import com.sunfusheng.marqueeview.MarqueeView;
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
import java.util.Objects;

/**
 * Clicks on the header icons, stat rows and section links all go through the single onClick switch
 * below, which setOnClick registers.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The inflated root is cached, so later onCreateView calls reuse the same view tree instead of
     * inflating it again.
     */
    private View view;
    private Banner banner;
    private MyGridView mgv_home_recommend_list;
    private MyGridView mgv_home_hot_list;
    private SmartRefreshLayout srl;

    private OnFragmentInteractionListener mListener;
    private MarqueeView mv;
    /**
     * Titles shown by the marquee. It is rebuilt only when the server sends at least one message,
     * and onResume and onStop check it to decide whether to start or stop flipping.
     */
    private List<String> messages = new ArrayList<>();
    private TextView tv_home_total;
    private TextView tv_home_intelligence;
    private TextView tv_home_experience;
    private TextView tv_home_level;
    private TextView tv_home_today_credits;
    private TextView tv_home_jryd_time;
    private ImageView iv_home_qrcode;
    private ImageView iv_home_message;
    private ImageView iv_home_xueyuan_icon;
    private ImageView iv_home_shetuan_icon;
    private ImageView iv_home_kecheng_icon;
    private ImageView iv_home_bangzhu_icon;
    private LinearLayout ll_home_jryd_level;
    private LinearLayout ll_home_jryd_experience;
    private LinearLayout ll_home_jryd_intelligence;
    private LinearLayout ll_home_jryd_total;
    private ImageView iv_home_tuijiankecheng;
    private TextView tv_home_recommend_more;
    /**
     * The most recent full index response. setBanner, setTsv, setMgvList and setHotList read it
     * directly, so it must be assigned before any of them runs.
     */
    private JsonObject indexObject;
    private ScrollView sv_home_scroll;
    /**
     * True until the first recommend grid is filled. It makes the scroll view jump to the top
     * exactly once.
     */
    private boolean isFrist = true;
    private TextView tv_home_hot_more;
    private TextView tv_change;
    /**
     * Page number that changeRecommend sends next. It starts at 2 and is then set to one past the
     * page the server reports, so repeated taps walk forward through the pages.
     */
    private int recommendPages = 2;
    /**
     * Current recommend items. They are replaced both by the index response and by
     * changeRecommend, and each replacement is wrapped in a new MyGridViewAdapter.
     */
    private JsonArray recommend = new JsonArray();
    private String user_id;
    private TextView tv_home_kecheng_tips;
    private TextView tv_home_title_tips;
    private TextView tv_home_jryd_text_2;
    private TextView tv_home_city;
    /**
     * Holds every request subscription made by this fragment, so a single clear() in onDestroy
     * cancels any response still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    LinearLayout ll_home_read_bg_1;
    RelativeLayout rl_home_read_bg_top;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned Bundle is not read. newInstance always stores an empty one.
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // Inflating with a null parent gives an unattached view. This matters because the
            // fragment manager attaches the returned view itself.
            view = inflater.inflate(R.layout.fragment_home, null);
        }
        // A cached view may still belong to the container of an earlier onCreateView. It is
        // detached here, because a view that already has a parent cannot be added to another one.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        iv_home_qrcode = (ImageView) view.findViewById(R.id.iv_home_qrcode);
        iv_home_message = (ImageView) view.findViewById(R.id.iv_home_message);
        tv_home_city = (TextView) view.findViewById(R.id.tv_home_city);
        tv_change = (TextView) view.findViewById(R.id.tv_change);
        banner = (Banner) view.findViewById(R.id.banner);
        ll_home_read_bg_1 = (LinearLayout) view.findViewById(R.id.ll_home_read_bg_1);
        iv_home_xueyuan_icon = (ImageView) view.findViewById(R.id.iv_home_xueyuan_icon);
        iv_home_shetuan_icon = (ImageView) view.findViewById(R.id.iv_home_shetuan_icon);
        iv_home_kecheng_icon = (ImageView) view.findViewById(R.id.iv_home_kecheng_icon);
        iv_home_bangzhu_icon = (ImageView) view.findViewById(R.id.iv_home_bangzhu_icon);
        tv_home_jryd_text_2 = (TextView) view.findViewById(R.id.tv_home_jryd_text_2);
        tv_home_jryd_time = (TextView) view.findViewById(R.id.tv_home_jryd_time);
        tv_home_today_credits = (TextView) view.findViewById(R.id.tv_home_today_credits);
        ll_home_jryd_level = (LinearLayout) view.findViewById(R.id.ll_home_jryd_level);
        ll_home_jryd_experience = (LinearLayout) view.findViewById(R.id.ll_home_jryd_experience);
        ll_home_jryd_intelligence = (LinearLayout) view.findViewById(R.id.ll_home_jryd_intelligence);
        ll_home_jryd_total = (LinearLayout) view.findViewById(R.id.ll_home_jryd_total);
        iv_home_tuijiankecheng = (ImageView) view.findViewById(R.id.iv_home_tuijiankecheng);
        tv_home_recommend_more = (TextView) view.findViewById(R.id.tv_home_recommend_more);
        mgv_home_recommend_list = (MyGridView) view.findViewById(R.id.mgv_home_recommend_list);
        tv_home_level = (TextView) view.findViewById(R.id.tv_home_level);
        tv_home_experience = (TextView) view.findViewById(R.id.tv_home_experience);
        tv_home_intelligence = (TextView) view.findViewById(R.id.tv_home_intelligence);
        tv_home_total = (TextView) view.findViewById(R.id.tv_home_total);
        sv_home_scroll = (ScrollView) view.findViewById(R.id.sv_home_scroll);
        tv_home_hot_more = (TextView) view.findViewById(R.id.tv_home_hot_more);
        mgv_home_hot_list = (MyGridView) view.findViewById(R.id.mgv_home_hot_list);
        tv_home_title_tips = (TextView) view.findViewById(R.id.tv_home_title_tips);
        tv_home_kecheng_tips = (TextView) view.findViewById(R.id.tv_home_kecheng_tips);
        srl = (SmartRefreshLayout) view.findViewById(R.id.srl);
        mv = (MarqueeView) view.findViewById(R.id.mv);
        // The shared user is restored from the "userData" preference with Gson when no other
        // screen has set it. In both branches user_id comes from Constants.user, so every request
        // below needs that user to be present.
        if (Constants.user == null) {
            String userData = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userData, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }


        // The header and footer need a Context for construction. Without one, SmartRefreshLayout
        // keeps whatever header it had.
        if (getContext() != null) {
            ClassicsHeader classicsHeader = new ClassicsHeader(getContext()).setEnableLastTime(false);
            classicsHeader.setBackgroundColor(getResources().getColor(R.color.background_1));
            srl.setRefreshHeader(classicsHeader);
            ClassicsFooter classicsFooter = new ClassicsFooter(getContext());
            classicsFooter.setBackgroundColor(getResources().getColor(R.color.background_1));
            srl.setRefreshFooter(classicsFooter);
        }
        // Pull-to-refresh reloads the whole index through refreshIndex. That path closes the
        // refresh animation on success and on error.
        srl.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout) {
                refreshIndex();
            }
        });
        // No further pages exist for this screen. Load-more closes its footer at once and shows a
        // toast that there is nothing more.
        srl.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
                srl.finishLoadMore();
                toast("没有更多了");
            }
        });
        setOnClick();
        setStatusBarColor(getActivity(), R.color.white);
        // The first full data load. Its response fills every section through the set* methods.
        getIndex();


        // A location request is made when either coordinate is missing or the cached city is empty
        // or still "未定位". Otherwise the cached city is shown without asking for a fix.
        if (Constants.latitude == null | Constants.longitude == null | Constants.LOCATION.equals("未定位") | Constants.LOCATION.equals("")) {
            setLocation();
        } else {
            tv_home_city.setText(Constants.LOCATION);
            tv_home_city.setVisibility(View.VISIBLE);
        }

        checkReal();

        return view;
    }

    /**
     * Same request and rendering as getIndex. In addition it ends the pull-to-refresh animation
     * and requests a new location fix after the data is drawn.
     */
    private void refreshIndex() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("user_id", user_id);
        hashMap.put("password", AtoB.encode(user_id));
        new RetrofitUtils().getService().getIndex(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                // The state check means finishRefresh runs only while the header is actually
                // refreshing.
                if (srl.getState() == RefreshState.Refreshing) {
                    srl.finishRefresh();
                }
                indexObject = jsonElement.getAsJsonObject();
                setBanner();
                setTsv();
                setReadInfo(indexObject);
                setMgvList();
                setHotList();
                setOther(indexObject);
                getLocation();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
                if (srl.getState() == RefreshState.Refreshing) {
                    srl.finishRefresh();
                }
            }
        });
    }

    /**
     * Requests the next page of recommendations. tv_change stays unclickable until the response or
     * the error arrives, so repeated taps cannot start overlapping requests.
     */
    private void changeRecommend() {
        tv_change.setClickable(false);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("pages", recommendPages);
        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("user_id", user_id);
        new RetrofitUtils().getService().changeRecommend(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                recommend = jsonElement.getAsJsonObject().get("recommend").getAsJsonArray();
                // The server's page number is stored and then incremented. For example, if the
                // server answers with pages 3, the next tap sends 4.
                recommendPages = jsonElement.getAsJsonObject().get("pages").getAsInt();
                recommendPages++;
                // A new adapter is set instead of notifying the old one, because the old adapter
                // still holds the previous array.
                mgv_home_recommend_list.setAdapter(new MyGridViewAdapter(recommend));
                tv_change.setClickable(true);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
                tv_change.setClickable(true);
            }
        });
    }

    private void setOnClick() {
        iv_home_qrcode.setOnClickListener(this);
        iv_home_message.setOnClickListener(this);
        iv_home_xueyuan_icon.setOnClickListener(this);
        iv_home_shetuan_icon.setOnClickListener(this);
        iv_home_kecheng_icon.setOnClickListener(this);
        iv_home_bangzhu_icon.setOnClickListener(this);
        ll_home_jryd_level.setOnClickListener(this);
        ll_home_jryd_experience.setOnClickListener(this);
        ll_home_jryd_intelligence.setOnClickListener(this);
        ll_home_jryd_total.setOnClickListener(this);
        tv_home_recommend_more.setOnClickListener(this);
        tv_home_hot_more.setOnClickListener(this);
        tv_change.setOnClickListener(this);
    }

    /**
     * Each registered view's id selects a destination. The message list is opened for a result so
     * that onActivityResult can reload the counters.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_home_qrcode:
                break;
            case R.id.iv_home_message:
                startActivityForResult(new Intent(getContext(), MsgListActivity.class), MsgListActivity.REQUESTCODE);
                break;
            case R.id.iv_home_xueyuan_icon:
                startActivity(new Intent(getContext(), CollegeActivity.class));
                break;
            case R.id.iv_home_shetuan_icon:
                startActivity(new Intent(getContext(), CommunityActivity.class));
                break;
            case R.id.iv_home_kecheng_icon:
                startActivity(new Intent(getContext(), CourseActivity.class));
                break;
            case R.id.iv_home_bangzhu_icon:
                startActivity(new Intent(getContext(), GuideActivity.class));
                break;
            case R.id.ll_home_jryd_level:
                startActivity(new Intent(getContext(), LevelActivity.class));
                break;
            case R.id.ll_home_jryd_experience:
                startActivity(new Intent(getContext(), ExperienceActivity.class));
                break;
            case R.id.ll_home_jryd_intelligence:
                startActivity(new Intent(getContext(), IntelligenceActivity.class));
                break;
            case R.id.ll_home_jryd_total:
                startActivity(new Intent(getContext(), CreditsActivity.class));
                break;
            case R.id.tv_home_recommend_more:
                ((MainActivity) getActivity()).setTab(2);
                break;
            case R.id.tv_change:
                changeRecommend();
                break;
            case R.id.tv_home_hot_more:
                startActivity(new Intent(getContext(), NewsActivity.class));
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MsgListActivity.REQUESTCODE && resultCode == MsgListActivity.RESULTCODE) {
            getIndex();
        }
        if (requestCode == MsgDetailActivity.REQUESTCODE) {
            if (resultCode == MsgDetailActivity.RESULTCODE) {
                getIndex();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the index and passes the response to every section renderer in a fixed order. Each
     * renderer reads indexObject, which is therefore assigned first.
     */
    private void getIndex() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("user_id", user_id);
        new RetrofitUtils().getService().getIndex(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                indexObject = jsonElement.getAsJsonObject();
                setBanner();
                setTsv();
                setReadInfo(indexObject);
                setMgvList();
                setHotList();
                setOther(indexObject);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
            }

        });
    }

    /**
     * Shows a number badge for a positive course_count or message_count. Zero or a negative count
     * hides the badge with INVISIBLE, so the badge keeps its space in the layout.
     */
    private void setOther(JsonObject jsonObject) {
        int course_count = jsonObject.get("course_count").getAsInt();
        if (course_count > 0) {
            tv_home_kecheng_tips.setText(String.valueOf(course_count));
            tv_home_kecheng_tips.setVisibility(View.VISIBLE);
        } else {
            tv_home_kecheng_tips.setVisibility(View.INVISIBLE);
        }
        int message_count = jsonObject.get("message_count").getAsInt();
        if (message_count > 0) {
            tv_home_title_tips.setText(String.valueOf(message_count));
            tv_home_title_tips.setVisibility(View.VISIBLE);
        } else {
            tv_home_title_tips.setVisibility(View.INVISIBLE);
        }

    }

    private void setLocation() {
        getLocation();
    }

    /**
     * A fix is requested only when either the fine or the coarse location permission is granted.
     * Otherwise, on Android M and later, only the fine permission is requested with request code
     * 2, and the result comes back in onRequestPermissionsResult.
     */
    private void getLocation() {
        if (getContext() != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                }
            } else {
                // The application context is given to the client, so the client does not hold on
                // to the activity.
                mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
                mLocationClient.setLocationListener(mLocationListener);
                mLocationOption = new AMapLocationClientOption();
                // A single fix is taken, and mock locations are not accepted. The result arrives
                // in mLocationListener.
                mLocationOption.setOnceLocation(true);
                mLocationOption.setMockEnable(false);
                mLocationClient.setLocationOption(mLocationOption);
                mLocationClient.startLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 matches the request in getLocation. When the permission is granted the
        // location is fetched again, and otherwise the city label is removed from the layout.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            tv_home_city.setVisibility(View.GONE);
        }
    }

    private void setHotList() {
        MyHotAdapter myHotAdapter = new MyHotAdapter(indexObject.get("news").getAsJsonArray());
        mgv_home_hot_list.setAdapter(myHotAdapter);
    }

    /**
     * Copies each message title into messages and starts the marquee. An empty array leaves the
     * previous titles and listener in place.
     */
    private void setTsv() {
        JsonArray message = indexObject.get("message").getAsJsonArray();
        if (message.size() != 0) {
            messages.clear();
            for (int i = 0; i < message.size(); i++) {
                messages.add(message.get(i).getAsJsonObject().get("title").getAsString());
            }
            mv.startWithList(messages);
            mv.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
                @Override
                public void onItemClick(int position, TextView textView) {
                    Intent intent = new Intent(getContext(), MsgDetailActivity.class);
                    // The position of a clicked marquee item matches the index in the message
                    // array, because messages is built from that array in the same order. The
                    // detail screen is opened for a result so a change can reload the index.
                    intent.putExtra("id", message.get(position).getAsJsonObject().get("message_id").getAsInt());
                    startActivityForResult(intent, MsgDetailActivity.REQUESTCODE);
                }
            });
            mv.startFlipping();
        }
    }

    /**
     * Fills the reading panel from either a full index response or a today-read response, because
     * both carry the same keys.
     */
    private void setReadInfo(JsonObject jsonObject) {
        String experience = jsonObject.get("experience").getAsString();
        String level = jsonObject.get("level").getAsString();
        String today_credits = jsonObject.get("today_credits").getAsString();
        String today_read = jsonObject.get("today_read").getAsString();
        String credits = jsonObject.get("credits").getAsString();

        String intel = jsonObject.get("int").getAsString();
        String bonus = jsonObject.get("bonus").getAsString();
        // The value is divided by 60 with integer division before "分钟" is appended. For example, a
        // today_read of "150" is shown as "2分钟". The value must parse as an integer.
        tv_home_jryd_time.setText(String.valueOf(Integer.valueOf(today_read) / 60) + "分钟");
        tv_home_today_credits.setText(today_credits);

        tv_home_level.setText("Lv" + level);

        tv_home_experience.setText(experience);
        // Shows int and bonus joined by a plus sign. For example, 12 and 3 appear as "12+3".
        tv_home_intelligence.setText(intel + "+" + bonus);
        tv_home_total.setText(credits);
    }

    private void setMgvList() {
        if (!indexObject.isJsonNull()) {
            recommend = indexObject.get("recommend").getAsJsonArray();
            mgv_home_recommend_list.setAdapter(new MyGridViewAdapter(recommend));
        }
        if (isFrist) {
            // Jumps to the top once after the first load. Later refreshes keep the user's scroll
            // position.
            sv_home_scroll.smoothScrollTo(0, 0);
            isFrist = false;
        }

    }

    /**
     * Collects each banner entry's image URL and href in matching order, so a click position
     * indexes both lists the same way. The carousel then starts with a 3000 ms auto-play delay.
     */
    private void setBanner() {
        List<String> images = new ArrayList<>();
        List<String> hrefs = new ArrayList<>();
        JsonArray banner = indexObject.get("banner").getAsJsonArray();
        for (int i = 0; i < banner.size(); i++) {
            String image = banner.get(i).getAsJsonObject().get("image").getAsString();
            String href = banner.get(i).getAsJsonObject().get("href").getAsString();
            images.add(image);
            hrefs.add(href);
        }
        this.banner.setImageLoader(new GlideImageLoader());
        this.banner.setImages(images);
        this.banner.isAutoPlay(true);
        this.banner.setDelayTime(3000);
        this.banner.setIndicatorGravity(BannerConfig.CENTER);
        this.banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // href format: "<type>|<value>"
                String[] parts = hrefs.get(position).split("\\|");
                // split takes a regular expression, so the pipe is escaped. For example,
                // "books|12" gives type "books" and value "12".
                String type = parts[0];
                String value = parts[1];
                // Every type except "href" must carry an integer value, because parseInt runs
                // before the switch. For "books|12", id is 12 and open(1, 12, "12") starts
                // ReadActivity with course_id 12. An unknown type does nothing.
                int id = type.equals("href") ? 0 : Integer.parseInt(value);
                switch (type) {
                    case "books_category":
                        open(4, id, value);
                        break;
                    case "books":
                        open(1, id, value);
                        break;
                    case "news_category":
                        open(5, id, value);
                        break;
                    case "news":
                        open(0, id, value);
                        break;
                    case "message":
                        open(2, id, value);
                        break;
                    case "shop":
                        open(3, id, value);
                        break;
                    case "advertising":
                        open(6, id, value);
                        break;
                    case "href":
                        open(7, id, value);
                        break;
                    default:
                }
            }

            // Maps a target code to a screen. Category targets pass the raw value or the parsed
            // id, target 7 passes the value as a URL, and the other targets pass id under the key
            // each screen reads.
            private void open(int target, int id, String value) {
                switch (target) {
                    case 0:
                        startActivity(new Intent(getActivity(), NewsDetailActivity.class).putExtra("id", id));
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), ReadActivity.class).putExtra("course_id", id));
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), MsgDetailActivity.class).putExtra("id", id));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), ShopDetailActivity.class).putExtra("goods_id", id));
                        break;
                    case 4:
                        startActivity(new Intent(getActivity(), BookListActivity.class).putExtra("key", "category_id").putExtra("value", value));
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("selectId", id));
                        break;
                    case 6:
                        startActivity(new Intent(getActivity(), AdDetailsActivity.class).putExtra("user_id", id));
                        break;
                    case 7:
                        startActivity(new Intent(getActivity(), WebviewActivity.class).putExtra("href", value));
                        break;
                    default:
                }
            }
        });
        this.banner.start();
    }

    /**
     * Forwards the uri to the attached listener. It does nothing while mListener is null, and
     * onDetach sets it back to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the reading figures and badge counters are reloaded on each resume, not the whole
        // index.
        getTodayRead();
        Log.e("首页", "onResume");
        // Flipping restarts only when titles exist, and onStop stops it under the same condition.
        if (messages.size() != 0) {
            mv.startFlipping();
        }

    }

    /**
     * Requests the current reading stats and counters. The response object is passed to both
     * setReadInfo and setOther, so it must contain every key that those two methods read.
     */
    private void getTodayRead() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("password", AtoB.encode(user_id));
        hashMap.put("user_id", user_id);
        new RetrofitUtils().getService().getTodayRead(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(JsonElement jsonElement) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                setReadInfo(jsonObject);
                setOther(jsonObject);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                toast(getString(R.string.network_error));
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messages.size() != 0) {
            mv.stopFlipping();
        }
    }

    /**
     * Grid adapter for recommended courses. Each cell shows an image, title, category and read
     * count.
     */
    private class MyGridViewAdapter extends BaseAdapter {
        JsonArray recommend;

        MyGridViewAdapter(JsonArray j) {
            this.recommend = j;
        }

        @Override
        public int getCount() {
            return recommend.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself. Callers that need the course id use getItemId instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            JsonObject recommendItem = recommend.get(position).getAsJsonObject();
            return recommendItem.get("course_id").getAsInt();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyGridViewHolder myGridViewHolder;
            JsonObject recommendItem = recommend.get(position).getAsJsonObject();
            View view;
            // Uses the view-holder pattern. A new cell is inflated only when there is no recycled
            // view, and a recycled view's holder is read back from its tag.
            if (convertView == null) {
                myGridViewHolder = new MyGridViewHolder();
                view = View.inflate(getContext(), R.layout.mygridview_item_layout, null);
                myGridViewHolder.iv_books_sort_item_image = (ImageView) view.findViewById(R.id.iv_books_sort_item_image);
                myGridViewHolder.tv_books_sort_item_title = (TextView) view.findViewById(R.id.tv_books_sort_item_title);
                myGridViewHolder.tv_books_sort_item_category = (TextView) view.findViewById(R.id.tv_books_sort_item_category);
                myGridViewHolder.tv_books_sort_item_read = (TextView) view.findViewById(R.id.tv_books_sort_item_read);
                view.setTag(myGridViewHolder);
            } else {
                myGridViewHolder = (MyGridViewHolder) convertView.getTag();
                view = convertView;
            }
            Glide.with(Objects.requireNonNull(getContext())).load(recommendItem.get("image").getAsString()).into(myGridViewHolder.iv_books_sort_item_image);
            myGridViewHolder.tv_books_sort_item_title.setText(recommendItem.get("title").getAsString());
            myGridViewHolder.tv_books_sort_item_category.setText(recommendItem.get("category").getAsString());
            myGridViewHolder.tv_books_sort_item_read.setText(String.valueOf(recommendItem.get("read").getAsInt()));
            // The click listener is set again on each bind, because a recycled cell may now show a
            // different position. A non-empty href opens the web view, and otherwise the course is
            // opened in ReadActivity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recommend.get(position).getAsJsonObject().get("href") != null && !recommend.get(position).getAsJsonObject().get("href").getAsString().equals("")) {
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        intent.putExtra("href", recommend.get(position).getAsJsonObject().get("href").getAsString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), ReadActivity.class);
                        intent.putExtra("course_id", recommend.get(position).getAsJsonObject().get("course_id").getAsInt());
                        startActivity(intent);
                    }
                }
            });
            return view;
        }
    }

    private class MyGridViewHolder {
        ImageView iv_books_sort_item_image;
        TextView tv_books_sort_item_title;
        TextView tv_books_sort_item_category;
        TextView tv_books_sort_item_read;
    }

    /**
     * List adapter for hot news. It follows the same holder and recycling scheme as
     * MyGridViewAdapter, and its item id is news_id.
     */
    class MyHotAdapter extends BaseAdapter {
        JsonArray news;

        MyHotAdapter(JsonArray j) {
            this.news = j;
        }

        @Override
        public int getCount() {
            return news.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return news.get(position).getAsJsonObject().get("news_id").getAsInt();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyHotViewHolder myHotViewHolder;
            View view;
            final JsonObject newsItem = news.get(position).getAsJsonObject();
            if (convertView == null) {
                myHotViewHolder = new MyHotViewHolder();
                view = View.inflate(getContext(), R.layout.news_list_item_layout, null);
                myHotViewHolder.iv_news_image = (ImageView) view.findViewById(R.id.iv_news_image);
                myHotViewHolder.tv_news_title = (TextView) view.findViewById(R.id.tv_news_title);
                myHotViewHolder.tv_new_tag = (TextView) view.findViewById(R.id.tv_new_tag);
                myHotViewHolder.tv_news_time = (TextView) view.findViewById(R.id.tv_news_time);
                myHotViewHolder.tv_view_num = (TextView) view.findViewById(R.id.tv_view_num);
                view.setTag(myHotViewHolder);
            } else {
                myHotViewHolder = (MyHotViewHolder) convertView.getTag();
                view = convertView;
            }
            Glide.with(Objects.requireNonNull(getContext())).load(newsItem.get("image").getAsString()).into(myHotViewHolder.iv_news_image);
            myHotViewHolder.tv_news_title.setText(newsItem.get("title").getAsString());
            myHotViewHolder.tv_new_tag.setText(newsItem.get("category").getAsString());
            myHotViewHolder.tv_news_time.setText(newsItem.get("time").getAsString());
            myHotViewHolder.tv_view_num.setText(String.valueOf(newsItem.get("hit").getAsInt()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing or empty href opens the news detail screen by news_id. Any other
                    // href is loaded in the web view.
                    if (newsItem.get("href") != null && !newsItem.get("href").getAsString().equals("")) {
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        intent.putExtra("href", newsItem.get("href").getAsString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                        intent.putExtra("id", newsItem.get("news_id").getAsInt());
                        startActivity(intent);
                    }
                }
            });
            return view;
        }
    }

    private class MyHotViewHolder {
        ImageView iv_news_image;
        TextView tv_news_title;
        TextView tv_new_tag;
        TextView tv_news_time;
        TextView tv_view_num;
    }

    /**
     * Callback for interaction events coming from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Image loader for the banner. It skips the Glide load when the host activity is gone,
     * destroyed or finishing, since Glide refuses to load for a destroyed activity.
     */
    public class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            if (HomeFragment.this.getActivity() != null) {
                if (!HomeFragment.this.getActivity().isDestroyed()) {
                    if (!HomeFragment.this.getActivity().isFinishing()) {
                        Glide.with(context)
                                .load(path)
                                .into(imageView);
                    }
                }
            }

        }
    }

    /**
     * Created again on each getLocation call that has permission. onDestroy stops the one held at
     * that time.
     */
    public AMapLocationClient mLocationClient = null;

    /**
     * Handles the one-shot fix. An error code of 0 means success, and the coordinates and city are
     * then stored in the shared Constants for other screens to read.
     */
    public AMapLocationListener mLocationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    //定位成功回调信息，设置相关消息
                    double latitude = amapLocation.getLatitude();//获取纬度
                    double longitude = amapLocation.getLongitude();//获取经度
                    Constants.latitude = latitude;
                    Constants.longitude = longitude;
                    Constants.LOCATION = amapLocation.getCity();
                    tv_home_city.setVisibility(View.VISIBLE);
                    tv_home_city.setText(Constants.LOCATION);
                } else {
                    // On a failed fix, a city cached from an earlier success is still shown.
                    // Without one, the label is removed from the layout.
                    if (Constants.LOCATION == null || Constants.LOCATION.equals("未定位") ||
                            Constants.LOCATION.equals("")) {
                        tv_home_city.setVisibility(View.GONE);
                    } else {
                        tv_home_city.setVisibility(View.VISIBLE);
                        tv_home_city.setText(Constants.LOCATION);
                    }
                }
            }
        }
    };
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption mLocationOption = null;

    private void checkReal() {
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests before the views go away. After this, no late response runs its
        // onNext against this fragment.
        disposables.clear();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        super.onDestroy();
    }
}
