/*
 * Shows the user's saved shipping addresses and lets the user add one, edit one, or pick one for a
 * caller. onCreate resolves user_id the same way as the password screen, reads isSelectAdd, and
 * attaches a footer and AddressAdapter to the list before calling getAddress. getAddress shows a
 * wait dialog, fetches the list, and replaces the address JsonArray, which the adapter reads for
 * its count, ids and rows. The edit icon and the new-address button start AddAddressActivity for a
 * result, and onActivityResult reloads through getAddress when it returns with its RESULT_CODE. In
 * selection mode, a row tap hands that row's address_id back to the caller and closes the screen.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.module.shop.OrderDetailsActivity;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class ShopAddressActivity extends BaseAppCompatActivity {
    private RelativeLayout rl_shopping_address_title_bar;
    private ImageView ib_shopping_address_back;
    private ListView lv_shopping_address;
    private TextView tv_shopping_address_new;
    /**
     * Starts empty, so getCount is 0 before the first reply; each successful load replaces the
     * whole array instead of appending to it.
     */
    private JsonArray address = new JsonArray();
    private AddressAdapter addressAdapter;

    /**
     * Created once in onCreate and reused by every getAddress call, including reloads after an
     * edit.
     */
    private Dialog dialog;
    private String user_id;
    /**
     * When true, row taps return a chosen address to the caller; when false, row taps do nothing.
     */
    private boolean isSelectAdd ;
    /**
     * Becomes true once a list reply has arrived.
     */
    private boolean isLoad = false ;

    private void bindViews(){
        rl_shopping_address_title_bar = (RelativeLayout) findViewById(R.id.rl_shopping_address_title_bar);
        ib_shopping_address_back = (ImageView) findViewById(R.id.ib_shopping_address_back);
        lv_shopping_address = (ListView) findViewById(R.id.lv_shopping_address);
        tv_shopping_address_new = (TextView) findViewById(R.id.tv_shopping_address_new);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_address);
        bindViews();


        // Same lookup as elsewhere: use the cached user, otherwise parse the "userData" preference
        // and cache it in Constants.user.
        if (Constants.user==null) {
            Object userData = getSpf("userData", "");
            String  result = userData.toString();

            User user = new Gson().fromJson(result, User.class);
            Constants.user = user;
            user_id = user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        // The dialog has to exist before getAddress runs, because getAddress calls dialog.show
        // first.
        dialog = waitDialog(this);
         isSelectAdd = getIntent().getBooleanExtra("isSelectAdd",false);

        // The footer is added before setAdapter, which ListView requires on Android versions
        // before 4.4.
        View view = getLayoutInflater().inflate(R.layout.address_footer_layout, null, false);
        addressAdapter = new AddressAdapter();
        lv_shopping_address.addFooterView(view);
        lv_shopping_address.setAdapter(addressAdapter);

        getAddress();
    }

    /**
     * Each call posts only the encoded user_id and user_id and reloads the full list, so it serves
     * both the first load and refreshes after an add or edit.
     */
    private void getAddress(){
        dialog.show();
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);

        RetrofitUtils retrofitUtils = new RetrofitUtils();
        retrofitUtils.getService().getAddress(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>(){
                    @Override
                    public void onNext(JsonElement jsonElement) {

                        // Swapping the field is enough, because the adapter reads address directly
                        // on every call.
                        address = jsonElement.getAsJsonArray();
                        // Makes the ListView ask getCount and getView again against the new array.
                        addressAdapter.notifyDataSetChanged();
                        isLoad = true;

                        // Checks isShowing so that the dialog is dismissed only while it is still
                        // open.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
    }


    /**
     * An inner class with no list of its own: every method indexes the outer address array, so the
     * data stays in one place.
     */
    private class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return address.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the row data is read from address in getView instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // Uses the server's address_id as the row id, so an element {"address_id":7,...} gets
            // id 7 whatever its position.
            JsonObject addressObject = address.get(position).getAsJsonObject();
            int address_id = addressObject.get("address_id").getAsInt();
            return address_id;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            // Inflates a row and caches its child views in a ViewHolder tag only when no recycled
            // view is offered; otherwise the tag's cached views are reused.
            if (convertView == null) {
                view = View.inflate(getBaseContext(), R.layout.shopping_address_list_layout, null);
                viewHolder = new ViewHolder();

                viewHolder.tv_shopping_address_name = (TextView) view.findViewById(R.id.tv_shopping_address_name);
                viewHolder.tv_shopping_address_isDefault = (TextView) view.findViewById(R.id.tv_shopping_address_isDefault);
                viewHolder.tv_shopping_address_number = (TextView) view.findViewById(R.id.tv_shopping_address_number);
                viewHolder.tv_shopping_address = (TextView) view.findViewById(R.id.tv_shopping_address);
                viewHolder.iv_shopping_address_edit = (ImageView) view.findViewById(R.id.iv_shopping_address_edit);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            JsonObject addressObject = address.get(position).getAsJsonObject();
            viewHolder.tv_shopping_address_name.setText(addressObject.get("user").getAsString());
            // A value of 0 hides the default badge and any other value shows it; both branches set
            // visibility because a recycled row keeps its previous state.
            final int is_default = addressObject.get("is_default").getAsInt();
            if (is_default == 0 ){
                viewHolder.tv_shopping_address_isDefault.setVisibility(View.GONE);
            }else {
                viewHolder.tv_shopping_address_isDefault.setVisibility(View.VISIBLE);}
            viewHolder.tv_shopping_address_number.setText(addressObject.get("phone").getAsString());
            // The parts are joined with no separator, so provinces "P", city "C", area "A" and
            // content "X" show as "PCAX".
            String str = addressObject.get("provinces").getAsString() + addressObject.get("city").getAsString() + addressObject.get("area").getAsString() + addressObject.get("content").getAsString();
            viewHolder.tv_shopping_address.setText(str);
            viewHolder.tv_shopping_address_name.setText(addressObject.get("user").getAsString());

            // These are copied into finals so the listeners set below capture this row's data;
            // each getView call replaces the listeners, so a recycled row never keeps stale
            // values.
            final int address_id = addressObject.get("address_id").getAsInt();
            final String provinces = addressObject.get("provinces").getAsString();
            final String city = addressObject.get("city").getAsString();
            final String area = addressObject.get("area").getAsString();
            final String content  = addressObject.get("content").getAsString();
            final String phone = addressObject.get("phone").getAsString();
            final String user = addressObject.get("user").getAsString();
            final int province_id = addressObject.get("province_id").getAsInt();
            final int city_id = addressObject.get("city_id").getAsInt();
            final int area_id = addressObject.get("area_id").getAsInt();
            viewHolder.iv_shopping_address_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShopAddressActivity.this,AddAddressActivity.class);
                    // MODIFY_ADDRESS puts AddAddressActivity into edit mode with the prefilled
                    // fields below, while the new-address button sends no "operating" extra.
                    intent.putExtra("operating",AddAddressActivity.MODIFY_ADDRESS);

                    intent.putExtra("address_id",address_id);
                    intent.putExtra("provinces",provinces);
                    intent.putExtra("city",city);
                    intent.putExtra("area",area);
                    intent.putExtra("content",content);
                    intent.putExtra("phone",phone);
                    intent.putExtra("user",user);
                    intent.putExtra("is_default",is_default);

                    intent.putExtra("province_id",province_id);
                    intent.putExtra("city_id",city_id);
                    intent.putExtra("area_id",area_id);

                    // Started for a result so that a save brings the screen back into
                    // onActivityResult, which reloads the list.
                    startActivityForResult(intent,AddAddressActivity.REQUEST_CODE);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside selection mode, the row click is ignored.
                    if (isSelectAdd) {
                        Intent intent = new Intent();
                        intent.putExtra("address_id",address_id);
                        // The reply uses OrderDetailsActivity's result code, so a caller that
                        // checks for that code can read "address_id" from the returned intent.
                        setResult(OrderDetailsActivity.RESULT_CODE,intent);
                        finish();

                    }
                }
            });

            return view;
        }

    }

    /**
     * Dispatches by view id: back leaves the screen, and "new" opens AddAddressActivity with no
     * extras for a fresh address.
     */
    public void onClick(View v){
        int id = v.getId();
        switch (id){
            case R.id.ib_shopping_address_back : //返回
                onBackPressed();
                finish();
                break;
            case R.id.tv_shopping_address_new : //新建地址
                Intent intent = new Intent(this,AddAddressActivity.class);
                startActivityForResult(intent,AddAddressActivity.REQUEST_CODE);
                break;

        }
    }
    /**
     * Holds a row's child views so that findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        private TextView tv_shopping_address_name;
        private TextView tv_shopping_address_isDefault;
        private TextView tv_shopping_address_number;
        private TextView tv_shopping_address;
        private ImageView iv_shopping_address_edit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Both the request code and AddAddressActivity.RESULT_CODE must match; any other result
        // leaves the current list as it is.
        if (requestCode ==AddAddressActivity.REQUEST_CODE && resultCode ==AddAddressActivity.RESULT_CODE){
            getAddress();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
