/*
 * Base fragment with the same helpers as BaseAppCompatActivity: preference reads and writes keyed
 * by value type, short toasts, status-bar color and a destroyed-activity check. Preferences go
 * through getContext, so the fragment must be attached when getSpf or setSpf is called.
 */
package com.fenvetia.chuangxue.module;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment {
    /**
     * Same dispatch as BaseAppCompatActivity.getSpf. Any type other than the five boxed ones, or
     * null, returns null, and a value stored under another type makes the getter throw
     * ClassCastException.
     */
    public Object getSpf(String key, Object defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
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
     * Uses apply, so the change is visible to reads at once and saved to disk in the background.
     * No success result is available, unlike the activity version that uses commit.
     */
    public void setSpf(String key, Object Value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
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
        editor.apply();
    }

    public void toast(String msg) {
        // A detached fragment has no context, so the toast is skipped instead of failing.
        if (getContext() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        } else if (getActivity() != null) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 设置状态栏颜色
     */
    public static void setStatusBarColor(Activity activity, int color){
        // Does nothing below Lollipop. color is a color resource id resolved through the activity.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(color));
        }
    }


    /**
     * Static, so it can be called with any activity. Null, finishing, or destroyed on API 17 and
     * up all count as destroyed.
     */
    public static boolean isDestroy(Activity mActivity) {
        if (mActivity== null ||mActivity.isFinishing() || (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1 &&mActivity.isDestroyed())) {
            return true;
        } else {
            return false;
        }
    }
}
