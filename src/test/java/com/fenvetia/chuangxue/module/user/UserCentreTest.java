/*
 * Hosts the user tab fragment in a plain FragmentActivity and checks what it shows and where each
 * entry leads, with the user record on the test server changed first. The figures arrive
 * asynchronously, so userTab waits until the ID text is filled in. The first test follows each
 * entry to the activity it starts. The second test covers the real-name prompt and the logout. The
 * third test destroys the host before the server answers and checks that no RxJava error escapes
 * to the global handler.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.Constants;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user tab: the figures of user/info.html, its entries, the real-name prompt and the logout. */
public class UserCentreTest extends AppTest {

    /** The user tab in its own host, resumed, once its figures are shown. */
    static FragmentActivity userTab() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be found as soon as this line
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserFragment()).commitNow();
        // A non-empty ID field is the sign that the info request has answered.
        waitUntil(() -> ((TextView) host.findViewById(R.id.tv_user_id)).length() > 0);
        return host;
    }

    @Test
    public void showsTheFiguresAndOpensEachEntry() {
        JsonObject user = loggedInUser();
        // The fields are set on the server's user record before the tab opens, so the first load
        // already returns them.
        user.addProperty("level", 2);
        user.addProperty("intelligence", 30);
        user.addProperty("int_bonus", 5);
        user.addProperty("experience", 120);
        user.addProperty("credits", 12.5);
        user.addProperty("type", 2);
        user.addProperty("is_real", 1);
        FragmentActivity tab = userTab();

        // The ID line shows recommend_id, not user_id.
        assertEquals("ID:" + user.get("recommend_id").getAsString(), text(tab, R.id.tv_user_id));
        assertEquals("Lv2", text(tab, R.id.tv_user_userlevel));
        // The IQ line joins intelligence and int_bonus with a plus: 30 and 5 give "30+5".
        assertEquals("30+5", text(tab, R.id.tv_user_user_iq));
        assertEquals("120", text(tab, R.id.tv_user_contribution));
        assertEquals("12.5", text(tab, R.id.tv_user_credits_total));
        assertEquals("已实名认证", text(tab, R.id.tv_user_id_info));
        // With type 2 the partner entry is visible, while the plain logged-in user of the next
        // test has it GONE.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_user_partner).getVisibility());
        // With is_real 1 the tab opens no real-name prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        int[] entries = {R.id.ll_user_userlevel, R.id.ll_user_iq, R.id.ll_user_gxz, R.id.ll_user_credits_total,
                R.id.ll_user_id_info, R.id.ll_user_password_setting, R.id.ll_user_my_class, R.id.ll_user_my_collection,
                R.id.ll_user_shipping_address, R.id.ll_user_shop_order, R.id.ll_user_problem_feedback,
                R.id.ll_user_reply_list, R.id.ll_user_vision_info, R.id.ll_user_partner};
        // screens[i] is the activity that a click on entries[i] should start, so the two arrays
        // must stay in the same order.
        Class<?>[] screens = {LevelActivity.class, IntelligenceActivity.class, ExperienceActivity.class,
                CreditsActivity.class, ModifyInfoActivity.class, ChangePasswordActivity.class, ClassActivity.class,
                CollectionActivity.class, ShopAddressActivity.class, ShopOrderActivity.class, ProblemActivity.class,
                ReplyActivity.class, VersionActivity.class, PartnerActivity.class};
        for (int i = 0; i < entries.length; i++) {
            tab.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), waitForStarted().getComponent().getClassName());
        }
        for (int id : new int[]{R.id.ll_user_shop_center, R.id.ll_user_writer_center}) {
            // Clearing the toasts first makes sure the toast read below comes from this click.
            ShadowToast.reset();
            tab.findViewById(id).performClick();
            assertEquals("敬请期待...", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void promptsTheRealNameCheckAndLogsOut() {
        loggedInUser();
        FragmentActivity tab = userTab();
        assertEquals("未实名认证", text(tab, R.id.tv_user_id_info));
        assertEquals(View.GONE, tab.findViewById(R.id.ll_user_partner).getVisibility());

        // A user who is not real-name verified gets the prompt as soon as the tab loads.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent real = waitForStarted();
        assertEquals(UserRealActivity.class.getName(), real.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from the 0 the tab passes.
        assertEquals(0, real.getIntExtra("is_real", -1));

        tab.findViewById(R.id.ll_user_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(tab.isFinishing());
        assertNull(Constants.user);
        // The defaults are the opposite of the expected values (true, and null for userData), so
        // the assertions fail if the keys were never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isLogin", true));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("userData", null));
    }

    @Test
    public void leavingBeforeTheFiguresAnswer() throws Exception {
        loggedInUser();
        List<Throwable> crashes = new ArrayList<>();
        // The handler stays set only inside the try, and the finally resets it so that it does not
        // carry over into other tests.
        RxJavaPlugins.setErrorHandler(crashes::add); // what would reach the crash reporter
        try {
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            synchronized (server) { // the server answers once the screen is gone
                host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserFragment()).commitNow();
                // The fragment's request is already on its way when the host is destroyed, so the
                // answer can only come in after the screen is gone.
                host.pause().stop().destroy();
            }
            // This gives the server time to answer after the lock is released, and idle then runs
            // whatever that answer posted to the main thread.
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.reset();
        }
        // An empty list means the late answer raised no error that reached RxJava's global
        // handler.
        assertEquals("[]", crashes.toString());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
