/*
 * Takes one shipping address through add, edit and delete on the edit screen, and checks after
 * each step that the list screen and the server's "addresses" records follow. follow waits for the
 * edit screen to finish and hands its result code and intent to the list screen by hand through
 * receiveResult. pick opens a region picker and chooses an item once its list has arrived. The add
 * path first meets the validation errors in order: a ten-digit phone, an incomplete region, then a
 * network failure.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AddressTest extends AppTest {

    @Test
    public void addEditAndDeleteAnAddressAndTheListFollows() throws Exception {
        JsonObject user = loggedInUser();
        ShopAddressActivity addresses = Robolectric.buildActivity(ShopAddressActivity.class).setup().get();
        // Holds one extra child besides the address rows: two children with one address, one after
        // the address is deleted.
        ListView list = addresses.findViewById(R.id.lv_shopping_address);

        addresses.findViewById(R.id.tv_shopping_address_new).performClick();
        Intent adding = waitForStarted();
        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, adding).setup().get();
        ((EditText) add.findViewById(R.id.et_add_address_name)).setText("张三");
        ((EditText) add.findViewById(R.id.et_add_address_phone)).setText("1380013800");
        ((EditText) add.findViewById(R.id.et_add_address_fine_address)).setText("天河路 1 号");
        add.findViewById(R.id.tv_add_address_determine).performClick();
        waitForToast("请填写11位的手机号");
        ((EditText) add.findViewById(R.id.et_add_address_phone)).setText("13800138000");
        add.findViewById(R.id.tv_add_address_determine).performClick();
        waitForToast("请完整的选择地区");
        // Province item 1, then city 0, then area 0. Each picker only fills after the choice above
        // it, which is why pick retries the click.
        pick(add, R.id.tv_add_address_province, 1);
        pick(add, R.id.tv_add_address_city, 0);
        pick(add, R.id.tv_add_address_area, 0);
        assertEquals("天河区", text(add, R.id.tv_add_address_area));
        offline(true);
        add.findViewById(R.id.tv_add_address_determine).performClick();
        // The wait dialog is captured right after the click. It must be hidden again once the
        // network error toast shows.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitForToast(add.getString(R.string.network_error));
        assertFalse(wait.isShowing());
        offline(false);
        add.findViewById(R.id.tv_add_address_determine).performClick();
        follow(addresses, adding, add);
        // The same wait dialog also has to be gone after a successful save.
        assertFalse(wait.isShowing());
        waitUntil(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        assertEquals("张三", text(row, R.id.tv_shopping_address_name));
        assertEquals("13800138000", text(row, R.id.tv_shopping_address_number));
        assertEquals("广东省广州市天河区天河路 1 号", text(row, R.id.tv_shopping_address));
        // The only address is shown as the default.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_shopping_address_isDefault).getVisibility());

        row.findViewById(R.id.iv_shopping_address_edit).performClick();
        Intent editing = waitForStarted();
        AddAddressActivity edit = Robolectric.buildActivity(AddAddressActivity.class, editing).setup().get();
        assertEquals("修改收货地址", text(edit, R.id.tv_add_address_title));
        assertEquals("天河区", text(edit, R.id.tv_add_address_area));
        ((EditText) edit.findViewById(R.id.et_add_address_name)).setText("王五");
        // Clicking the checked default button clears it. The stored record then has is_default 0
        // and the row hides its label.
        edit.findViewById(R.id.rb_add_address_default_check).performClick();
        edit.findViewById(R.id.tv_add_address_determine).performClick();
        follow(addresses, editing, edit);
        waitUntil(() -> "王五".equals(text(list.getChildAt(0), R.id.tv_shopping_address_name)));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_shopping_address_isDefault).getVisibility());
        JsonObject stored = server.filter("addresses", "user_id", user.get("user_id").getAsString()).get(0).getAsJsonObject();
        assertEquals(0, stored.get("is_default").getAsInt());
        // The region chosen when adding is kept through the edit and stored as area_id 7.
        assertEquals(7, stored.get("area_id").getAsInt());

        list.getChildAt(0).findViewById(R.id.iv_shopping_address_edit).performClick();
        Intent deleting = waitForStarted();
        AddAddressActivity delete = Robolectric.buildActivity(AddAddressActivity.class, deleting).setup().get();
        // Deleting is done from the edit screen, which finishes with a result just like a save.
        delete.findViewById(R.id.tv_add_address_delete).performClick();
        follow(addresses, deleting, delete);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(0, server.filter("addresses", "user_id", user.get("user_id").getAsString()).size());
    }

    /** Picks the item of the picker that the view opens, once its list has come from the server. */
    private static void pick(Activity activity, int viewId, int item) {
        // Kept so a dialog left over from an earlier pick isn't mistaken for the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil(() -> {
            // The click sits inside the condition, so every check clicks again until a new dialog
            // shows up. A click made before the server's list arrived therefore doesn't end the
            // wait.
            activity.findViewById(viewId).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Waits until the edit screen is done and hands its result to the list. */
    private static void follow(ShopAddressActivity addresses, Intent request, Activity edit) {
        waitUntil(edit::isFinishing);
        // Passes on the result the edit screen set, as the list screen would get it after a
        // startActivityForResult.
        shadowOf(addresses).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
