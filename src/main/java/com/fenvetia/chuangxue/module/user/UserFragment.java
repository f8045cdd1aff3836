/*
 * Shows the signed-in user's profile page and sends taps on its rows to other screens.
 * onCreateView resolves the current user from the shared Constants.user or from the stored
 * "userData" JSON, then initView binds the widgets and registers this fragment as their click
 * listener. Every onResume, and certain activity results, call refreshUserInfo, which fetches the
 * profile through Retrofit on an io thread, fills the views on the main thread and sets isLoad.
 * onClick opens the info-edit screen only once isLoad is set. Subscriptions are collected in
 * disposables and disposed in onDestroy, and logout clears the login flag and stored user before
 * opening LoginActivity.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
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
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * User center fragment.
 * Use the {@link UserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle keys that newInstance writes and onCreate reads back for the two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Becomes true only at the end of a successful profile response, and nothing in this class
     * sets it back to false; onClick checks it so the edit-info screen cannot open before profile
     * data has arrived.
     */
    private boolean isLoad = false;
    /**
     * Limits the real-name prompt to one showing per fragment instance, even though
     * refreshUserInfo runs on every onResume.
     */
    private boolean isFirst = true;
    private String mParam1;
    private String mParam2;
    private LinearLayout ll_user_credits_total;
    private LinearLayout ll_user_gxz;
    private LinearLayout ll_user_id_info;
    private LinearLayout ll_user_iq;
    private LinearLayout ll_user_logout;
    private LinearLayout ll_user_my_class;
    private LinearLayout ll_user_my_collection;
    private LinearLayout ll_user_problem_feedback;
    private LinearLayout ll_user_shipping_address;
    private LinearLayout ll_user_shop_center;
    private LinearLayout ll_user_userlevel;
    private LinearLayout ll_user_vision_info;
    private LinearLayout ll_user_writer_center;
    private LinearLayout ll_user_shop_order;
    private TextView tv_user_contribution;
    private TextView tv_user_credits_total;
    private ImageView iv_user_icon;
    private TextView tv_user_id;
    private TextView tv_user_id_info;
    private TextView tv_user_user_iq;
    private TextView tv_user_userlevel;
    /**
     * Cached inflated layout, reused across onCreateView calls so the same view tree survives the
     * view being recreated.
     */
    private View rootView;
    private OnFragmentInteractionListener mListener;
    private LinearLayout ll_user_password_setting;
    private LinearLayout ll_user_partner;
    private LinearLayout ll_user_reply_list;
    /**
     * Id of the current user, set in onCreateView; refreshUserInfo sends it as "user_id" and,
     * after AtoB.encode, as "password".
     */
    private String user_id;
    /**
     * Collects the subscription of each refreshUserInfo call so onDestroy can cancel them together
     * and no callback runs after the fragment is destroyed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Snapshot of Constants.user taken in onCreateView.
     */
    User user;

    public UserFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment UserFragment.
     */
    public static UserFragment newInstance(String param1, String param2) {
        // The arguments go through setArguments rather than fields so the framework can restore
        // them when it recreates the fragment with the empty constructor.
        UserFragment fragment = new UserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built by newInstance; otherwise mParam1 and
        // mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // attachToRoot is false because the framework attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_user, container, false);
        }
        // A reused rootView can still be attached to its previous container; detaching it first
        // avoids the IllegalStateException Android throws when adding a view that already has a
        // parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // When no user is held in memory, for example after the process restarts, the user is
        // rebuilt from the saved "userData" JSON and stored back into Constants.user so other
        // screens see it too.
        if (Constants.user == null) {
            String userdata = getSpf("userData", "").toString();
            Constants.user = new Gson().fromJson(userdata, User.class);
            user_id = Constants.user.getUser_id();
        } else {
            user_id = Constants.user.getUser_id();
        }
        user = Constants.user;

        // Runs on every onCreateView, even when rootView was reused, so view references and
        // listeners are bound again each time.
        initView(rootView);
        setStatusBarColor(getActivity(), R.color.status_bar_bg_user);
        return rootView;
    }
    /**
     * Caches widget references and routes every clickable row to this fragment's onClick, so a new
     * row needs both a listener here and a case in onClick.
     */
    private void initView(View rootView) {
        iv_user_icon = rootView.findViewById(R.id.iv_user_icon);
        tv_user_id = rootView.findViewById(R.id.tv_user_id);

        ll_user_userlevel = rootView.findViewById(R.id.ll_user_userlevel);
        ll_user_iq = rootView.findViewById(R.id.ll_user_iq);
        ll_user_gxz = rootView.findViewById(R.id.ll_user_gxz);
        tv_user_userlevel = rootView.findViewById(R.id.tv_user_userlevel);
        tv_user_user_iq = rootView.findViewById(R.id.tv_user_user_iq);
        tv_user_contribution = rootView.findViewById(R.id.tv_user_contribution);
        ll_user_credits_total = rootView.findViewById(R.id.ll_user_credits_total);


        ll_user_my_collection = rootView.findViewById(R.id.ll_user_my_collection);
        ll_user_id_info = rootView.findViewById(R.id.ll_user_id_info);
        ll_user_password_setting = rootView.findViewById(R.id.ll_user_password_setting);
        ll_user_my_class = rootView.findViewById(R.id.ll_user_my_class);
        ll_user_shipping_address = rootView.findViewById(R.id.ll_user_shipping_address);
        ll_user_problem_feedback = rootView.findViewById(R.id.ll_user_problem_feedback);
        ll_user_vision_info = rootView.findViewById(R.id.ll_user_vision_info);

        ll_user_logout = rootView.findViewById(R.id.ll_user_logout);
        ll_user_partner = rootView.findViewById(R.id.ll_user_partner);
        ll_user_shop_center = rootView.findViewById(R.id.ll_user_shop_center);
        ll_user_shop_order = rootView.findViewById(R.id.ll_user_shop_order);
        ll_user_writer_center = rootView.findViewById(R.id.ll_user_writer_center);
        tv_user_credits_total = rootView.findViewById(R.id.tv_user_credits_total);
        tv_user_id_info = rootView.findViewById(R.id.tv_user_id_info);
        ll_user_reply_list = rootView.findViewById(R.id.ll_user_reply_list);

        ll_user_shop_center.setOnClickListener(this);
        ll_user_shop_order.setOnClickListener(this);
        ll_user_writer_center.setOnClickListener(this);
        ll_user_userlevel.setOnClickListener(this);
        ll_user_iq.setOnClickListener(this);
        ll_user_gxz.setOnClickListener(this);
        ll_user_credits_total.setOnClickListener(this);
        ll_user_my_collection.setOnClickListener(this);
        ll_user_id_info.setOnClickListener(this);
        ll_user_password_setting.setOnClickListener(this);
        ll_user_my_class.setOnClickListener(this);
        ll_user_shipping_address.setOnClickListener(this);
        ll_user_problem_feedback.setOnClickListener(this);
        ll_user_vision_info.setOnClickListener(this);
        ll_user_logout.setOnClickListener(this);
        iv_user_icon.setOnClickListener(this);
        ll_user_partner.setOnClickListener(this);
        ll_user_reply_list.setOnClickListener(this);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any profile request still running, so its callbacks cannot touch views of a
        // destroyed fragment.
        disposables.dispose();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference so the fragment no longer points at the detached host.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids without a case do nothing, such as iv_user_icon, which gets a
        // listener in initView. The shop-center and writer-center rows only show a "coming soon"
        // toast.
        switch (v.getId()) {
            case R.id.ll_user_userlevel:
                startActivity(new Intent(getContext(), LevelActivity.class));
                break;
            case R.id.ll_user_iq:
                startActivity(new Intent(getContext(), IntelligenceActivity.class));
                break;
            case R.id.ll_user_gxz:
                startActivity(new Intent(getContext(), ExperienceActivity.class));
                break;
            case R.id.ll_user_credits_total:
                startActivity(new Intent(getContext(), CreditsActivity.class));
                break;
            case R.id.ll_user_shop_center:
                toast("敬请期待...");
                break;
            case R.id.ll_user_shop_order:
                startActivity(new Intent(getContext(), ShopOrderActivity.class));
                break;
            case R.id.ll_user_writer_center:
                toast("敬请期待...");
                break;
            case R.id.ll_user_my_collection:
                startActivity(new Intent(getContext(), CollectionActivity.class));
                break;
            case R.id.ll_user_id_info:
                // Opened for result so onActivityResult can reload the profile after edits; taps
                // are ignored until the first profile load has finished.
                if (isLoad) {
                    startActivityForResult(new Intent(getContext(), ModifyInfoActivity.class), ModifyInfoActivity.REQUEST_CODE);
                }
                break;
            case R.id.ll_user_password_setting:
                startActivity(new Intent(getContext(), ChangePasswordActivity.class));
                break;
            case R.id.ll_user_my_class:
                startActivity(new Intent(getContext(), ClassActivity.class));
                break;
            case R.id.ll_user_shipping_address:
                startActivity(new Intent(getContext(), ShopAddressActivity.class));
                break;
            case R.id.ll_user_problem_feedback:
                startActivity(new Intent(getContext(), ProblemActivity.class));
                break;
            case R.id.ll_user_vision_info:
                startActivity(new Intent(getContext(), VersionActivity.class));
                break;
            case R.id.ll_user_logout:
                logoutTips();
                break;
            case R.id.ll_user_partner:
                startActivity(new Intent(getContext(), PartnerActivity.class));
                break;
            case R.id.ll_user_reply_list:
                startActivity(new Intent(getContext(), ReplyActivity.class));
                break;
        }
    }

    private void logoutTips() {
        // The dialog cannot be dismissed by tapping outside it. Only the positive button calls
        // logout; the negative button just closes the dialog.
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false).setMessage("该操作将会退出登录,是否确定?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume picks up changes made on other screens, such as level, credits
        // or avatar.
        refreshUserInfo();
    }

    private void refreshUserInfo() {
        // Parameters for the profile request: the raw user_id, plus the same id passed through
        // AtoB.encode under the "password" key.
        Map<String, Object> param = new HashMap<>();
        param.put("password", AtoB.encode(user_id));
        param.put("user_id", user_id);
        RetrofitUtils retrofitUtils = new RetrofitUtils();
        // The request runs on the io scheduler, and results come back on the Android main thread,
        // where view updates are allowed.
        retrofitUtils.getService().getUserInfo(param).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonElement>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering each subscription lets onDestroy cancel it.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // The response must be a JSON object; the code reads head, recommend_id,
                        // level, intelligence, int_bonus, experience, credits, is_real and type
                        // from it.
                        JsonObject data = jsonElement.getAsJsonObject();

                        RequestOptions requestOptions = RequestOptions.circleCropTransform();

                        // Glide needs a Context, so the avatar load is skipped while the fragment
                        // is detached; the text fields below are still filled.
                        if (getContext() != null) {
                            Glide.with(getContext())
                                    .load(data.get("head").getAsString())
                                    .apply(requestOptions)
                                    .into(iv_user_icon);
                        }
                        tv_user_id.setText("ID:" + data.get("recommend_id").getAsString());
                        // For example, a level of 5 displays as "Lv5".
                        tv_user_userlevel.setText("Lv" + data.get("level").getAsInt());

                        // Shows the base value and the bonus joined by a plus sign; intelligence
                        // "12" with int_bonus "3" displays "12+3".
                        tv_user_user_iq.setText(String.format("%s+%s", data.get("intelligence").getAsString(), data.get("int_bonus").getAsString()));
                        tv_user_contribution.setText(data.get("experience").getAsString());
                        tv_user_credits_total.setText(data.get("credits").getAsString());



                        iv_user_icon.setVisibility(View.VISIBLE);
                        // An is_real of 1 shows the verified label. Any other value shows the
                        // unverified label and, on the first response only, offers the real-name
                        // dialog.
                        if (data.get("is_real").getAsInt() == 1) {
                            tv_user_id_info.setText(getString(R.string.has_real_name_system));
                            tv_user_id_info.setVisibility(View.VISIBLE);
                        } else {
                            tv_user_id_info.setText(getString(R.string.not_real_name_system));
                            tv_user_id_info.setVisibility(View.VISIBLE);
                            if (isFirst) {
                                isFirst = false;
                                showRealDialog();
                            }
                        }
                        // A type of 1 hides the partner row and 2 shows it; any other value leaves
                        // its visibility as it was.
                        if (data.get("type").getAsInt() == 1) {
                            ll_user_partner.setVisibility(View.GONE);
                        } else if (data.get("type").getAsInt() == 2) {
                            ll_user_partner.setVisibility(View.VISIBLE);
                        }


                        // Set last, after every field has been filled, so the edit-info row only
                        // becomes active once the view reflects the server data.
                        isLoad = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Lets BaseObserver handle the error first, then tells the user the
                        // network request failed.
                        super.onError(e);
                        toast(getString(R.string.network_error));
                    }
                });
    }

    private void showRealDialog() {
        // Unlike the logout dialog, this one can be cancelled. Confirming opens UserRealActivity
        // for result with an "is_real" extra of 0, and a RESULT_OK answer triggers a reload in
        // onActivityResult.
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(true).setMessage("您当前尚未实名，是否前往实名认证")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intentR = new Intent(getActivity(), UserRealActivity.class);

                        intentR.putExtra("is_real", 0);
                        startActivityForResult(intentR, UserRealActivity.REQUEST_CODE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * useing:点击退出登录的时候要执行
     * Annotate: 处理退出登录的方法
     **/
    private void logout() {
        // The login flag and stored user data are cleared before LoginActivity starts, so the
        // login screen and the next app launch see a logged-out state.
        Constants.isLogin = false;
        setSpf("isLogin", Constants.isLogin);

        Constants.user = null;
        setSpf("userData", "");

        startActivity(new Intent(getActivity(), LoginActivity.class));
        // Finishing the host activity removes this screen from the back stack; requireNonNull
        // throws if the fragment has already lost its activity.
        Objects.requireNonNull(getActivity()).finish();
    }

    /**
     * Reloads the user info when returning from the info or real-name screens.
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each screen reports success with its own code: ModifyInfoActivity.RESULT_CODE for the
        // edit screen and RESULT_OK for the real-name screen. Other results are ignored. Because
        // onResume follows on return, a matching result leads to two refresh calls.
        if (requestCode == ModifyInfoActivity.REQUEST_CODE && resultCode == ModifyInfoActivity.RESULT_CODE) {
            refreshUserInfo();
        }

        if (requestCode == UserRealActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refreshUserInfo();
        }
    }


    /**
     * Contract for a host that wants to receive a Uri from this fragment; onDetach clears the held
     * reference.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
