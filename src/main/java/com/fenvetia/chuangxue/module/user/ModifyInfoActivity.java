/*
 * Lets the signed-in user view and edit their name, sex, WeChat id and avatar. On create it
 * resolves user_id from Constants.user or the saved "userData" preference, then loads the profile
 * from the server into the form and into infoObject. Picking an avatar with Matisse sends control
 * through onActivityResult, which resolves the file path; uploadImage compresses it with Luban on
 * an IO thread, and createFrom uploads it as multipart and stores the returned URL in imageUrl.
 * modifyInfo sends the form through setMap, adding "head" only when an image was picked and its
 * upload has finished.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class ModifyInfoActivity extends BaseAppCompatActivity{

	/**
	 * Set to true once an avatar is picked; nothing here resets it, so from then on every save
	 * needs a non-empty imageUrl.
	 */
	private Boolean image_isChecked = false;

	private EditText et_modify_info_name;//修改姓名
	private RelativeLayout rl_modify_info_real;//实名认证
	private RelativeLayout rl_modify_info_title_bar;//标题栏
	private TextView tv_modify_info_modify;//保存修改按钮
	private TextView tv_modify_info_id;//手机号
	private TextView tv_modify_info_wechat;//微信
	private ImageView ib_modify_info_back;//返回按键
	private ImageView iv_modify_info_image;//用户图片
	private EditText et_modify_info_wechat;//微信
	private RadioGroup rg_modify_info_sex;//radio整体
	private RadioButton rb_modify_info_men;//男性
	private RadioButton rb_modify_info_women;//女性
	private String user_id;  //用户id
	/**
	 * 1 for male and 2 for female, set by the load callback and by the radio clicks, and sent as
	 * "sex".
	 */
	private int sex;
	private Dialog waitdialog;
	//选取的图片uri和本地地址
	private static final int REQUEST_CODE_CHOOSE = 111;
	List<Uri> uris = new ArrayList<>();
	private List<File> densityList = new ArrayList<>();
	/**
	 * Stays empty until createFrom gets a successful upload response; modifyInfo treats empty as
	 * "upload still running".
	 */
	private String imageUrl = "";
	/**
	 * Request code for UserRealActivity; an OK result from it closes this screen as well.
	 */
	public static final int REQUEST_CODE = 101;
	/**
	 * Returned to the caller by onBackPressed on every exit path that goes through it.
	 */
	public static final int RESULT_CODE = 102;
	/**
	 * 用户信息数据
	 */
	private JsonObject infoObject = new JsonObject();
	/**
	 * 检测信息是否加载完毕
	 */
	private Boolean isLoad = false;

	private void bindViews() {
		rl_modify_info_title_bar = (RelativeLayout) findViewById(R.id.rl_modify_info_title_bar);
		ib_modify_info_back = (ImageView) findViewById(R.id.ib_modify_info_back);
		tv_modify_info_modify = (TextView) findViewById(R.id.tv_modify_info_modify);
		iv_modify_info_image = (ImageView) findViewById(R.id.iv_modify_info_image);
		tv_modify_info_id = (TextView) findViewById(R.id.tv_modify_info_id);
		et_modify_info_name = (EditText) findViewById(R.id.et_modify_info_name);
		rg_modify_info_sex = (RadioGroup) findViewById(R.id.rg_modify_info_sex);
		rb_modify_info_men = (RadioButton) findViewById(R.id.rb_modify_info_men);
		rb_modify_info_women = (RadioButton) findViewById(R.id.rb_modify_info_women);
		tv_modify_info_wechat = (TextView) findViewById(R.id.tv_modify_info_wechat);
		et_modify_info_wechat = (EditText) findViewById(R.id.et_modify_info_wechat);
		rl_modify_info_real = (RelativeLayout) findViewById(R.id.rl_modify_info_real);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_info);

		if (Constants.user == null) {
			String data = getSpf("userData", "").toString();
			Constants.user = new Gson().fromJson(data, User.class);
			// The user is rebuilt from the stored "userData" JSON so that user_id is set before
			// getUserInfo needs it.
			user_id = Constants.user.getUser_id();
		} else user_id = Constants.user.getUser_id();

		bindViews();
		// The dialog must exist before getUserInfo, because getUserInfo shows it at once.
		waitdialog = waitDialog(this);
		getUserInfo();
	}

	/**
	 * 获取用户的基本信息
	 */
	private void getUserInfo() {
		HashMap<String, Object> map = new HashMap<>();
		// Each request in this file authenticates with user_id plus AtoB.encode(user_id) as
		// "password".
		map.put("password", AtoB.encode(user_id));
		map.put("user_id", user_id);
		waitdialog.show();
		new RetrofitUtils().getService().getUserInfo(map)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<JsonElement>() {
					@Override
					public void onNext(JsonElement jsonElement) {
						waitdialog.dismiss();
						isLoad = true;
						infoObject = jsonElement.getAsJsonObject();
						// Any value other than 2 counts as male and is normalised, so a server
						// value of 0 checks the men button and sets sex to 1.
						sex = infoObject.get("sex").getAsInt();
						if (sex == 2){
							//女
							rb_modify_info_women.setChecked(true);
							sex=2;
						}else {
							rb_modify_info_men.setChecked(true);
							sex=1;
						}
						String url = infoObject.get("head").getAsString();
						RequestOptions options = RequestOptions.circleCropTransform();
						// The isDestroy guard skips the Glide load when the response arrives after
						// the activity has gone.
						if (!isDestroy(ModifyInfoActivity.this))
							Glide.with(ModifyInfoActivity.this)
									.load(url)
									.apply(options)
									.into(iv_modify_info_image);
						String wechat = "";
						// "weixin" may be JSON null; the field is then left blank. "mobile" and
						// "name" are read without this check.
						if (!infoObject.get("weixin").isJsonNull()){
							wechat = infoObject.get("weixin").getAsString();
							et_modify_info_wechat.setText(wechat);
						}
						String ID = infoObject.get("mobile").getAsString();
						tv_modify_info_id.setText(ID);
						String name = infoObject.get("name").getAsString();
						et_modify_info_name.setText(name);
					}

					@Override
					public void onError(Throwable e) {
						waitdialog.dismiss();
						super.onError(e);
						toast(getString(R.string.network_error));
					}
				});
	}


	/**
	 * Dispatches clicks by view id; the sex buttons update both the check state and the sex field
	 * that is later submitted.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ib_modify_info_back:
				onBackPressed();
				break;
			case R.id.tv_modify_info_modify:
				//保存修改数据
				modifyInfo();
				break;
			//点击头像后跳转到照片页面
			case R.id.iv_modify_info_image:
				getImage();
				break;
			case R.id.rb_modify_info_men:
				//选择男
				rb_modify_info_men.setChecked(true);
				sex=1;
				break;
			case R.id.rb_modify_info_women:
				//选择女
				rb_modify_info_women.setChecked(true);
				sex=2;
				break;
			case R.id.rl_modify_info_real:
				//实名认证,添加判断是否加载完毕
				if (!isLoad)
					toast("请等待信息加载完成");
				else {
					//当is_real没有的时候,可能在图形展示的时候出错
					if (!infoObject.get("is_real").isJsonNull()){
						// Opens only after the load finished and when is_real is non-null; its int
						// value is passed on, and the result comes back with REQUEST_CODE.
						Intent intent = new Intent(this, UserRealActivity.class);
						//实名认证状态
						intent.putExtra("is_real",infoObject.get("is_real").getAsInt());
						startActivityForResult(intent,REQUEST_CODE);
					}
				}
				break;
		}
	}

	/**
	 * 调用保存修改数据接口
	 */
	private void modifyInfo() {
		String name = et_modify_info_name.getText().toString();
		String wechat = et_modify_info_wechat.getText().toString();
		// A save with an empty name or an empty WeChat id is refused here, before any request is
		// built.
		if (req(name, wechat)) {
			toast("信息不完整");
		} else {
			//如果没有选择image,不提交头像
			if (image_isChecked){
				//如果提交时头像未上传完成
				if (imageUrl.equals("")){
					toast("当前头像正在上传，请等待上传完成在提交信息!");
				}else {
					// The save button stays disabled until setMap's callback re-enables it, which
					// blocks duplicate submits.
					tv_modify_info_modify.setClickable(false);
					HashMap<String, Object> map = new HashMap<>();
					map.put("user_id", user_id);
					map.put("password", AtoB.encode(user_id));
					map.put("name", name);
					map.put("sex", sex);
					map.put("weixin", wechat);
					map.put("head", imageUrl);
					// Both branches send is_change=1 through the same service method used for
					// loading; only the picked-avatar branch adds "head".
					map.put("is_change",1);
					setMap(map);
				}
			}else {
				tv_modify_info_modify.setClickable(false);
				HashMap<String, Object> map = new HashMap<>();
				map.put("password", AtoB.encode(user_id));
				map.put("user_id", user_id);
				map.put("name", name);
				map.put("sex", sex);
				map.put("weixin", wechat);
				map.put("is_change",1);
				setMap(map);
			}
		}
	}

	/**
	 * Shows the dialog and sends the map. On success it toasts, re-enables saving and goes back,
	 * which returns RESULT_CODE. On error it only re-enables the button and toasts.
	 */
	private void setMap(HashMap<String, Object> map) {
		waitdialog.show();
		new RetrofitUtils().getService().getUserInfo(map)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<JsonElement>() {
					@Override
					public void onNext(JsonElement jsonElement) {
						waitdialog.dismiss();
						toast("修改成功");
						tv_modify_info_modify.setClickable(true);
						onBackPressed();
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						tv_modify_info_modify.setClickable(true);
						toast("上传错误");
						waitdialog.dismiss();
					}
				});
	}


	/**
	 * 检测必要字段是否合法
	 */
	private static boolean req(String name, String wechat) {
		// The non-short-circuit | evaluates both checks; the result is true if either string is
		// empty. A string of spaces still passes.
		return "".equals(name) | "".equals(wechat);
	}

	/**
	 * 选择用户头像
	 */
	private void getImage() {
		// Opens a single-image, portrait-only picker; the chosen URI returns in onActivityResult
		// under REQUEST_CODE_CHOOSE.
		Matisse.from(ModifyInfoActivity.this)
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
			// The flag is set before the upload starts, so a save made during the upload hits the
			// empty-imageUrl check.
			image_isChecked = true;
			uris.clear();
			//渲染image至图形框内
			uris = Matisse.obtainResult(data);
			RequestOptions options = RequestOptions.circleCropTransform();
			if (!isDestroy(this))
				Glide.with(getApplicationContext())
						.load(uris.get(0))
						.apply(options)
						.into(iv_modify_info_image);
			iv_modify_info_image.setImageURI(uris.get(0));
			//上传图片至服务器并刷新界面
			String[] proj = {MediaStore.Images.Media.DATA};
			// Turns the content URI into a file path by reading the MediaStore DATA column of the
			// first cursor row.
			Cursor actualimagecursor = managedQuery(uris.get(0), proj, null, null, null);
			int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			String img_path = actualimagecursor.getString(actual_image_column_index);
			File file = new File(img_path);
			String absolutePath = file.getAbsolutePath();
			ArrayList<String> path = new ArrayList<>();
			path.add(absolutePath);
			// The single path is wrapped in a list because uploadImage and Luban work on lists.
			uploadImage(path);
		}
		// When real-name verification reports OK, this screen goes back too, setting RESULT_CODE
		// on the way.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			onBackPressed();
			finish();
		}
	}

	/**
	 * 上传头像
	 *
	 * @param path
	 */
	private void uploadImage(ArrayList<String> path) {
		//防止重复上传
		iv_modify_info_image.setClickable(false);
		// The dialog stays up through compression and upload; it is dismissed by the error
		// consumer below or by createFrom's callbacks.
		waitdialog.show();
		// observeOn(io) moves the map step, and so the compression, off the main thread; the
		// result returns to the main thread for the upload.
		Flowable.just(path)
				// 在 IO 线程内进行压缩, 这里也可以考虑使用 ThreadPollExecutor 等
				.observeOn(Schedulers.io())
				.map(new Function<List<String>, List<File>>() {
					@Override
					public List<File> apply(@NonNull List<String> paths) throws Exception {
						// Luban's get() compresses every path synchronously on this IO thread and
						// returns the compressed files in order.
						return Luban.with(ModifyInfoActivity.this.getBaseContext())
								.load(paths)
								.get();
					}
				})
				// 在主线程进行上传回调
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<File>>() {
					@Override
					public void accept(List<File> files) throws Exception {
						densityList = files;
						createFrom(densityList);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						waitdialog.dismiss();
						toast("上传错误，请重新上传");
						iv_modify_info_image.setClickable(true);
					}
				});
	}

	//创建body上传参数
	private void createFrom(List<File> files) {
		MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("password", AtoB.encode(user_id))
				.addFormDataPart("user_id", user_id);

		for (File file : files) {
			builder.addFormDataPart("file[]", file.getName(),
					RequestBody.create(MediaType.parse("image/*"), file));
		}
		MultipartBody requestBody = builder.build();
		new RetrofitUtils().getService().uploadImage(requestBody)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<JsonElement>() {
					@Override
					public void onNext(JsonElement jsonElement) {
						waitdialog.dismiss();
						// A response with "error" 0 is success, and the first entry of the
						// "message" array is the stored URL. After a success the avatar stays
						// non-clickable, so no second upload can start from it.
						int error = jsonElement.getAsJsonObject().get("error").getAsInt();
						if (error == 0) {
							JsonArray messages = jsonElement.getAsJsonObject().get("message").getAsJsonArray();
							imageUrl = messages.get(0).getAsString();
							toast("头像上传成功");
						} else {
							toast("上传错误，请重新上传");
							iv_modify_info_image.setClickable(true);
						}
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						waitdialog.dismiss();
						toast(getString(R.string.network_error));
						iv_modify_info_image.setClickable(true);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CODE.
		setResult(RESULT_CODE);
		super.onBackPressed();
	}

}
