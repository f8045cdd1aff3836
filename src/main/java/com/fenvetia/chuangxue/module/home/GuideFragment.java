/*
 * Lists the guide entries of one category and opens the chosen entry. newInstance stores two
 * integers as arguments, onCreate copies them into fields, and onCreateView resolves the user id
 * and starts the list request with the second integer as the category id. When the JSON array
 * arrives on the main thread, it is wrapped in a new adapter and set on the ListView. Each row
 * shows an image, title, category and time. Tapping a row starts GuideContentActivity with the
 * row's id as its "help_id" extra.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.BaseFragment;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class GuideFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ListView lv_guide_fragment_list;

    private int mParam1;
    private int mParam2;

    private String user_id;
    private OnFragmentInteractionListener mListener;

    /**
     * Arguments go into a Bundle rather than constructor parameters so the framework can rebuild
     * the fragment with them; onCreate reads them back.
     */
    public static GuideFragment newInstance(int param1, int param2) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay 0, so the list request would then send category_id 0.
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_guide, container, false);
        // Restores the user from the "userData" preference JSON when the static user is unset.
        // user_id must be ready before getGuideList builds its request.
        if(Constants.user==null){
            String userData = getSpf("userData","").toString();
            Constants.user = new Gson().fromJson(userData , User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id = Constants.user.getUser_id();
        }
        lv_guide_fragment_list = view.findViewById(R.id.lv_guide_fragment_list);
        getGuideList();
        return view;
    }

    private void getGuideList() {
        HashMap<String , Object> map = new HashMap<>();
        map.put("password" , AtoB.encode(user_id));
        map.put("user_id" , user_id);
        // mParam2, the second newInstance argument, selects the category to list.
        map.put("category_id" , mParam2);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getGuideItem(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement data) {
                        // The response must be a JSON array. A fresh adapter is built for each
                        // response rather than updating an existing one.
                        JsonArray jsonArray = data.getAsJsonArray();
                        GuideItemAdapter guideItemAdapter = new GuideItemAdapter(jsonArray);
                        lv_guide_fragment_list.setAdapter(guideItemAdapter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });

    }

    /**
     * Forwards the uri to the listener. It does nothing while mListener is null, as it is again
     * after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener stops the fragment from calling into an activity it is no longer
        // attached to.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class GuideItemAdapter extends BaseAdapter {
        /**
         * Rows are read from this array on every getView call, so it alone decides the list's
         * contents and length.
         */
        JsonArray guideArray;
        public GuideItemAdapter(JsonArray jsonArray) {
            guideArray = jsonArray;
        }

        @Override
        public int getCount() {
            return guideArray.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the JSON row; getItemId below does the same.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // Child views are inflated and looked up only for a new row. A recycled row brings its
            // cached holder back through the view tag.
            if(convertView == null){
                convertView = View.inflate(getContext() , R.layout.guide_item_layout , null);
                viewHolder = new ViewHolder();
                viewHolder.iv_guide_item_image = (ImageView) convertView.findViewById(R.id.iv_guide_item_image);
                viewHolder.tv_guide_item_title = (TextView) convertView.findViewById(R.id.tv_guide_item_title);
                viewHolder.tv_guide_item_category = (TextView) convertView.findViewById(R.id.tv_guide_item_category);
                viewHolder.tv_guide_item_time = (TextView) convertView.findViewById(R.id.tv_guide_item_time);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // All fields are rebound on every call because a recycled row still shows the previous
            // item's values until overwritten.
            JsonObject jsonObject = guideArray.get(i).getAsJsonObject();
            String qitem_image = jsonObject.get("image").getAsString();
            String qitem_title = jsonObject.get("title").getAsString();
            String qitem_category = jsonObject.get("category").getAsString();
            String qitem_time = jsonObject.get("time").getAsString();
            Glide.with(getContext()).load(qitem_image)
                    .into(viewHolder.iv_guide_item_image);
            viewHolder.tv_guide_item_title.setText(qitem_title);
            viewHolder.tv_guide_item_category.setText(qitem_category);
            viewHolder.tv_guide_item_time.setText(qitem_time);
            // The id is captured in a final local, and the listener is replaced on each bind. A
            // recycled row therefore opens the item it now shows: a row first bound to id 7 and
            // later reused for id 12 launches with help_id 12.
            final int id = jsonObject.get("id").getAsInt();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext() , GuideContentActivity.class);
                    intent.putExtra("help_id" , id);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
    private class ViewHolder{
        ImageView iv_guide_item_image;
        TextView tv_guide_item_title;
        TextView tv_guide_item_category;
        TextView tv_guide_item_time;
    }
}
