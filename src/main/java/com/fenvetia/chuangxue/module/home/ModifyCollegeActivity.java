/*
 * Lets the user edit an existing college (type 1) or community (type 2), identified by intent
 * extras. The screen first loads the record's details into the form and starts loading the
 * province list. It then offers three optional changes: a new avatar (picked with Matisse,
 * compressed with Luban, uploaded, and its URL kept in imageUrl); a new address, chosen from three
 * chained province, city and area pickers whose lists are fetched one level at a time; and a
 * one-shot location update sent from the AMap location callback. modifyCollege checks the form,
 * using image_isChecked, imageUrl, address_isChecked and the three picked ids, and passes the
 * request map to updateCollege or updateCommunity depending on type. Every request carries the
 * same user_id and password pair.
 */
package com.fenvetia.chuangxue.module.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.BaseAppCompatActivity;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.bean.Province;
import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;
import com.fenvetia.chuangxue.utils.utils.GlideImageEngine;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import top.zibin.luban.Luban;

/**
 * 修改高校详情
 */
public class ModifyCollegeActivity extends BaseAppCompatActivity {
	/**
	 * Intent extra key for the record id. onCreate reads it with a default of -1, and it is sent
	 * as college_id, community_id or relation_id depending on type.
	 */
	public static final String ID = "college_id";
	/**
	 * Intent extra key for the record kind. 1 loads and saves a college, 2 a community, and a
	 * missing value (default -1) closes the screen.
	 */
	public static final String TYPE = "type";

	/**
	 * Request code passed to Matisse.forResult. onActivityResult handles only results with this
	 * code and RESULT_OK.
	 */
	private static final int REQUEST_CODE_CHOOSE = 103;
	public static final int REQUEST_CODE = 101;
	/**
	 * Result code set in onBackPressed, so the caller gets it on every exit through that method,
	 * whether or not anything was saved.
	 */
	public static final int RESULT_CODE = 102;

	private ImageView ib_modify_college_back;
	private RelativeLayout rl_modify_college_title_bar;
	private TextView tv_modify_college_title;
	private TextView tv_modify_college_create;
	private ImageView iv_modify_college_image;
	private EditText et_modify_college_name;
	private LinearLayout ll_modify_college_area;
	private TextView tv_modify_college_province;
	private TextView tv_modify_college_city;
	private TextView tv_modify_college_area;
	private EditText et_modify_college_description;

	/**
	 * Parallel lists: provinceNameList.get(i) is the label shown for provinceList.get(i), so the
	 * index chosen in the picker maps straight back to the Province and its id. The city and area
	 * lists are paired the same way.
	 */
	private List<Province> provinceList = new ArrayList<>();
	private List<String> provinceNameList = new ArrayList<>();

	private List<Province> cityList = new ArrayList<>();
	private List<String> cityNameList = new ArrayList<>();

	private List<Province> areaList = new ArrayList<>();
	private List<String> areaNameList = new ArrayList<>();

	/**
	 * Ids picked in the address cascade. Each is reset to null when its own picker or a
	 * higher-level picker opens, and modifyCollege refuses to submit while address_isChecked is
	 * true and any of them is null.
	 */
	private Integer provinceID;
	private Integer cityID;
	private Integer areaID;
	/**
	 * Uris returned by Matisse. Only the first is read, because the picker allows one selection.
	 */
	private List<Uri> uris = new ArrayList<>();
	/**
	 * Server URL of the uploaded avatar, set only after a successful upload. While image_isChecked
	 * is true and this is null or empty, submission is blocked.
	 */
	private String imageUrl;
	/**
	 * Becomes true once a new image is picked. It decides whether head_image is sent as imageUrl
	 * or as the originally loaded URL.
	 */
	private boolean image_isChecked = false;
	//	修改类型
	private int type;
	private int id;
	/**
	 * Avatar URL from the detail request, sent back unchanged when no new image was picked.
	 */
	private String head_image;
	/**
	 * Becomes true when the province field is tapped. From then on the address is built from the
	 * three picker labels and all three ids are required; otherwise the province view's text,
	 * which holds the loaded full address, is sent as it is.
	 */
	Boolean address_isChecked = false;
	private TextView tv_modify_location;
	private TextView tv_not_accurate;
	private String user_id;

