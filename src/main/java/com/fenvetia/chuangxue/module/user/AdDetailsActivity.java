/*
 * Shows a partner's ad as a vertical list of images followed by a contact footer. onCreate reads a
 * user id from the launching intent, attaches the inner adapter, and requests the ad details. The
 * response arrives on the main thread and fills imageList, user and phone, which the adapter reads
 * whenever it binds rows. If the id extra is absent, a toast is shown and the screen closes
 * without any request.
 */
package com.fenvetia.chuangxue.module.user;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdDetailsActivity extends BaseAppCompatActivity {
   public static final String USER_ID = "user_id";
   private ArrayList<String> imageList = new ArrayList<>();
   private AdAdapter        adAdapter;
   private String user;
   private String phone;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_ad_details);
      RecyclerView rv_ad_list = findViewById(R.id.rv_ad_list);
      rv_ad_list.setLayoutManager(new LinearLayoutManager(this));
      adAdapter = new AdAdapter();
      rv_ad_list.setAdapter(adAdapter);
      // The default of -1 marks a missing extra, so an id that really is -1 is treated the same
      // way.
      int user_id = getIntent().getIntExtra(USER_ID, -1);
      if (user_id == -1) {
         toast("参数错误");
         finish();
      } else {
         getAdDetails(user_id);
      }

   }

   private void getAdDetails(int user_id) {

      Map<String, Object> param = new HashMap<>();
      // Both the raw id and its AtoB.encode form are sent with the request.
      param.put("password", AtoB.encode(String.valueOf(user_id)));
      param.put("user_id", user_id);

      // The request runs on the io scheduler but results are observed on the main thread, so the
      // fields and the adapter can be updated directly in onNext.
      new RetrofitUtils().getService().getPartnerAD(param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new BaseObserver<JsonElement>() {
               @Override
               public void onNext(JsonElement jsonElement) {
                  // An empty image_content leaves everything unchanged, so the list stays at zero
                  // rows. Otherwise the value is split on commas, so "a.jpg,b.jpg" adds two image
                  // URLs.
                  if (!jsonElement.getAsJsonObject().get("image_content").getAsString().equals("")) {
                     String[] image_content = jsonElement.getAsJsonObject().get("image_content").getAsString().split(",");
                     for (int i = 0; i < image_content.length; i++) {
                        imageList.add(image_content[i]);
                     }
                     // user and phone are read only inside the image branch, so without images
                     // they stay null.
                     if (!jsonElement.getAsJsonObject().get("user").getAsString().equals("")) {
                        user = jsonElement.getAsJsonObject().get("user").getAsString();
                     }
                     if (!jsonElement.getAsJsonObject().get("phone").getAsString().equals("")) {
                        phone = jsonElement.getAsJsonObject().get("phone").getAsString();
                     }
                     // The notify call comes after user and phone are set, so the footer binds
                     // with the contact data already present.
                     adAdapter.notifyDataSetChanged();
                  }
               }

               @Override
               public void onError(Throwable e) {
                  // Error handling is left entirely to BaseObserver.
                  super.onError(e);
               }
            });
   }

   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.iv_ad_back:
            // finish() follows onBackPressed so the activity closes even if the back handling does
            // not do so itself.
            onBackPressed();
            finish();
            break;
      }
   }

   private class AdAdapter extends RecyclerView.Adapter {

      // 1 = image row, 2 = contact footer after the last image
      @Override
      public int getItemViewType(int position) {
         // Images occupy the first positions and the footer comes right after them. With 3 images,
         // positions 0–2 are type 1 and position 3 is type 2.
         if (position < imageList.size()) {
            return 1;
         } else if (position == imageList.size()) {
            return 2;
         }
         return 0;
      }

      @NonNull
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
         View itemView;
         if (viewType == 1) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_list_item_layout, viewGroup, false);
            return new AdViewHolder(itemView);
         } else if (viewType == 2) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ad_footer_layout, viewGroup, false);
            return new AdFooter(itemView);
         }
         return null;
      }


      @Override
      public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
         // Because images come first, the adapter position is also the index into imageList.
         if (viewHolder instanceof AdViewHolder) {
            String url = imageList.get(i);
            AdViewHolder adViewHolder = (AdViewHolder) viewHolder;
            Glide.with(getBaseContext()).load(url).into(adViewHolder.iv_ad_image);
         } else {
            AdFooter adFooter = (AdFooter) viewHolder;
            // The footer is hidden unless both user and phone were received.
            if (user != null && phone != null) {
               adFooter.tv_name.setText(user);
               adFooter.tv_phone.setText(phone);
            } else {
               adFooter.itemView.setVisibility(View.GONE);
            }
         }
      }

      @Override
      public int getItemCount() {
         // Rows are the image count plus one footer. With no images the count is 0, so the footer
         // never appears on its own.
         if (imageList.size() > 0)
            return imageList.size() + 1;
         else
            return 0;
      }


      /**
       * Caches the image view so each rebind only loads a new URL into it through Glide.
       */
      class AdViewHolder extends RecyclerView.ViewHolder {
         ImageView iv_ad_image;

         public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_ad_image = itemView.findViewById(R.id.iv_ad_image);
         }
      }

      /**
       * Caches the name and phone text views that onBindViewHolder fills.
       */
      class AdFooter extends RecyclerView.ViewHolder {
         TextView tv_name;
         TextView tv_phone;

         public AdFooter(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_phone = itemView.findViewById(R.id.tv_phone);
         }
      }
   }


}
