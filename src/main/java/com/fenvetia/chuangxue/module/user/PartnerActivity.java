/*
 * Shows the user's city-partner status (region, expiry time and support WeChat id), loaded once on
 * create from getPartnerInfo with the same user_id credentials as the other user screens. The
 * isLoad flag gates the menu: back always works, but ad settings, review settings and dividends
 * respond only after a non-null response has been shown.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import java.util.Map;

public class PartnerActivity extends BaseAppCompatActivity {

	private RelativeLayout rl_register_title_bar;
	private ImageView iv_partner_back;
	private LinearLayout ll_partner_ad_setting;
	private LinearLayout ll_partner_review_setting;
	private LinearLayout ll_partner_commodity_dividends;
	private TextView partner_end_time;
	private TextView tv_exclusive_service;
	private TextView tv_partner_area;
	private String user_id;
	/**
	 * Becomes true only after a non-null response is parsed; after an error or a null body it
	 * stays false, and menu taps only toast.
	 */
	private boolean isLoad = false;

	private void bindViews() {
		rl_register_title_bar = (RelativeLayout) findViewById(R.id.rl_register_title_bar);
		iv_partner_back = (ImageView) findViewById(R.id.iv_partner_back);
		ll_partner_ad_setting = (LinearLayout) findViewById(R.id.ll_partner_ad_setting);
		ll_partner_review_setting = (LinearLayout) findViewById(R.id.ll_partner_review_setting);
		ll_partner_commodity_dividends = (LinearLayout) findViewById(R.id.ll_partner_commodity_dividends);
		partner_end_time = (TextView) findViewById(R.id.partner_end_time);
		tv_exclusive_service = (TextView) findViewById(R.id.tv_exclusive_service);
		tv_partner_area = (TextView) findViewById(R.id.tv_partner_area);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner);

		// Views are bound before getInfo so the callback can write into them.
		bindViews();

		if (Constants.user == null) {
			String data = getSpf("userData", "").toString();
			Constants.user = new Gson().fromJson(data, User.class);
			user_id = Constants.user.getUser_id();
		} else user_id = Constants.user.getUser_id();

		getInfo();
	}

	private void getInfo() {
		Map<String, Object> map = new HashMap<>();
		map.put("password", AtoB.encode(user_id));
		map.put("user_id", user_id);
		//请求合伙人状态信息
		new RetrofitUtils().getService().getPartnerInfo(map)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<JsonElement>() {
					@Override
					public void onNext(JsonElement jsonElement) {
						// A JSON-null body only shows a toast. Otherwise "city", "kefu" and
						// "end_time" are read without null checks.
						if (!jsonElement.isJsonNull()) {
							//解析合伙人状态信息
							String city = jsonElement.getAsJsonObject().get("city").getAsString();
							String kefu = jsonElement.getAsJsonObject().get("kefu").getAsString();
							String end_time = jsonElement.getAsJsonObject().get("end_time").getAsString();
							// For a city value "X" the label becomes "X地区城市合伙人".
							tv_partner_area.setText(city + "地区城市合伙人");
							partner_end_time.setText(end_time);
							tv_exclusive_service.setText("微信号:" + kefu);
							isLoad = true;
						} else {
							toast("数据为空!");
						}
					}

					@Override
					public void onError(Throwable e) {
						// Only the base handling runs here: no toast, and isLoad stays false.
						super.onError(e);
					}
				});
	}

	/**
	 * The first switch handles back and returns early, so back never waits for loading; every
	 * other id goes through the isLoad gate.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_partner_back://返回上页
				onBackPressed();
				return;
		}
		if (isLoad) {
			switch (view.getId()) {
				case R.id.ll_partner_ad_setting://广告设置
					startActivity(new Intent(this, AdSettingActivity.class));
					break;
				case R.id.ll_partner_review_setting://审核设置
					toast("敬请期待...");
					break;
				case R.id.ll_partner_commodity_dividends://商品分红
					startActivity(new Intent(this, DividendsActivity.class));
					break;
			}
		} else toast("请等待数据加载!");

	}

}
