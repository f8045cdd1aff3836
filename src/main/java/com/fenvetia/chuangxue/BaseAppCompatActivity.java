/*
 * Base activity that gives every screen shared helpers: typed reads and writes to the default
 * SharedPreferences, short toasts, an SMS-code request, status-bar styling, a destroyed-activity
 * check and a wait dialog. onCreate applies the light status bar right after super.onCreate,
 * before any subclass sets its content. getSmsCode sends the request on the io scheduler and
 * handles the reply on the main thread, where it can safely call toast.
 */
package com.fenvetia.chuangxue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.fenvetia.chuangxue.utils.network.BaseObserver;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*设置状态栏白色（字体黑色）*/
        setAndroidNativeLightStatusBar(true);
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The boxed type of defValue picks the getter, so it must be a Boolean, Float, Integer, Long
     * or String. Any other type, or null, returns null. For example getSpf("adImageUrl", "") reads
     * a String and gives "" when the key is absent. A key stored under a different type makes the
     * typed getter throw ClassCastException.
     */
    public Object getSpf(String key, Object defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (defValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return preferences.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return preferences.getLong(key, (Long) defValue);
        } else if (defValue instanceof String) {
            return preferences.getString(key, (String) defValue);
        }
        return null;
    }

    /**
     * The runtime type of Value picks the put call, and at most one of these separate ifs can
     * match. An unsupported type or null writes nothing, but commit still runs on the empty edit.
     */
    public Boolean setSpf(String key, Object Value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        if (Value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) Value);
        }
        if (Value instanceof Float) {
            editor.putFloat(key, (Float) Value);
        }
        if (Value instanceof Integer) {
            editor.putInt(key, (Integer) Value);
        }
        if (Value instanceof Long) {
            editor.putLong(key, (Long) Value);
        }
        if (Value instanceof String) {
            editor.putString(key, (String) Value);
        }
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded. BaseFragment.setSpf uses apply instead and returns nothing.
        return editor.commit();
    }



    /**
     * The form sends the phone number twice: as-is under phone, and passed through AtoB.encode
     * under password. type goes through unchanged.
     */
    public void getSmsCode(String mobile, int type){
        HashMap<String,Object> params=new HashMap<>();
        params.put("password",AtoB.encode(mobile));
        params.put("phone",mobile);
        params.put("type",type);
        RetrofitUtils retrofitUtils=new RetrofitUtils();
        retrofitUtils.getService().getSmsCode(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<JsonElement>() {
            @Override
            public void onNext(JsonElement jsonElement) {
                // Only a reply whose error field is 1 produces a toast of its message; any other
                // reply is ignored here.
                if(jsonElement.getAsJsonObject().get("error").getAsInt()==1){
                    toast(jsonElement.getAsJsonObject().get("message").getAsString());
                }
            }

            @Override
            public void onError(Throwable e) {
                // Failures get only BaseObserver's handling; nothing is shown to the user.
                super.onError(e);

            }
        });
    }


    /**
     * @param dark 是否把状态栏字体及图标颜色设置为深色(黑色)
     */
    private void setAndroidNativeLightStatusBar(Boolean dark) {
        View decor = getWindow().getDecorView();
        // With dark true on API 23 and up (above LOLLIPOP_MR1), content draws under the status bar
        // and the icons turn dark. Otherwise the layout is still fullscreen and stable, but
        // without the light-status-bar flag.
        if (dark && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * 设置状态栏颜色
     */
    public static void setStatusBarColor(Activity activity, int color){
        // Below Lollipop nothing is done, because Window.setStatusBarColor is not available there.
        // color is a color resource id, resolved here, not a color value.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(color));
        }
    }


    /**
     * Returns true for null, for a finishing activity, or for a destroyed one. isDestroyed is only
     * checked from API 17, where it was added.
     */
    public static boolean isDestroy(Activity mActivity) {
        if (mActivity== null ||mActivity.isFinishing() || (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1 &&mActivity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
   }

    /**
     * Builds the dialog on the given context but does not show it, so the caller must call show
     * and later dismiss. Back presses and outside touches cannot close it.
     */
    public Dialog waitDialog(final Activity context){
        Dialog  pg=new Dialog(context,R.style.dialog);
        pg.setContentView(R.layout.item_wait_dialog);
        pg.setCancelable(false);
        pg.setCanceledOnTouchOutside(false);
        return pg;
    }
}
