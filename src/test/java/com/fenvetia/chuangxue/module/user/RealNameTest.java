/*
 * Drives UserRealActivity, and ModifyInfoActivity as its entry, through the fee, identity-check
 * and already-verified paths against the AppTest server. realName opens the screen with an is_real
 * extra. submit clears the latest toast and alert dialog, fills the name, id number and alipay
 * fields, and presses submit, so nextDialog returns only a dialog raised by that submit. The tests
 * read back the server's real_fee_orders and real_tickets lists to count fee orders and check
 * tickets per user.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The real-name check: fee check and payment (unpaid), token, identity check (never verified), result. */
public class RealNameTest extends AppTest {

    @Test
    public void anUnpaidFeeStartsItsPaymentAndStaysUnpaid() {
        JsonObject user = loggedInUser();
        Activity screen = realName(0);
        // Empty fields are rejected before the length check. An id of 14 characters fails the
        // 18-character rule. Both toasts appear with no wait.
        submit(screen, "李四", "", "li@example.com");
        assertEquals("信息不完整", ShadowToast.getTextOfLatestToast());
        submit(screen, "李四", "11010119900307", "li@example.com");
        assertEquals("输入的身份证长度不是18位", ShadowToast.getTextOfLatestToast());

        // Each pass picks payment channel 0, then 1, from the choice dialog. Each confirmed choice
        // adds one fee order, so the waits expect 1 and then 2.
        for (int channel = 0; channel < 2; channel++) {
            submit(screen, "李四", "110101199003071234", "li@example.com");
            AlertDialog choice = nextDialog();
            shadowOf(choice).clickOnItem(channel);
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The lambda needs a variable that does not change, so channel is copied here.
            int orders = channel + 1;
            waitUntil(() -> server.filter("real_fee_orders", "user_id", user.get("user_id").getAsString()).size() == orders);
        }
        for (JsonElement order : server.filter("real_fee_orders", "user_id", user.get("user_id").getAsString())) {
            assertFalse(order.getAsJsonObject().get("paid").getAsBoolean());
        }
        // Starting a payment marks nothing paid: the orders stay unpaid, real_paid is never set,
        // and is_real stays 0.
        assertFalse(user.has("real_paid"));
        assertEquals(0, user.get("is_real").getAsInt());
    }

    @Test
    public void aPaidFeeRunsTheIdentityCheckWhichNeverVerifies() {
        JsonObject user = loggedInUser();
        // With real_paid set, a submit skips the fee choice and goes straight to the identity
        // check.
        user.addProperty("real_paid", true);
        Activity screen = realName(0);
        for (int attempt = 1; attempt <= 2; attempt++) {
            submit(screen, "李四", "110101199003071234", "li@example.com");
            AlertDialog failed = nextDialog();
            assertEquals("实名认证未通过，请核对信息后重试", shadowOf(failed).getMessage().toString());
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals(0, user.get("is_real").getAsInt());
        // Each failed attempt leaves one ticket, two in all.
        assertEquals(2, server.filter("real_tickets", "user_id", user.get("user_id").getAsString()).size());

        // After two failures a third attempt is refused with a message about them.
        submit(screen, "李四", "110101199003071234", "li@example.com");
        assertTrue(shadowOf(nextDialog()).getMessage().toString().contains("两次实名没有通过"));
    }

    @Test
    public void aVerifiedUserSeesItAndOthersCannotReuseTheIdNumber() {
        JsonObject verified = loggedInUser();
        verified.addProperty("is_real", 1);
        verified.addProperty("real_name", "王五");
        verified.addProperty("id_card", "110101198805061111");
        verified.addProperty("zfb", "wang@example.com");
        Activity profile = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
        // Waiting for the id line ensures the profile has loaded before the real-name entry is
        // clicked, which then passes is_real 1.
        waitUntil(() -> UserCentreTest.text(profile, R.id.tv_modify_info_id).length() > 0);
        profile.findViewById(R.id.rl_modify_info_real).performClick();
        Intent intent = waitForStarted();
        assertEquals(1, intent.getIntExtra("is_real", -1));
        Activity screen = Robolectric.buildActivity(UserRealActivity.class, intent).setup().get();
        assertEquals("已认证", UserCentreTest.text(screen, R.id.tv_user_real_submit_review));
        TextView idNumber = screen.findViewById(R.id.et_user_real_id_number);
        // The hint shows the first 4 and last 4 of the 18 id characters, with 10 stars between.
        waitUntil(() -> "1101**********1111".equals(String.valueOf(idNumber.getHint())));

        // loggedInUser is called again for the user who has paid and then tries the verified
        // user's id number.
        loggedInUser().addProperty("real_paid", true);
        Activity other = realName(0);
        submit(other, "李四", "110101198805061111", "li@example.com");
        assertEquals("该身份证已经用于实名认证!", shadowOf(nextDialog()).getMessage().toString());
    }

    private static Activity realName(int isReal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserRealActivity.class).putExtra("is_real", isReal);
        return Robolectric.buildActivity(UserRealActivity.class, intent).setup().get();
    }

    private static void submit(Activity screen, String name, String idNumber, String alipay) {
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.et_user_real_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_user_real_id_number)).setText(idNumber);
        ((EditText) screen.findViewById(R.id.et_user_real_alipay)).setText(alipay);
        screen.findViewById(R.id.tv_user_real_submit_review).performClick();
    }

    private static AlertDialog nextDialog() {
        // submit resets the shadow alert dialogs, so a non-null latest dialog here is one raised
        // after that reset.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
