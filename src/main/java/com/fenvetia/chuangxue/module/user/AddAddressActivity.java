/*
 * Lets the user create a new delivery address, or edit and delete an existing one. onCreate makes
 * sure the shared user is loaded and reads the operating extra. For an edit it prefills the form
 * from intent extras before loading provinces. The province, city and area pickers cascade:
 * choosing a province clears the lower levels and fetches its cities by parentid, and choosing a
 * city fetches its areas. The three chosen ids sit in nullable fields that determine() requires
 * before it submits. Every request posts a map with user_id and its AtoB.encode value through
 * RetrofitUtils, and the screen closes through onBackPressed, which sets RESULT_CODE.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.Province;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

public class AddAddressActivity extends BaseAppCompatActivity {
    private TextView tv_add_address_title;

    private RelativeLayout rl_add_address_title_bar;
    private ImageView ib_add_address_back;

    private EditText et_add_address_name;
    private EditText et_add_address_phone;

    private LinearLayout ll_add_address_area;
    private TextView tv_add_address_province;
    private TextView tv_add_address_city;
    private TextView tv_add_address_area;
    private ImageView iv_add_address_right;

    private EditText et_add_address_fine_address;

    private RadioButton rb_add_address_default_check;


    private TextView tv_add_address_determine;

    private TextView tv_add_address_delete;


    /**
     * Selected region ids; null means that level has not been chosen. Each picker resets its own
     * level and every level below it to null, and determine() refuses to submit while any of them
     * is null. In edit mode they start from the intent extras, which become -1 when an extra is
     * missing.
     */
    private Integer provinceID;
    private Integer cityID;
    private Integer areaID;

    /**
     * Server id of the address being edited or deleted. It is set only in getData() from the
     * intent; for a new address it stays 0.
     */
    private int addressID;

    /**
     * Wait dialog created once in onCreate; it is shown while a submit or delete request runs and
     * dismissed in that request's callbacks.
     */
    private Dialog dialog;

    private String user_id;


    /**
     * Set after getData() prefills an edit. The city and area lists are filled only after a
     * province is picked, so the first region tap in an edit goes to the province picker. Any
     * region tap clears the flag.
     */
    private boolean is_first;

    /**
     * Either NEW_ADDRESS or MODIFY_ADDRESS from the OPERATING extra, or -1 when the extra is
     * missing; any value other than MODIFY_ADDRESS follows the new-address path.
     */
    private int operating;

    public static final int NEW_ADDRESS = 1;
    public static final int MODIFY_ADDRESS = 2;


    /**
     * Sent as is_default 1 when true and 0 when false. defaultCheck() toggles it, and getData()
     * sets it from the extra.
     */
    Boolean isDefault = true;


    /**
     * Each level keeps the parsed entries and their display names in parallel lists. A picker
     * index therefore points to the same position in both: the id comes from the entry list and
     * the label from the name list.
     */
    private ArrayList<Province> provinceList = new ArrayList<>();
    private ArrayList<String> provinceNameList = new ArrayList<>();

    private ArrayList<Province> cityList = new ArrayList<>();
    private ArrayList<String> cityNameList = new ArrayList<>();

    private ArrayList<Province> areaList = new ArrayList<>();
    private ArrayList<String> areaNameList = new ArrayList<>();

    /**
     * RESULT_CODE is the result set whenever the screen closes through onBackPressed(). The string
     * constants are the intent extra keys that a caller supplies for edit mode and that getData()
     * reads.
     */
    public static final int REQUEST_CODE = 101;
    public static final int RESULT_CODE = 102;
    public static final String OPERATING = "operating";
    public static final String USER = "user";
    public static final String PHONE = "phone";
    public static final String CONTENT = "content";
    public static final String PROVINCES = "provinces";
    public static final String CITY = "city";
    public static final String CITY_ID = "city_id";
    public static final String PROVINCE_ID = "province_id";
    public static final String AREA_ID = "area_id";
    public static final String AREA = "area";
    public static final String IS_DEFAULT = "is_default";
    public static final String ADDRESS_ID = "address_id";


    /**
     * Looks up the view fields from activity_add_address. It must run after setContentView and
     * before anything touches those fields.
     */
    private void bindViews() {
        tv_add_address_title= (TextView) findViewById(R.id.tv_add_address_title);

        rl_add_address_title_bar = (RelativeLayout) findViewById(R.id.rl_add_address_title_bar);
        ib_add_address_back = (ImageView) findViewById(R.id.ib_add_address_back);

        et_add_address_name = (EditText) findViewById(R.id.et_add_address_name);
        et_add_address_phone = (EditText) findViewById(R.id.et_add_address_phone);

        ll_add_address_area = (LinearLayout) findViewById(R.id.ll_add_address_area);
        tv_add_address_province = (TextView) findViewById(R.id.tv_add_address_province);
        tv_add_address_city = (TextView) findViewById(R.id.tv_add_address_city);
        tv_add_address_area = (TextView) findViewById(R.id.tv_add_address_area);
        iv_add_address_right = (ImageView) findViewById(R.id.iv_add_address_right);

        et_add_address_fine_address = (EditText) findViewById(R.id.et_add_address_fine_address);

        rb_add_address_default_check = (RadioButton) findViewById(R.id.rb_add_address_default_check);

        tv_add_address_determine = (TextView) findViewById(R.id.tv_add_address_determine);

        tv_add_address_delete = (TextView) findViewById(R.id.tv_add_address_delete);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_address);
        bindViews();

        // When the shared Constants.user is null, it is rebuilt from the JSON stored under the
        // userData preference and stored back into Constants. Both branches end with user_id set
        // for the requests below.
        if (Constants.user==null){
            Object userData = getSpf("userData", "");
            String user = userData.toString();
            Gson gson = new Gson();
            Constants.user =gson.fromJson(user,User.class);
            user_id = Constants.user.getUser_id();
        }else {
            user_id=Constants.user.getUser_id();
        }
        dialog = waitDialog(AddAddressActivity.this);
        // An intent without the OPERATING extra yields -1 and is handled as a new address.
        operating = getIntent().getIntExtra(OPERATING,-1);
        // Edit mode prefills the form and loads provinces from inside getData(); new mode only
        // loads provinces.
        if (operating==MODIFY_ADDRESS){
            getData();
        }else {
            getProvince();
        }
    }

    /**
     * Fills the form for edit mode. It shows the delete button and all three region labels, then
     * copies the region ids into the fields. Because of that copy, the address can be saved
     * unchanged without opening any picker. It then sets is_first and loads provinces. Missing int
     * extras become -1, and only an is_default of exactly 1 checks the default box.
     */
    private void getData() {
        String userName=getIntent().getStringExtra(USER);
        String phone=getIntent().getStringExtra(PHONE);
        String content=getIntent().getStringExtra(CONTENT);
        String province=getIntent().getStringExtra(PROVINCES);
        String city=getIntent().getStringExtra(CITY);
        String area =getIntent().getStringExtra(AREA);
        int is_default =getIntent().getIntExtra(IS_DEFAULT,-1);
        int provinceID=getIntent().getIntExtra(PROVINCE_ID,-1);
        int cityID=getIntent().getIntExtra(CITY_ID,-1);
        int area_ID=getIntent().getIntExtra(AREA_ID,-1);
        addressID = getIntent().getIntExtra(ADDRESS_ID,-1);

        tv_add_address_title.setText("修改收货地址");
        tv_add_address_delete.setVisibility(View.VISIBLE);
        et_add_address_name.setText(userName);
        et_add_address_phone.setText(phone);
        et_add_address_fine_address.setText(content);
        tv_add_address_province.setText(province);
        tv_add_address_city.setText(city);
        tv_add_address_area.setText(area);

        tv_add_address_province.setVisibility(View.VISIBLE);
        tv_add_address_city.setVisibility(View.VISIBLE);
        tv_add_address_area.setVisibility(View.VISIBLE);

        if (is_default==1){
            isDefault=true;
            rb_add_address_default_check.setChecked(true);
        }else {
            isDefault=false;
            rb_add_address_default_check.setChecked(false);
        }
        this.provinceID=provinceID;
        this.cityID=cityID;
        this.areaID = area_ID;
        is_first = true;
        getProvince();
    }

    /**
     * Dispatches taps by view id. A province tap always opens the province picker. City and area
     * taps open their own pickers, except for the first region tap of an edit, which goes to the
     * province picker.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_address_delete:
                deleteAddress();
                break;
            case R.id.tv_add_address_determine:
                determine();
                break;
            case R.id.ib_add_address_back:
                onBackPressed();
                break;
            case R.id.tv_add_address_province:
                // Clearing the flag here means that later city or area taps open their own pickers
                // once this province pick has loaded the lower lists.
                if (operating==MODIFY_ADDRESS&&is_first){
                    is_first = false;
                }
                provincePick();
                break;
            case R.id.tv_add_address_city:
               // When editing, city and area lists are not loaded yet, so the first pick starts from the province
               if (operating==MODIFY_ADDRESS&&is_first){
                    is_first = false;
                    provincePick();
               }else {
                   cityPick();
               }
                break;
            case R.id.tv_add_address_area:
                if (operating==MODIFY_ADDRESS&&is_first){
                    is_first = false;
                    provincePick();
                }else {
                    areaPick();
                }
                break;
            case R.id.rb_add_address_default_check:
                defaultCheck();
                break;
        }
    }

    /**
     * Deletes addressID on the server while the wait dialog shows. Any successful response,
     * whatever its body, dismisses the dialog and leaves through onBackPressed. A network error
     * only shows a toast and keeps the screen open.
     */
    private void deleteAddress() {
        dialog.show();
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("address_id", addressID);
        new RetrofitUtils().getService().deleteAddress(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        if (dialog.isShowing()) dialog.dismiss();
                        onBackPressed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        toast(getString(R.string.network_error));
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                });


    }

    /**
     * Validates the form and then submits it. The checks run in order: the phone must be exactly
     * 11 characters, the name and detailed address must be non-empty, and all three region ids
     * must be non-null. The first failure shows a toast and returns; for example, a 10-digit phone
     * stops at the first check even if the name is also blank.
     */
    private void determine() {
        String name = et_add_address_name.getText().toString();
        String phone = et_add_address_phone.getText().toString();
        String fineAddress = et_add_address_fine_address.getText().toString();
        if (phone.length() != 11) {
            toast("请填写11位的手机号");
            return;
        }
        // The non-short-circuit | acts as a logical or here, because both operands are plain
        // booleans with no side effects.
        if (name.isEmpty() | fineAddress.isEmpty()) {
            toast("内容填写不完整");
            return;
        }
        if (areaID == null | cityID == null | provinceID == null) {
            toast("请完整的选择地区");
            return;
        }

        // Add and modify send the same fields. Modify also sends address_id and calls
        // modifyAddress instead of addAddress.
        dialog.show();
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("provinces", provinceID);
        map.put("city", cityID);
        map.put("area", areaID);
        map.put("content", fineAddress);
        map.put("user", name);
        map.put("phone", phone);
        // isDefault is sent as the integer 1 or 0, not as a boolean.
        if (isDefault) {
            map.put("is_default", 1);
        } else {
            map.put("is_default", 0);
        }
        if (operating==MODIFY_ADDRESS){
            map.put("address_id", addressID);
            new RetrofitUtils().getService().modifyAddress(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement value) {

                            // The response is read as an object whose error field is 0 on success.
                            // Any other value shows the message text and keeps the form open so
                            // the user can correct it.
                            int error = value.getAsJsonObject().get("error").getAsInt();
                            if (error==0){
                                onBackPressed();
                            }else {
                                toast(value.getAsJsonObject().get("message").getAsString());
                            }
                            if (dialog.isShowing()) dialog.dismiss();

                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });
        }else {
            new RetrofitUtils().getService().addAddress(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<JsonElement>() {
                        @Override
                        public void onNext(JsonElement value) {
                            if (dialog.isShowing()) dialog.dismiss();
                            int error = value.getAsJsonObject().get("error").getAsInt();
                            if (error==0){
                                // onBackPressed runs only when isDestroy reports that this
                                // activity is not destroyed by the time the response arrives.
                                if (!isDestroy( AddAddressActivity.this)) {
                                    onBackPressed();
                                }
                            }else {
                                toast(value.getAsJsonObject().get("message").getAsString());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            toast(getString(R.string.network_error));
                            if (dialog.isShowing()) dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Opens the province picker. It first clears all three ids, so the form cannot be submitted
     * until a full province, city and area chain is picked again, even if the picker is dismissed.
     * Picking a province resets the city and area labels to placeholders, empties their cached
     * lists and fetches the cities for the chosen id.
     */
    private void provincePick() {
        tv_add_address_city.setVisibility(View.VISIBLE);
        tv_add_address_area.setVisibility(View.VISIBLE);
        provinceID=null;
        cityID=null;
        areaID=null;
        // Provinces load asynchronously from onCreate, so this list can still be empty on an early
        // tap; the ids stay cleared in that case.
        if (provinceList.size()==0){
            toast("请选择上级地址或等待地址加载完成!");
            return;
        }
        OptionsPickerView pickerView = new OptionsPickerBuilder(AddAddressActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {

                // options1 is the index into provinceNameList shown by the picker, and it matches
                // the same position in provinceList.
                provinceID = provinceList.get(options1).getId();
                tv_add_address_city.setText("城市");
                tv_add_address_area.setText("地区");

                tv_add_address_city.setVisibility(View.VISIBLE);
                tv_add_address_area.setVisibility(View.VISIBLE);
                tv_add_address_province.setText(provinceNameList.get(options1));
                // The lower lists are emptied before getCity, because its callback appends, and
                // entries from the previous province would otherwise stay behind.
                cityList.clear();
                cityNameList.clear();
                areaList.clear();
                areaNameList.clear();
                getCity(provinceID);
            }
        }).build();
        pickerView.setPicker(provinceNameList);
        pickerView.show();
    }

    /**
     * Works like provincePick one level down. It clears cityID and areaID and needs cityList
     * filled by getCity. A pick empties the area cache and fetches the areas of the chosen city.
     */
    private void cityPick() {
        cityID=null;
        areaID=null;
        tv_add_address_area.setVisibility(View.VISIBLE);
        if (cityList.size()==0){
            toast("请选择上级地址或等待地址加载完成!");
            return;
        }
        OptionsPickerView pickerView = new OptionsPickerBuilder(AddAddressActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                cityID = cityList.get(options1).getId();

                tv_add_address_area.setText("地区");
                tv_add_address_area.setVisibility(View.VISIBLE);
                tv_add_address_city.setText(cityNameList.get(options1));
                areaList.clear();
                areaNameList.clear();
                getArea(cityID);
            }
        }).build();
        pickerView.setPicker(cityNameList);
        pickerView.show();
    }

    /**
     * Last level: it resets only areaID, and a pick sets the id and the area label with no further
     * request.
     */
    private void areaPick() {
        areaID=null;
        if (areaList.size()==0){
            toast("请选择上级地址或等待地址加载完成!");
            return;
        }
        OptionsPickerView pickerView = new OptionsPickerBuilder(AddAddressActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                areaID = areaList.get(options1).getId();
                tv_add_address_area.setText(areaNameList.get(options1));
            }
        }).build();
        pickerView.setPicker(areaNameList);
        pickerView.show();
    }

    /**
     * Fetches the children of a city through the same getProvince endpoint, where parentid selects
     * the level. Each parsed entry and its areaname are appended to the area lists. It does not
     * clear those lists itself, because the city pick empties them before calling.
     */
    private void getArea(Integer cityID) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("parentid", cityID);
        new RetrofitUtils().getService().getProvince(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        // The body is read as a JSON array of region objects, and each element is
                        // parsed into a Province. An empty array leaves areaPick showing its
                        // toast.
                        for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                            Province province =
                                    new Gson().fromJson(value.getAsJsonArray().get(i).toString(), Province.class);
                            areaList.add(province);
                            areaNameList.add(province.getAreaname());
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
     * Works like getArea one level up: parentid is the province id, and results append to the city
     * lists that the province pick emptied.
     */
    private void getCity(Integer provinceID) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        map.put("parentid", provinceID);
        new RetrofitUtils().getService().getProvince(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                            Province province =
                                    new Gson().fromJson(value.getAsJsonArray().get(i).toString(), Province.class);
                            cityList.add(province);
                            cityNameList.add(province.getAreaname());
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
     * Loads the top level by sending no parentid. It is called once, either from onCreate or from
     * getData.
     */
    private void getProvince() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("password", AtoB.encode(user_id));
        map.put("user_id", user_id);
        new RetrofitUtils().getService().getProvince(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onNext(JsonElement value) {
                        provinceList.clear();
                        for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                            Province province =
                                    new Gson().fromJson(value.getAsJsonArray().get(i).toString(), Province.class);
                            provinceList.add(province);
                            provinceNameList.add(province.getAreaname());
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
     * Flips isDefault and mirrors it on the button, because tapping a checked RadioButton does not
     * uncheck it by itself.
     */
    private void defaultCheck() {
        isDefault = !isDefault;
        rb_add_address_default_check.setChecked(isDefault);

    }

    /**
     * Every close through this method sets RESULT_CODE before finishing, whether the address was
     * saved, deleted or left unchanged, so the caller can refresh its list.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CODE);
        finish();
        super.onBackPressed();
    }
}
