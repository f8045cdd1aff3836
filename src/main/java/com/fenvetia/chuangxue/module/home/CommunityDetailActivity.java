/*
 * Shows one community's details fetched from the server and lets the user join, leave or edit it,
 * depending on the status the server reports. onCreate reads the community id from the launching
 * intent, restores the shared user if needed and calls getCommunityDetail. That method stores the
 * response in communityObject and renders it through setView. The integer status from that
 * response decides which buttons setView reveals and what communityOperation does when the main
 * button is tapped. Edits go through ModifyCollegeActivity for a result, after which the details
 * are fetched again, and back navigation sets RESULT_CODE for the caller.
 */
package com.fenvetia.chuangxue.module.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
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

public class CommunityDetailActivity extends BaseAppCompatActivity {
	/**
	 * Intent extra key for the community id, read in onCreate and forwarded to MemberActivity.
	 */
	public static final String ID = "community_id";
	public static final int REQUEST_CODE = 111;
	/**
	 * Result code set in onBackPressed so the launching activity can tell this screen was left
	 * through back navigation.
	 */
	public static final int RESULT_CODE = 112;

	private RelativeLayout rl_community_detail_title_bar;
	private ImageView ib_community_detail_back;
	private ImageView iv_community_detail_image;
	private TextView tv_community_detail_title;
	private TextView tv_community_detail_city;
	private TextView tv_community_detail_number;
	private TextView tv_community_detail_intelligence;
	private TextView tv_community_detail_create_name;
	private TextView tv_community_detail_create_time;
	private RelativeLayout rl_community_detail_people_list;
	private TextView tv_community_detail_stjs;
	private TextView tv_community_detail_out;
	private TextView tv_community_detail_join;
	/**
	 * Last detail response, null until the first successful getCommunityDetail; setView reads
	 * every displayed field from it.
	 */
	private JsonObject communityObject;
	private String user_id;
	private View v_community_fix_out;
	/**
	 * Membership status from the detail response; communityOperation branches on it, and
	 * joinCommunity sets it to 2 after a successful join.
	 */
	private int status;
	/**
	 * Stays -1 when the intent carried no id, which getCommunityDetail treats as an error.
	 */
	int community_id;
	private RelativeLayout rl_community_detail_people_nearby;

