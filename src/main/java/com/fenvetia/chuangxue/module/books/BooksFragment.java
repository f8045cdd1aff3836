/*
 * Builds the books tab from one request, whose response holds category sections and banners.
 * setListHead turns the banners into an auto-playing carousel added as the ListView header, and
 * only then attaches BooksAdapter. Each list row is a category with its own nested grid of
 * courses. The search box and each row's "see more" open BookListActivity with a key/value filter
 * pair. Banner taps decode an href of the form "kind|id" and open the matching detail screen.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.fenvetia.chuangxue.module.MyGridView;
import com.fenvetia.chuangxue.module.home.MsgDetailActivity;
import com.fenvetia.chuangxue.module.home.NewsActivity;
import com.fenvetia.chuangxue.module.home.NewsDetailActivity;
import com.fenvetia.chuangxue.module.shop.ShopDetailActivity;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BooksFragment extends BaseFragment {
    private RelativeLayout rl_books_title_bar;
    private String user_id;
    private EditText et_books_search;
    private ListView lv_books_sort_list;
    /**
     * Replaced by the array in the response. BooksAdapter reads this field at call time, so it
     * picks up the new array.
     */
    private JsonArray books = new JsonArray();
    private BooksAdapter booksAdapter;

    /**
     * Optional host callback, cleared in onDetach and used only by onButtonPressed.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Creates the fragment with an empty arguments Bundle.
     */
    public static BooksFragment newInstance(String param1, String param2) {
        BooksFragment fragment = new BooksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.setStatusBarColor(getActivity(), R.color.white);
        View view = inflater.inflate(R.layout.fragment_books, container, false);

        // Every request needs user_id. If the shared Constants.user is not loaded, it is rebuilt
        // from the JSON saved under "userData".
        if (Constants.user == null) {
            String userJson = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userJson, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        rl_books_title_bar = view.findViewById(R.id.rl_books_title_bar);
        lv_books_sort_list = view.findViewById(R.id.lv_books_sort_list);
        et_books_search = view.findViewById(R.id.et_books_search);

        // Reacts only to the keyboard's search action. Non-empty text opens BookListActivity
        // filtered by "keywords"; empty text shows a prompt toast. The handler returns true for
        // every action, consuming it.
        et_books_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CharSequence s = v.getText();
                    if (!s.toString().isEmpty()) {
                        Intent intent = new Intent(getContext(), BookListActivity.class);
                        intent.putExtra(BookListActivity.BOOK_LIST_KEY, "keywords");
                        intent.putExtra(BookListActivity.BOOK_LIST_VALUE, s.toString());
                        startActivity(intent);
                    } else {
                        toast("请输入搜索内容");
                    }
                }
                return true;
            }
        });

        // The adapter is created here but attached to the list only in setListHead, after the
        // response arrives, so the list stays empty until then.
        booksAdapter = new BooksAdapter();

        getBooks();
        return view;
    }

    private void getBooks() {
        HashMap<String, Object> params = new HashMap<>();
        // Same credentials as the list screen: user_id plus the user id passed through
        // AtoB.encode. There is no filter or page.
        params.put("password", AtoB.encode(user_id));
        params.put("user_id", user_id);
        new RetrofitUtils().getService().getBooks(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // The response is an object whose "books" array holds category sections
                        // and whose "banner" array holds carousel entries.
                        books = jsonElement.getAsJsonObject().get("books").getAsJsonArray();
                        JsonArray banners = jsonElement.getAsJsonObject().get("banner").getAsJsonArray();
                        setListHead(banners);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    /**
     * Inflates a new banner view on each call. It collects image URLs, ids and hrefs into three
     * lists that share the banner's index, so a tapped position can look up its href.
     */
    private void setListHead(JsonArray banners) {
        View banner = View.inflate(getContext(), R.layout.books_head_banner, null);
        Banner banner_books_ad = banner.findViewById(R.id.banner_books_ad);
        List<String> picUrl = new ArrayList<>();
        final List<Integer> idList = new ArrayList<>();
        final List<String> hrefs = new ArrayList<>();
        // Each banner object is expected to carry image, id and href fields.
        for (int i = 0; i < banners.size(); i++) {
            String imageUrl = banners.get(i).getAsJsonObject().get("image").getAsString();
            int id = banners.get(i).getAsJsonObject().get("id").getAsInt();
            String href = banners.get(i).getAsJsonObject().get("href").getAsString();
            picUrl.add(imageUrl);
            idList.add(id);
            hrefs.add(href);
        }
        // GlideImageLoader receives each URL string from picUrl and loads it into the slide's
        // ImageView.
        banner_books_ad.setImageLoader(new GlideImageLoader());
        //设置图片集合
        banner_books_ad.setImages(picUrl);
        //设置是否自动播放
        banner_books_ad.isAutoPlay(true);
        //设置轮播时间
        banner_books_ad.setDelayTime(3000);
        //设置指示器位置（当banner模式中有指示器时）
        banner_books_ad.setIndicatorGravity(BannerConfig.CENTER);
        // The href is split on a literal "|" (escaped because split takes a regex). For example,
        // "books|12" gives kind "books", type 1, and opens ReadActivity with course_id 12.
        // Integer.parseInt runs before the kind is checked, so the second part must be numeric for
        // every kind. An unknown kind maps to -1, which matches no case, so the tap does nothing.
        banner_books_ad.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                String href = hrefs.get(position);
                String[] split = href.split("\\|");
                // Intermediate code that maps the kind text to one of the targets in the second
                // switch.
                int type = 0;
                String kind = split[0];
                String value = split[1];
                int id = Integer.parseInt(value);
                switch (kind) {
                    case "books":
                        type = 1;
                        break;
                    case "news":
                        type = 0;
                        break;
                    case "news_category":
                        type = 5;
                        break;
                    case "message":
                        type = 2;
                        break;
                    case "shop":
                        type = 3;
                        break;
                    case "books_category":
                        type = 4;
                        break;
                    default:
                        type = -1;
                        break;
                }
                switch (type) {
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
                        // Category banners pass the id as the original string, because
                        // BookListActivity reads its filter value as a string extra.
                        startActivity(new Intent(getActivity(), BookListActivity.class)
                                .putExtra(BookListActivity.BOOK_LIST_KEY, "category_id")
                                .putExtra(BookListActivity.BOOK_LIST_VALUE, value));
                        break;
                    case 5:
                        startActivity(new Intent(getActivity(), NewsActivity.class).putExtra("selectId", id));
                        break;
                }
            }
        });
        //开始加载
        banner_books_ad.start();
        // The banner is added as the list header before the adapter is attached, so it sits above
        // the category rows.
        lv_books_sort_list.removeFooterView(banner);
        lv_books_sort_list.addHeaderView(banner);
        lv_books_sort_list.setAdapter(booksAdapter);
        booksAdapter.notifyDataSetChanged();
    }

    /**
     * Image loader that the banner library calls for each slide.
     */
    public class GlideImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            //Glide 加载图片简单用法
            Glide.with(context).load(path).into(imageView);
        }
    }


    /**
     * Forwards the URI to the host only when a listener is set.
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

    /**
     * Callback that a host can implement to receive a URI from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Caches a course cell's image and three text views for the nested grids.
     */
    private class MyGridViewHolder {
        ImageView iv_books_sort_item_image;
        TextView tv_books_sort_item_title, tv_books_sort_item_category, tv_books_sort_item_read;
    }

    /**
     * One list row per category section in books. Positions here exclude the header view, and
     * getItemId simply returns the position.
     */
    private class BooksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.books_sort_list_item_layout, null);
                holder.tv_books_sort_title = convertView.findViewById(R.id.tv_books_sort_title);
                holder.tv_books_sort_see_more = convertView.findViewById(R.id.tv_books_sort_see_more);
                holder.mgv_books_sort_item = convertView.findViewById(R.id.mgv_books_sort_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each section object supplies a title, a numeric category_id and a "course" array of
            // course objects.
            final JsonObject booksObject = books.get(position).getAsJsonObject();
            holder.tv_books_sort_title.setText(booksObject.get("title").getAsString());
            // "See more" opens the full paged list for this category. category_id is converted to
            // a string, so 3 becomes "3".
            holder.tv_books_sort_see_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), BookListActivity.class);
                    intent.putExtra(BookListActivity.BOOK_LIST_KEY, "category_id");
                    intent.putExtra(BookListActivity.BOOK_LIST_VALUE, String.valueOf(booksObject.get("category_id").getAsInt()));
                    startActivity(intent);
                }
            });

            // A fresh grid adapter is built on every bind, so a recycled row never keeps the
            // previous section's courses.
            MyGridAdapter myGridAdapter = new MyGridAdapter(booksObject.get("course").getAsJsonArray());
            holder.mgv_books_sort_item.setAdapter(myGridAdapter);

            return convertView;
        }

        /**
         * Adapts a single section's course array to grid cells. getItemId returns each course's
         * course_id.
         */
        private class MyGridAdapter extends BaseAdapter {
            JsonArray course;

            public MyGridAdapter(JsonArray course) {
                this.course = course;
            }

            @Override
            public int getCount() {
                return course.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return course.get(position).getAsJsonObject().get("course_id").getAsInt();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Every course object must supply image, title, category, read and course_id. The
                // read count is shown as a decimal string.
                final JsonObject courseJsonObject = course.get(position).getAsJsonObject();
                MyGridViewHolder holder;
                if (convertView == null) {
                    holder = new MyGridViewHolder();
                    convertView = View.inflate(getContext(), R.layout.mygridview_item_layout, null);
                    holder.iv_books_sort_item_image = convertView.findViewById(R.id.iv_books_sort_item_image);
                    holder.tv_books_sort_item_title = convertView.findViewById(R.id.tv_books_sort_item_title);
                    holder.tv_books_sort_item_category = convertView.findViewById(R.id.tv_books_sort_item_category);
                    holder.tv_books_sort_item_read = convertView.findViewById(R.id.tv_books_sort_item_read);
                    convertView.setTag(holder);
                } else {
                    holder = (MyGridViewHolder) convertView.getTag();
                }
                Glide.with(getContext())
                        .load(courseJsonObject.get("image").getAsString())
                        .into(holder.iv_books_sort_item_image);
                holder.tv_books_sort_item_title.setText(courseJsonObject.get("title").getAsString());
                holder.tv_books_sort_item_category.setText(courseJsonObject.get("category").getAsString());
                holder.tv_books_sort_item_read.setText(String.valueOf(courseJsonObject.get("read").getAsInt()));
                // The listener is reset on every bind because the cell may be recycled for another
                // course.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing href field or an empty href string falls through to
                        // ReadActivity with the course_id; otherwise the href opens in the web
                        // view.
                        JsonElement jsonElement = course.get(position).getAsJsonObject().get("href");
                        if (jsonElement != null && !courseJsonObject.get("href").getAsString().equals("")) {
                            Intent intent = new Intent(getActivity(), WebviewActivity.class);
                            intent.putExtra("href", courseJsonObject.get("href").getAsString());
                            startActivity(intent);
                        } else {
                            //  跳转到书籍详情页
                            Intent intent = new Intent(getContext(), ReadActivity.class);
                            intent.putExtra("course_id", courseJsonObject.get("course_id").getAsInt());
                            startActivity(intent);
                        }
                    }
                });
                return convertView;
            }
        }
    }

    /**
     * Caches a category row's title, its "see more" view and its nested grid.
     */
    private class ViewHolder {
        TextView tv_books_sort_title, tv_books_sort_see_more;
        MyGridView mgv_books_sort_item;
    }
}