	/**
	 * Caches the view references. It must run right after setContentView and before any method
	 * that touches these fields.
	 */
	private void bindViews() {
		tv_modify_location = findViewById(R.id.tv_modify_location);
		rl_modify_college_title_bar = findViewById(R.id.rl_modify_college_title_bar);
		ib_modify_college_back = findViewById(R.id.ib_modify_college_back);
		tv_modify_college_title = findViewById(R.id.tv_modify_college_title);
		tv_modify_college_create = findViewById(R.id.tv_modify_college_create);
		tv_not_accurate=findViewById(R.id.tv_not_accurate);
		iv_modify_college_image = findViewById(R.id.iv_modify_college_image);
		et_modify_college_name = findViewById(R.id.et_modify_college_name);
		ll_modify_college_area = findViewById(R.id.ll_modify_college_area);
		tv_modify_college_province = findViewById(R.id.tv_modify_college_province);
		tv_modify_college_city = findViewById(R.id.tv_modify_college_city);
		tv_modify_college_area = findViewById(R.id.tv_modify_college_area);
		et_modify_college_description = findViewById(R.id.et_modify_college_description);
	}

	public AMapLocationClient mLocationClient = null;
	/**
	 * One-shot location callback. On error code 0 it stores the coordinates and city in Constants,
	 * then posts them with relation_id and type so the server updates the location of the record
	 * being edited.
	 */
	public AMapLocationListener mLocationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (amapLocation != null) {
				if (amapLocation.getErrorCode() == 0) {
					double latitude = amapLocation.getLatitude();
					double longitude = amapLocation.getLongitude();
					Constants.latitude = latitude;
					Constants.longitude = longitude;
					Constants.LOCATION = amapLocation.getCity();
					HashMap<String, Object> map = new HashMap<>();
					// Every request in this class sends user_id together with the value
					// AtoB.encode returns for it, under the key password.
					map.put("password", AtoB.encode(user_id));
					map.put("user_id", user_id);
					map.put("lat", latitude);
					map.put("lng", longitude);
					map.put("relation_id",id);
					map.put("type",type);
					new RetrofitUtils().getService()
						.modifyLocation(map)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new BaseObserver<JsonElement>() {
							@Override
							public void onNext(JsonElement jsonElement) {
								// An error field of 1 means the server rejected the update, and
								// its message is shown. Any other value is treated as success.
								if (jsonElement.getAsJsonObject().get("error").getAsInt()==1){
									toast(jsonElement.getAsJsonObject().get("message").getAsString());
								}else {
									toast("更新位置成功");
								}
							}

							@Override
							public void onError(Throwable e) {
								super.onError(e);
								toast(getString(R.string.network_error));
							}
						});
				} else {
					// A non-zero error code from the location client means no usable fix was
					// obtained.
					toast("定位失败,请检查定位设置或者重新定位!");
				}
			}
		}
	};

	public AMapLocationClientOption mLocationOption = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_college);

		bindViews();
		// When the shared Constants.user is not yet set, it is rebuilt from the JSON stored under
		// the "userData" preference, so user_id is available for every request below.
		if (Constants.user==null){
			String userData = getSpf("userData", "").toString();
			Constants.user= new Gson().fromJson(userData,User.class);
			user_id=Constants.user.getUser_id();
		}else {
			user_id=Constants.user.getUser_id();
		}

		type = getIntent().getIntExtra(TYPE, -1);
		id = getIntent().getIntExtra(ID, -1);
		// The province list is requested regardless of type, so it can be ready by the time the
		// province field is tapped. provincePick refuses to open while the list is empty.
		getProvince();

		// Dispatches on the kind of record. -1 means the extra was missing, so the screen shows a
		// toast and leaves.
		if (type == -1) {
			toast("数据错误");
			onBackPressed();
		} else if (type == 1) {
			getCollegeInfo();
		} else if (type == 2) {
			getCommunityInfo();
		}

	}

	/**
	 * Works like getCollegeInfo, but first relabels the title, hints and location prompt for a
	 * community and requests the record by community_id.
	 */
	private void getCommunityInfo() {
		tv_modify_college_title.setText("修改社团");
		et_modify_college_name.setHint("请输入您的社团名称");
		et_modify_college_description.setHint("请大致描述您的社团");
		tv_not_accurate.setText("社团位置不准确?");

		HashMap<String, Object> map = new HashMap<>();
		map.put("user_id", user_id);
		map.put("password", AtoB.encode(user_id));
		map.put("community_id", id);

		new RetrofitUtils().getService()
			.getCommunityDetail(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					// The reply is read as an object with string fields title, head_image, address
					// and content. Gson's get returns null for an absent member, so each of these
					// four fields must be present.
					String title = jsonElement.getAsJsonObject().get("title").getAsString();
					et_modify_college_name.setText(title);
					head_image = jsonElement.getAsJsonObject().get("head_image").getAsString();
					String address = jsonElement.getAsJsonObject().get("address").getAsString();
					String content = jsonElement.getAsJsonObject().get("content").getAsString();

					// The avatar is cropped to a circle. Glide is skipped when isDestroy reports
					// the activity as gone, because the reply can arrive after the user has left.
					RequestOptions requestOptions = RequestOptions.circleCropTransform();
					if (!isDestroy(ModifyCollegeActivity.this)) {
						Glide.with(ModifyCollegeActivity.this)
							.load(head_image)
							.apply(requestOptions)
							.into(iv_modify_college_image);
					}

					// The stored full address goes into the province view. modifyCollege sends
					// this text unchanged unless the province field was tapped.
					tv_modify_college_province.setText(address);
					et_modify_college_description.setText(content);
				}

				@Override
				public void onError(Throwable e) {
					super.onError(e);
					toast(getString(R.string.network_error));

				}
			});

	}

	/**
	 * Loads the college by college_id and fills the name, avatar, address and description fields.
	 */
	private void getCollegeInfo() {

		HashMap<String, Object> map = new HashMap<>();
		map.put("user_id", user_id);
		map.put("password", AtoB.encode(user_id));
		map.put("college_id", id);

		new RetrofitUtils().getService()
			.getCollegeDetail(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					String title = jsonElement.getAsJsonObject().get("title").getAsString();
					et_modify_college_name.setText(title);
					head_image = jsonElement.getAsJsonObject().get("head_image").getAsString();
					String address = jsonElement.getAsJsonObject().get("address").getAsString();
					String content = jsonElement.getAsJsonObject().get("content").getAsString();

					RequestOptions requestOptions = RequestOptions.circleCropTransform();
					if (!isDestroy(ModifyCollegeActivity.this)) {
						Glide.with(ModifyCollegeActivity.this)
							.load(head_image)
							.apply(requestOptions)
							.into(iv_modify_college_image);
					}

					tv_modify_college_province.setText(address);
					et_modify_college_description.setText(content);
				}

				@Override
				public void onError(Throwable e) {
					super.onError(e);
					toast(getString(R.string.network_error));

				}
			});

	}

	/**
	 * Routes clicks by view id. address_isChecked is set even when provincePick only shows a toast
	 * because the list is still loading, so any later submit then needs all three ids.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ib_modify_college_back:
				onBackPressed();
				break;

			case R.id.iv_modify_college_image:
				pickPic();
				break;

			case R.id.tv_modify_college_province:
				provincePick();
				address_isChecked = true;
				break;
			case R.id.tv_modify_college_city:
				cityPick();
				break;
			case R.id.tv_modify_college_area:
				areaPick();
				break;
			case R.id.tv_modify_college_create:
				modifyCollege();
				break;

			case R.id.tv_modify_location:
				modifyLocation();
				break;


		}

	}

	/**
	 * Without ACCESS_FINE_LOCATION, this asks for the permission with request code 2 (runtime
	 * requests exist from Android 6.0), and onRequestPermissionsResult calls this method again
	 * once it is granted. With the permission, the GPS provider must be enabled. A new client then
	 * takes one fix with mock locations rejected and reports it to mLocationListener.
	 */
	private void modifyLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
			}
		} else {
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mLocationClient = new AMapLocationClient(getApplicationContext());
				//设置定位回调监听
				mLocationClient.setLocationListener(mLocationListener);
				//初始化定位参数
				mLocationOption = new AMapLocationClientOption();
				//设置只定位一次
				mLocationOption.setOnceLocation(true);
				//不允许模拟位置
				mLocationOption.setMockEnable(false);
				//给定位客户端对象设置定位参数
				mLocationClient.setLocationOption(mLocationOption);
				//启动定位
				mLocationClient.startLocation();

			} else {
				toast("请打开定位");
			}
		}




	}

	/**
	 * The checks run in order: empty name or description, then an upload still pending, then an
	 * incomplete address. For example, if a new image was picked but the upload has not answered
	 * yet, imageUrl is still null and the "wait for upload" toast appears.
	 */
	private void modifyCollege() {
		String name = et_modify_college_name.getText().toString();
		String des = et_modify_college_description.getText().toString();
		if (name.equals("")|des.equals("")) {
			toast("信息不完整");
		}else if (image_isChecked&&(imageUrl == null || imageUrl.equals(""))) {
			toast("当前头像正在上传，请等待上传完成在提交信息!");
		}else if (address_isChecked&&(provinceID ==null|cityID ==null|areaID ==null)){
			toast("请选择完整地址");

		} else {
			HashMap<String, Object> map = new HashMap<>();
			map.put("user_id", user_id);
			map.put("password", AtoB.encode(user_id));
			map.put("title", name);
			if (!address_isChecked){
				map.put("address", tv_modify_college_province.getText().toString());
			}else {
				// The three picker labels are joined with no separator, e.g. province text + city
				// text + area text.
				map.put("address", tv_modify_college_province.getText().toString() + tv_modify_college_city.getText().toString() + tv_modify_college_area.getText().toString());

			}

			if (!image_isChecked) {
				map.put("head_image", head_image);

			} else {
				map.put("head_image", imageUrl);

			}
			map.put("content", des);

			if (type==1){
				// Disabling the submit view blocks duplicate requests. Both update methods make it
				// clickable again on every reply and on error.
				tv_modify_college_create.setClickable(false);

				updateCollege(map);
			}else if (type==2){
				tv_modify_college_create.setClickable(false);
				updateCommunity(map);
			}


		}

	}

	/**
	 * Adds community_id and rewrites the same credentials already in the map, then posts to
	 * updateCommunity. On success it leaves through onBackPressed, so the caller receives
	 * RESULT_CODE.
	 */
	private void updateCommunity(HashMap<String, Object> map) {
		map.put("user_id", user_id);
		map.put("password", AtoB.encode(user_id));
		map.put("community_id", id);

		new RetrofitUtils().getService()
			.updateCommunity(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					if (jsonElement.getAsJsonObject().get("error").getAsInt() == 1) {
						tv_modify_college_create.setClickable(true);

						String message = jsonElement.getAsJsonObject().get("message").getAsString();
						toast(message);
					} else {
						tv_modify_college_create.setClickable(true);

						toast("修改成功");
						onBackPressed();
					}
				}

				@Override
				public void onError(Throwable e) {
					super.onError(e);

					toast(getString(R.string.network_error));
					tv_modify_college_create.setClickable(true);

				}
			});

	}

	/**
	 * Same flow as updateCommunity, but keyed by college_id and posted to modifyCollege.
	 */
	private void updateCollege(HashMap<String, Object> map) {
		map.put("user_id", user_id);
		map.put("password", AtoB.encode(user_id));
		map.put("college_id", id);

		new RetrofitUtils().getService()
			.modifyCollege(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					if (jsonElement.getAsJsonObject().get("error").getAsInt() == 1) {
						tv_modify_college_create.setClickable(true);

						String message = jsonElement.getAsJsonObject().get("message").getAsString();
						toast(message);
					} else {
						tv_modify_college_create.setClickable(true);

						toast("修改成功");
						onBackPressed();
					}
				}

				@Override
				public void onError(Throwable e) {
					super.onError(e);

					toast(getString(R.string.network_error));
					tv_modify_college_create.setClickable(true);

				}
			});

	}

	private void pickPic() {
		getImage();
	}

	/**
	 * Opens a picker limited to images, with one selectable and portrait orientation. Thumbnails
	 * are drawn at 0.8 scale through GlideImageEngine, and the chosen Uri arrives in
	 * onActivityResult under REQUEST_CODE_CHOOSE.
	 */
	private void getImage() {
		Matisse.from(ModifyCollegeActivity.this)
			.choose(MimeType.ofImage())
			.showSingleMediaType(true)
			.countable(true)
			.maxSelectable(1)
			.restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			.thumbnailScale(0.8f)
			.theme(R.style.Matisse_Zhihu)
			.imageEngine(new GlideImageEngine())
			.forResult(REQUEST_CODE_CHOOSE);

	}

	/**
	 * First level of the cascade. All three ids are cleared so an old city or area cannot be
	 * submitted with a new province. On selection, the city and area lists and labels are reset
	 * and the cities are fetched with the province id as parentid.
	 */
	private void provincePick() {
		//地址选择器
		tv_modify_college_city.setVisibility(View.VISIBLE);
		tv_modify_college_area.setVisibility(View.VISIBLE);
		provinceID = null;
		cityID = null;
		areaID = null;

		if (provinceList.size() == 0) {
			toast("请等待列表加载完成，稍后重试");
		} else {
			OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
				@Override
				public void onOptionsSelect(int options1, int options2, int options3, View v) {
					provinceID = provinceList.get(options1).getId();
					tv_modify_college_city.setText("城市");
					tv_modify_college_area.setText("地区");
					tv_modify_college_city.setVisibility(View.VISIBLE);
					tv_modify_college_area.setVisibility(View.VISIBLE);
					tv_modify_college_province.setText(provinceNameList.get(options1));
					cityList.clear();
					cityNameList.clear();

					areaList.clear();
					areaNameList.clear();
					getCity(provinceID);
				}
			}).build();
			pvOptions.setPicker(provinceNameList);
			pvOptions.show();
		}


	}

	/**
	 * Second level. It needs cityList to have been filled by getCity. On selection, the area lists
	 * are cleared and the areas are fetched with the city id as parentid.
	 */
	private void cityPick() {
		//地址选择器
		cityID = null;
		areaID = null;
		tv_modify_college_area.setVisibility(View.VISIBLE);
		if (cityList.size() == 0) {
			toast("请选择上级地址或等待地址加载完成!");

		} else {
			OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
				@Override
				public void onOptionsSelect(int options1, int options2, int options3, View v) {
					cityID = cityList.get(options1).getId();
					tv_modify_college_area.setText("地区");
					tv_modify_college_area.setVisibility(View.VISIBLE);
					tv_modify_college_city.setText(cityNameList.get(options1));
					areaList.clear();
					areaNameList.clear();
					getArea(cityID);
				}
			}).build();
			pvOptions.setPicker(cityNameList);
			pvOptions.show();
		}


	}

	/**
	 * Last level. A selection only sets areaID and the area label.
	 */
	private void areaPick() {
		//地址选择器
		areaID = null;
		if (areaList.size() == 0) {
			toast("请选择上级地址或等待地址加载完成!");

		} else {
			OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
				@Override
				public void onOptionsSelect(int options1, int options2, int options3, View v) {
					areaID = areaList.get(options1).getId();
					tv_modify_college_area.setText(areaNameList.get(options1));
				}
			}).build();
			pvOptions.setPicker(areaNameList);
			pvOptions.show();
		}


	}

	/**
	 * Areas come from the same getProvince endpoint, keyed by parentid set to the city id. Results
	 * are appended to areaList and areaNameList in reply order, so the two lists stay
	 * index-aligned.
	 */
	private void getArea(Integer parentid) {
		//获取区列表
		HashMap<String, Object> map = new HashMap<>();
		map.put("user_id", user_id);
		map.put("password", AtoB.encode(user_id));
		map.put("parentid", parentid);
		new RetrofitUtils().getService()
			.getProvince(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
						Province province = new Gson().fromJson(jsonElement.getAsJsonArray().get(i).toString(), Province.class);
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
	 * Cities come from the getProvince endpoint with parentid set to the chosen province id. Each
	 * array element is parsed into a Province and its name is added at the same index.
	 */
	private void getCity(Integer provinceID) {
		//获取市列表
		HashMap<String, Object> map = new HashMap<>();
		map.put("user_id", user_id);
		map.put("password", AtoB.encode(user_id));
		map.put("parentid", provinceID);
		new RetrofitUtils().getService()
			.getProvince(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
						Province province = new Gson().fromJson(jsonElement.getAsJsonArray().get(i).toString(), Province.class);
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
	 * Called with no parentid. The reply array fills provinceList and provinceNameList, which
	 * provincePick needs before it will open.
	 */
	private void getProvince() {
		//获取省列表
		HashMap<String, Object> map = new HashMap<>();
		map.put("user_id", user_id);
		map.put("password", AtoB.encode(user_id));

		new RetrofitUtils().getService()
			.getProvince(map)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					provinceList.clear();

					for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
						Province province = new Gson().fromJson(jsonElement.getAsJsonArray().get(i).toString(), Province.class);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
			image_isChecked = true;
			uris.clear();
			// Matisse.obtainResult returns the picked Uris, and the result replaces the uris list.
			uris = Matisse.obtainResult(data);
			RequestOptions requestOptions = RequestOptions.circleCropTransform();
			Glide.with(ModifyCollegeActivity.this)
				.load(uris.get(0))
				.apply(requestOptions)
				.into(iv_modify_college_image);
			iv_modify_college_image.setImageURI(uris.get(0));
			// Resolves the content Uri to a file path through the MediaStore DATA column of the
			// first row. Luban below is given file paths, not Uris.
			String[] proj = {MediaStore.Images.Media.DATA};
			@SuppressWarnings("deprecation")
			Cursor actualimagecursor = managedQuery(uris.get(0), proj, null, null, null);
			int actual_image_column_index = actualimagecursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			String img_path = actualimagecursor.getString(actual_image_column_index);
			File file = new File(img_path);
			String absolutePath = file.getAbsolutePath();
			ArrayList<String> list = new ArrayList<>();
			list.add(absolutePath);
			uploadImage(list);

		}
	}

	/**
	 * The avatar view stays unclickable until the upload finishes or fails, so a second pick
	 * cannot overlap it. Luban's blocking get compresses on an io thread, and the result is handed
	 * to createFrom on the main thread.
	 */
	private void uploadImage(ArrayList<String> list) {
		iv_modify_college_image.setClickable(false);
		Flowable.just(list)
			.observeOn(Schedulers.io())
			.map(new Function<List<String>, List<File>>() {
				@Override
				public List<File> apply(@NonNull List<String> list) throws Exception {
					return Luban.with(getBaseContext())
						.load(list)
						.get();
				}
			})
			.observeOn(AndroidSchedulers.mainThread())

			.subscribe(new Consumer<List<File>>() {
				@Override
				public void accept(List<File> files) throws Exception {
					// Keeps the compressed files in the field and passes them straight to the
					// upload.
					densityList = files;
					//进行上传图片操作
					createFrom(densityList);

				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable throwable) throws Exception {
					toast("上传错误，请重新上传");
					iv_modify_college_image.setClickable(true);
				}
			});
	}

	private List<File> densityList;

	private void createFrom(List<File> densityList) {

		MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
			.addFormDataPart("user_id", user_id)
			.addFormDataPart("password", AtoB.encode(user_id));

		for (File file : densityList) {
			multipartBody.addFormDataPart("file[]", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));

		}
		MultipartBody build = multipartBody.build();
		new RetrofitUtils().getService()
			.uploadImage(build)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new BaseObserver<JsonElement>() {
				@Override
				public void onNext(JsonElement jsonElement) {
					if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
						JsonArray imageUrls = jsonElement.getAsJsonObject()
							.get("message")
							.getAsJsonArray();
						imageUrl = imageUrls.get(0).getAsString();

						toast("头像上传成功");
						iv_modify_college_image.setClickable(true);
					} else {
						toast("上传错误，请重新上传");
						iv_modify_college_image.setClickable(true);
					}
				}

				@Override
				public void onError(Throwable e) {
					super.onError(e);

					toast(getString(R.string.network_error));
					iv_modify_college_image.setClickable(true);

				}
			});
	}

	/**
	 * Sets RESULT_CODE before finishing. This runs for the back button, for a successful save and
	 * for a missing type.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CODE);
		finish();
		super.onBackPressed();
	}

	/**
	 * Only request code 2 with a granted first result retries modifyLocation. Every other outcome,
	 * including other request codes or an empty result, shows the denial toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			modifyLocation();
		} else {
			toast("位置权限被拒绝，无法更新位置信息");
		}
	}


}