	private void bindViews() {
		rl_community_detail_title_bar = (RelativeLayout) findViewById(R.id.rl_community_detail_title_bar);
		ib_community_detail_back = (ImageView) findViewById(R.id.ib_community_detail_back);
		iv_community_detail_image = (ImageView) findViewById(R.id.iv_community_detail_image);
		tv_community_detail_title = (TextView) findViewById(R.id.tv_community_detail_title);
		tv_community_detail_city = (TextView) findViewById(R.id.tv_community_detail_city);
		tv_community_detail_number = (TextView) findViewById(R.id.tv_community_detail_number);
		tv_community_detail_intelligence = (TextView) findViewById(R.id.tv_community_detail_intelligence);
		tv_community_detail_create_name = (TextView) findViewById(R.id.tv_community_detail_create_name);
		tv_community_detail_create_time = (TextView) findViewById(R.id.tv_community_detail_create_time);
		rl_community_detail_people_list = (RelativeLayout) findViewById(R.id.rl_community_detail_people_list);
		tv_community_detail_stjs = (TextView) findViewById(R.id.tv_community_detail_stjs);
		tv_community_detail_out = (TextView) findViewById(R.id.tv_community_detail_out);
		v_community_fix_out = (View) findViewById(R.id.v_community_fix_out);
		tv_community_detail_join = (TextView) findViewById(R.id.tv_community_detail_join);
		rl_community_detail_people_nearby = (RelativeLayout) findViewById(R.id.rl_community_detail_people_nearby);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_detail);
		// Defaults to -1 when the extra is absent; the check happens later in getCommunityDetail,
		// not here.
		community_id = getIntent().getIntExtra(ID, -1);
		// Must run after setContentView, since findViewById looks views up in the inflated layout.
		bindViews();
		// Constants.user is shared across screens; when it is null it is rebuilt from the JSON
		// stored under userData and cached back, so later screens skip the parse.
		if(Constants.user == null) {
			String userDataJson = getSpf("userData", "").toString();
			Constants.user = new Gson().fromJson(userDataJson, User.class);
			user_id = Constants.user.getUser_id();
		}else {
			user_id = Constants.user.getUser_id();
		}
		getCommunityDetail();
	}

	private void getCommunityDetail() {
		// A missing id shows a toast and closes the screen before any request is sent.
		if (community_id==-1){
			toast("数据错误");
			finish();
			return;
		}
		HashMap<String,Object> hashMap=new HashMap();
		hashMap.put("user_id",user_id);
		// The password field is derived from user_id through AtoB.encode.
		hashMap.put("password",AtoB.encode(user_id));
		hashMap.put("community_id",community_id);
		// The request runs on the IO scheduler and results arrive on the main thread, so onNext
		// can update views directly.
		new RetrofitUtils().getService().getCommunityDetail(hashMap).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<JsonElement>() {
					@Override
					public void onNext(JsonElement element) {
						// Keep the response for setView; a reload after editing overwrites it and
						// redraws.
						communityObject=element.getAsJsonObject();
						setView();
					}
					@Override
					public void onError(Throwable e) {
						// On failure only a toast is shown, and the screen keeps whatever it
						// rendered before, or empty fields on the first load.
						super.onError(e);
						toast(getString(R.string.network_error));
					}
				});
	}

	/**
	 * Every field except creator is read directly with getAs...; creator alone is checked for JSON
	 * null and shown as an empty string.
	 */
	private void setView() {
		String title=communityObject.get("title").getAsString();
		tv_community_detail_title.setText(title);
		String head_image=communityObject.get("head_image").getAsString();
		// circleCropTransform crops the head image into a circle before Glide places it in the
		// ImageView.
		RequestOptions options = RequestOptions.circleCropTransform();
		Glide.with(getBaseContext()).load(head_image).apply(options).into(iv_community_detail_image);
		String address=communityObject.get("address").getAsString();
		tv_community_detail_city.setText("地区:"+address);
		String number=communityObject.get("number").getAsString();
		tv_community_detail_number.setText("人数:"+number);
		String int_score=communityObject.get("total_int").getAsString();
		tv_community_detail_intelligence.setText("总智力值:"+int_score);

		// the creator may be JSON null
		String creator_name=communityObject.get("creator").isJsonNull() ? "" : communityObject.get("creator").getAsString();
		tv_community_detail_create_name.setText(creator_name);
		String created_at=communityObject.get("created_at").getAsString();
		tv_community_detail_create_time.setText(created_at);
		String content=communityObject.get("content").getAsString();
		tv_community_detail_stjs.setText(content);
		// Only statuses 1 and 2 change the layout; any other value, such as 3, leaves these views
		// as the layout defines them.
		status = communityObject.get("status").getAsInt();
		// 2 = member, 1 = creator
		if(status == 2) {
			tv_community_detail_join.setText("退出社团");
			rl_community_detail_people_nearby.setVisibility(View.VISIBLE);
		}else if(status == 1){
			// For status 1 the main button opens the edit screen, while the second button and its
			// divider view become visible; that second button opens the same confirmation dialog
			// as leaving.
			tv_community_detail_join.setText("修改社团");
			tv_community_detail_out.setText("解散社团");
			tv_community_detail_out.setVisibility(View.VISIBLE);
			v_community_fix_out.setVisibility(View.VISIBLE);
			rl_community_detail_people_nearby.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dispatches taps by view id, and ids with no case are ignored. The out button and the
	 * status-2 main button both end in outCommunityDialog.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_community_detail_back:
				onBackPressed();
				break;
			case R.id.rl_community_detail_people_list:
				memberList();
				break;
			case R.id.rl_community_detail_people_nearby:
				peopleNearby();
				break;
			case R.id.tv_community_detail_join:
				communityOperation();
				break;
			case R.id.tv_community_detail_out:
				outCommunityDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Opens NearbyActivity with type 2; setView makes the row that triggers this visible only for
	 * statuses 1 and 2.
	 */
	private void peopleNearby() {
		Intent intent = new Intent(this, NearbyActivity.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}

	/**
	 * Disables the out button while the request is pending to stop repeat taps; the request
	 * carries only user_id and the derived password. A reply with error 1 shows the server's
	 * message, and any other value closes the screen through onBackPressed, which also sets
	 * RESULT_CODE.
	 */
	private void outCommunity() {
		tv_community_detail_out.setClickable(false);
		HashMap<String,Object> hashMap=new HashMap();
		hashMap.put("user_id",user_id);
		hashMap.put("password",AtoB.encode(user_id));
		new RetrofitUtils().getService().doCommunityOut(hashMap).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<JsonElement>() {
					@Override
					public void onNext(JsonElement element) {
						if(element.getAsJsonObject().get("error").getAsInt() == 1){
							toast(element.getAsJsonObject().get("message").getAsString());
						}else {
							onBackPressed();
						}
					}
					@Override
					public void onError(Throwable e) {
						super.onError(e);
						toast(getString(R.string.network_error));
						// Re-enable after a network failure so the user can retry.
						tv_community_detail_out.setClickable(true);
					}
				});
	}

	/**
	 * Status values other than 1, 2 or 3 make a tap on the main button do nothing.
	 */
	private void communityOperation() {
		// 3 = not joined, 2 = member, 1 = creator
		if(status == 3){
			joinCommunity();
		}else if(status == 2){
			outCommunityDialog();
		}else if(status == 1){
			modifyCommunity();
		}
	}

	private void outCommunityDialog() {
		// Confirmation shared by the status-2 main button and the out button; only the positive
		// button sends the request, through outCommunity.
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle("确定退出社团?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						outCommunity();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	/**
	 * Reuses ModifyCollegeActivity with type 2, passing the community id under college_id;
	 * onActivityResult handles its result.
	 */
	private void modifyCommunity() {
		Intent intent=new Intent(this,ModifyCollegeActivity.class);
		intent.putExtra("college_id",community_id);
		intent.putExtra("type",2);
		startActivityForResult(intent, ModifyCollegeActivity.REQUEST_CODE);
	}

	/**
	 * Disables the main button for the length of the request and re-enables it in every outcome,
	 * so a second tap cannot send a duplicate join.
	 */
	private void joinCommunity() {
		tv_community_detail_join.setClickable(false);
		HashMap<String,Object> hashMap=new HashMap();
		hashMap.put("user_id",user_id);
		hashMap.put("password",AtoB.encode(user_id));
		hashMap.put("community_id",community_id);
		new RetrofitUtils().getService().joinCommunity(hashMap).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<JsonElement>() {
					@Override
					public void onNext(JsonElement element) {
						if(element.getAsJsonObject().get("error").getAsInt() == 1){
							toast(element.getAsJsonObject().get("message").getAsString());
							tv_community_detail_join.setClickable(true);
						}else {
							// On success only status and the label change locally, so the next tap
							// opens the leave dialog; setView is not called, so the visibility of
							// the nearby row is not updated here.
							status = 2;
							tv_community_detail_join.setText("退出社团");
							tv_community_detail_join.setClickable(true);
						}
					}
					@Override
					public void onError(Throwable e) {
						super.onError(e);
						toast(getString(R.string.network_error));
						tv_community_detail_join.setClickable(true);
					}
				});
	}

	private void memberList() {
		Intent intent=new Intent(CommunityDetailActivity.this,MemberActivity.class);
		// Forwards the community id using the same extra key this screen reads in onCreate.
		intent.putExtra(ID,community_id);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed so the result is in place when the activity finishes.
		setResult(RESULT_CODE);
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit from ModifyCollegeActivity triggers a reload; the new response
		// replaces communityObject and setView redraws the screen.
		if(requestCode==ModifyCollegeActivity.REQUEST_CODE && resultCode==ModifyCollegeActivity.RESULT_CODE){
			getCommunityDetail();
		}
	}

}
