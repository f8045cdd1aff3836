package com.fenvetia.chuangxue.module.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.utils.Constants;
import com.google.gson.JsonObject;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the home area share: the user's fix, reading lists, picking images and regions. */
public abstract class HomeAreaTest extends AppTest {

    /** Gives the user a fix, on the server as the login leaves it and in the app. */
    protected static void locate(JsonObject user, double lat, double lng) {
        user.addProperty("lat", lat);
        user.addProperty("lng", lng);
        Constants.latitude = lat;
        Constants.longitude = lng;
        Constants.LOCATION = "广州市";
    }

    @After
    public void forgetFix() {
        Constants.latitude = null;
        Constants.longitude = null;
        Constants.LOCATION = "未定位";
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** All texts of row i of the list, as its adapter draws it. */
    protected static String row(AdapterView<?> list, int i) {
        return texts(list.getAdapter().getView(i, null, list));
    }

    protected static String rows(AdapterView<?> list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(row(list, i)).append('\n');
        }
        return all.toString();
    }

    /** The texts of the view and its visible children. */
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** Clicks the view until its one-column picker opens, and picks the first entry. */
    protected static void pickFirst(View view) {
        waitUntil(() -> {
            Dialog before = ShadowDialog.getLatestDialog();
            view.performClick();
            return ShadowDialog.getLatestDialog() != before;
        });
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    /** Answers the system image picker that a click on the view starts with a real image file. */
    protected static void pickImage(Activity activity, View view) throws IOException {
        view.performClick();
        pickImages(activity, 0xFF2B8CF0, 120, 80, 1);
    }
}
