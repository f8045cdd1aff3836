/*
 * Shows the signed-in user's saved courses in a list and lets the user open or remove each one.
 * onCreate binds the views and resolves user_id from the shared Constants.user, rebuilding that
 * object from the JSON stored under "userData" when it is null. getCollection then fetches the
 * list on an io thread and delivers it on the main thread, where the array is stored in
 * collectionList and a CollectionAdapter is attached. Removing an entry through cancelCollection,
 * or returning from ReadActivity with its RESULT_CODE, calls dataChange, which refetches the list
 * and notifies the existing adapter. The adapter reads collectionList directly, so it is attached
 * only after the first response has set that field.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.books.ReadActivity;
import com.fenvetia.chuangxue.module.books.WebviewActivity;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class CollectionActivity extends BaseAppCompatActivity {

    /**
     * Id sent with every request; it is set once in onCreate before getCollection runs.
     */
    private String user_id;
    private RelativeLayout rl_collection_title_bar;
    private ImageView ib_collection_back;
    private ListView lv_collection;
    /**
     * Latest server response as an array of JSON objects. It is null until getCollection's first
     * onNext, and dataChange replaces it wholesale rather than editing it in place.
     */
    JsonArray collectionList;
    /**
     * Created on getCollection's first success; dataChange calls notifyDataSetChanged on it, so
     * dataChange depends on that first load having completed.
     */
    CollectionAdapter collectionAdapter;

    /**
     * Looks up views from activity_collection, so it must run after setContentView.
     */
    private void bindViews() {
        rl_collection_title_bar = (RelativeLayout) findViewById(R.id.rl_collection_title_bar);
        ib_collection_back = (ImageView) findViewById(R.id.ib_collection_back);
        lv_collection = (ListView) findViewById(R.id.lv_collection);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        bindViews();

        // Constants.user is shared across screens and may be null here. In that case it is rebuilt
        // from the JSON stored under "userData" and cached back into Constants.user, so later
        // screens can use it.
        if (Constants.user == null) {
            String user = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(user, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // Called only after user_id is set, because the request parameters are built from it.
        getCollection();
    }

    /**
     * Builds the request map with user_id and a password value derived from it by AtoB.encode,
     * then calls the getCollection endpoint. On success it creates a fresh adapter over the
     * returned array; getAsJsonArray throws if the response is not an array. Failures go through
     * BaseObserver.onError and then show the network_error toast.
     */
    private void getCollection() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id", user_id);
        Observable<JsonElement> request = new RetrofitUtils()
                .getService()
                .getCollection(params);
        // The request runs on the io scheduler and its callbacks on the main thread, which onNext
        // needs because it touches the ListView.
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        collectionList = value.getAsJsonArray();
                        collectionAdapter = new CollectionAdapter();
                        lv_collection.setAdapter(collectionAdapter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    /**
     * Handles only the back button id; any other view id falls through and does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_collection_back:
                onBackPressed();
                finish();
                break;
        }
    }


    /**
     * Adapter over the activity's collectionList field. It keeps no copy, so reassigning that
     * field and calling notifyDataSetChanged is enough to show new data.
     */
    private class CollectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return collectionList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the JSON element; code that needs the data
            // reads collectionList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so no row view is reused
            // across positions.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_list_itemlayout, parent, false);
            ImageView iv_collection_image = (ImageView) convertView.findViewById(R.id.iv_collection_image);
            TextView tv_collection_title = (TextView) convertView.findViewById(R.id.tv_collection_title);
            TextView tv_collection_category = (TextView) convertView.findViewById(R.id.tv_collection_category);
            TextView tv_collection_read = (TextView) convertView.findViewById(R.id.tv_collection_read);
            TextView tv_collection_cancel_collection = (TextView) convertView.findViewById(R.id.tv_collection_cancel_collection);
            // Each item must have title, image, category, read and course_id keys. A missing key
            // makes get return null, and the following getAs call throws.
            final String title = collectionList.get(position).getAsJsonObject().get("title").getAsString();
            final String image = collectionList.get(position).getAsJsonObject().get("image").getAsString();
            final String category = collectionList.get(position).getAsJsonObject().get("category").getAsString();
            final int read = collectionList.get(position).getAsJsonObject().get("read").getAsInt();
            final int course_id = collectionList.get(position).getAsJsonObject().get("course_id").getAsInt();
            Glide.with(CollectionActivity.this.getBaseContext()).load(image).into(iv_collection_image);
            tv_collection_title.setText(title);
            // Tapping a row opens WebviewActivity when the item has a non-empty href. Otherwise it
            // opens ReadActivity with the course_id, started for result so onActivityResult can
            // refresh the list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // href is optional, so the null check comes first and getAsString is called
                    // only when the key exists. For example, an item with href "" goes to
                    // ReadActivity, and one with href "x" goes to WebviewActivity.
                    if (collectionList.get(position).getAsJsonObject().get("href") != null && !collectionList.get(position).getAsJsonObject().get("href").getAsString().equals("")) {
                        Intent intent = new Intent(CollectionActivity.this, WebviewActivity.class);
                        intent.putExtra("href",collectionList.get(position).getAsJsonObject().get("href").getAsString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(CollectionActivity.this, ReadActivity.class);
                        intent.putExtra("course_id", course_id);
                        // REQUEST_CODE ties the result back to onActivityResult.
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }
            });
            tv_collection_category.setText(category);
            tv_collection_read.setText(String.valueOf(read));
            // The cancel label sends course_id to cancelCollection. The row is not removed
            // locally; the list changes only after the server responds and dataChange refetches
            // it.
            tv_collection_cancel_collection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelCollection(course_id);
                }
            });
            return convertView;
        }

        /**
         * Sends user_id, the encoded password value and course_id to the doCollection endpoint.
         * The response body is ignored, and success triggers dataChange to reload the whole list.
         */
        private void cancelCollection(int course_id) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("password", AtoB.encode(user_id));
            params.put("user_id", user_id);
            params.put("course_id", course_id);
            Observable<JsonElement> request = new RetrofitUtils()
                    .getService()
                    .doCollection(params);
            request.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement value) {
                            dataChange();
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                        }
                    });
        }
    }

    /**
     * 数据变化
     */
    private void dataChange() {
        // Refetches the collection with the same parameters as getCollection but keeps the
        // existing adapter and only notifies it. It must therefore not run before getCollection
        // has created collectionAdapter.
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", AtoB.encode(user_id));
        params.put("user_id", user_id);
        Observable<JsonElement> request = new RetrofitUtils()
                .getService()
                .getCollection(params);
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        collectionList = value.getAsJsonArray();
                        collectionAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }


    /**
     * Request code used when starting ReadActivity. It is static, so every instance of this
     * activity shares it.
     */
    public static int REQUEST_CODE = 105;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Only ReadActivity's RESULT_CODE triggers a reload; any other result for this request
            // leaves the list as it is.
            if (resultCode == ReadActivity.RESULT_CODE) {
                dataChange();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
