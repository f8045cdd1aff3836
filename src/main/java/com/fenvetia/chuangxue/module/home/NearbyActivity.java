/*
 * Lists nearby users for a category passed in the Intent and lets the signed-in user invite each
 * one. onCreate resolves the user id, reads the TYPE extra and attaches NearbyAdapter.
 * getNearbyPeople then replaces nearbyArray with the server's array and refreshes the list. Each
 * row's invite button calls invite with that row's user_id and marks the row's JSON object, so the
 * invited label survives view recycling.
 */
package com.fenvetia.chuangxue.module.home;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class NearbyActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_nearby_title_bar;
    private ImageView iv_nearby_back;

    private ListView lv_nearby_list;
    /*adapter*/
    private NearbyAdapter nearbyAdapter;
    /**
     * Starts empty, so the adapter reports zero rows until the first reply arrives.
     */
    private JsonArray nearbyArray = new JsonArray();

    /*data*/
    public static final String TYPE = "type";
    private int type;
    private String userId;

    private void bindViews() {
        rl_nearby_title_bar = (RelativeLayout) findViewById(R.id.rl_nearby_title_bar);
        iv_nearby_back = (ImageView) findViewById(R.id.iv_nearby_back);
        lv_nearby_list = (ListView) findViewById(R.id.lv_nearby_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        bindViews();

        // Restores the user from the stored "userData" JSON when none is cached, and caches it in
        // Constants.user.
        if (Constants.user == null) {
            String userEncode = getSpf("userData", "").toString();
            Gson gson = new Gson();
            Constants.user = gson.fromJson(userEncode, User.class);
            userId = Constants.user.getUser_id();
        } else userId = Constants.user.getUser_id();

        // -1 marks a missing extra, which getNearbyPeople checks for.
        type = getIntent().getIntExtra(TYPE, -1);
        // The adapter is attached before the request, so the list is already in place when
        // notifyDataSetChanged is called.
        nearbyAdapter = new NearbyAdapter();
        lv_nearby_list.setAdapter(nearbyAdapter);
        getNearbyPeople();
    }

    private void getNearbyPeople(){
        // Without a type there is nothing to query, so a "data error" toast is shown and the
        // screen closes.
        if(type == -1) {
            toast("数据错误");
            finish();
        } else {
            HashMap<String, Object> map = new HashMap<>();
            map.put("password", AtoB.encode(userId));
            map.put("user_id", userId);
            map.put("type", type);
            RetrofitUtils retrofitUtils = new RetrofitUtils();
            retrofitUtils.getService().getNearbyPeople(map).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
                @Override
                public void onNext(JsonElement jsonElement) {
                    // The field is replaced, not appended to. Because the adapter reads
                    // nearbyArray on every call, notifying it is enough to show the new rows.
                    nearbyArray = jsonElement.getAsJsonArray();
                    nearbyAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    toast(getString(R.string.network_error));
                }
            });
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_nearby_back:
                onBackPressed();
                break;
        }
    }



    /**
     * Binds one row per element of nearbyArray; getItem and getItemId both just return the
     * position.
     */
    private class NearbyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return nearbyArray.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final NearbyViewHolder nearbyViewHolder;
            View view;
            // Holder reuse: a new row is inflated and its child views are cached in its tag, while
            // a recycled row takes its holder back from the tag.
            if (convertView == null) {
                nearbyViewHolder = new NearbyViewHolder();
                view = View.inflate(NearbyActivity.this, R.layout.nearby_list_item_layout, null);
                nearbyViewHolder.iv_nearby_item_image= (ImageView) view.findViewById(R.id.iv_nearby_item_image);
                nearbyViewHolder.tv_nearby_item_invite= (TextView) view.findViewById(R.id.tv_nearby_item_invite);
                nearbyViewHolder.tv_nearby_item_level= (TextView) view.findViewById(R.id.tv_nearby_item_level);
                nearbyViewHolder.tv_nearby_item_intelligence= (TextView)view.findViewById(R.id.tv_nearby_item_intelligence);
                nearbyViewHolder.tv_nearby_item_name= (TextView)view.findViewById(R.id.tv_nearby_item_name);
                nearbyViewHolder.iv_nearby_item_sex= (ImageView)view.findViewById(R.id.iv_nearby_item_sex);

                view.setTag(nearbyViewHolder);
            } else {
                view = convertView;
                nearbyViewHolder = (NearbyViewHolder) view.getTag();
            }

            // Fields are read by name; a missing key or a non-numeric user_id, level or sex throws
            // while the row is being bound.
            JsonObject itemObj = nearbyArray.get(position).getAsJsonObject();
            final int user_id = itemObj.get("user_id").getAsInt();
            String recommend_id = itemObj.get("recommend_id").getAsString();
            String head = itemObj.get("head").getAsString();
            int level = itemObj.get("level").getAsInt();
            itemObj.get("credits").getAsString();
            int sex = itemObj.get("sex").getAsInt();
            String intelligence = itemObj.get("intelligence").getAsString();

            RequestOptions options = RequestOptions.circleCropTransform();
            // Glide loads the avatar URL from "head" and crops it to a circle.
            Glide.with(getBaseContext()).load(head).apply(options).into(nearbyViewHolder.iv_nearby_item_image);
            nearbyViewHolder.tv_nearby_item_level.setText("学员等级:" + level);
            nearbyViewHolder.tv_nearby_item_intelligence.setText("智力值:" + intelligence);
            nearbyViewHolder.tv_nearby_item_name.setText(recommend_id);
            // Visibility is reset first because a recycled row may have been hidden by the last
            // branch. Sex 2 and 1 pick the two icons, and any other value hides the icon.
            nearbyViewHolder.iv_nearby_item_sex.setVisibility(View.VISIBLE);
            if(sex == 2){
                nearbyViewHolder.iv_nearby_item_sex.setImageResource(R.mipmap.nv2x);
            } else if(sex == 1){
                nearbyViewHolder.iv_nearby_item_sex.setImageResource(R.mipmap.nan2x);
            } else {
                nearbyViewHolder.iv_nearby_item_sex.setVisibility(View.INVISIBLE);
            }

            // The listener captures this row's user_id and itemObj, so it is replaced on every
            // bind to match the row now shown.
            nearbyViewHolder.tv_nearby_item_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    invite(user_id);
                    // The flag is stored on the JSON element itself, so it lasts as long as
                    // nearbyArray does. It is set without waiting for the server's reply.
                    itemObj.addProperty("invited", true);
                    nearbyViewHolder.tv_nearby_item_invite.setText("已邀请");
                    nearbyViewHolder.tv_nearby_item_invite.setClickable(false);
                }
            });
            // setOnClickListener makes the view clickable, so clickability is set after it from
            // the flag; an invited row reads "已邀请" and ignores taps.
            boolean invited = itemObj.has("invited");
            nearbyViewHolder.tv_nearby_item_invite.setText(invited ? "已邀请" : "邀请");
            nearbyViewHolder.tv_nearby_item_invite.setClickable(!invited);
            return view;
        }
    }

    /**
     * Sends an invite from userId to to_user_id for the current type. A reply whose "error" is 1
     * shows its "message" as a toast; any other error value gives no feedback.
     */
    private void invite(int to_user_id) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(userId));
        map.put("user_id", userId);
        map.put("to_user_id", to_user_id);
        map.put("type", type);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().inviteNearby(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement jsonElement) {
                JsonObject object = jsonElement.getAsJsonObject();
                int error = object.get("error").getAsInt();
                if (error == 1) {
                    String message = object.get("message").getAsString();
                    toast(message);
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
     * Caches a row's child views; getView fills it from the freshly inflated row and stores it as
     * that row's tag.
     */
    class NearbyViewHolder {
        ImageView iv_nearby_item_image;
        TextView tv_nearby_item_invite;
        TextView tv_nearby_item_level;
        TextView tv_nearby_item_intelligence;
        TextView tv_nearby_item_name;
        ImageView iv_nearby_item_sex;

        private void bindViews() {
            iv_nearby_item_image = (ImageView) findViewById(R.id.iv_nearby_item_image);
            tv_nearby_item_invite = (TextView) findViewById(R.id.tv_nearby_item_invite);
            tv_nearby_item_level = (TextView) findViewById(R.id.tv_nearby_item_level);
            tv_nearby_item_intelligence = (TextView) findViewById(R.id.tv_nearby_item_intelligence);
            tv_nearby_item_name = (TextView) findViewById(R.id.tv_nearby_item_name);
            iv_nearby_item_sex = (ImageView) findViewById(R.id.iv_nearby_item_sex);
        }
    }
}
