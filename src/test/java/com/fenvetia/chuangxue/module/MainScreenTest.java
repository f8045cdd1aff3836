/*
 * Tests MainActivity with work on the io scheduler run in the calling thread. It checks the tab
 * indicators and tab switching, the first-use guide, the event picture, exiting with two presses
 * of back, the fragment shown by each tab, and the dialogs for an invalid session and a due
 * update.
 */
package com.fenvetia.chuangxue.module;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.books.BooksFragment;
import com.fenvetia.chuangxue.module.home.HomeFragment;
import com.fenvetia.chuangxue.module.promotion.PromotionFragment;
import com.fenvetia.chuangxue.module.shop.ShopFragment;
import com.fenvetia.chuangxue.module.user.UserFragment;
import com.fenvetia.chuangxue.module.user.LoginActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen. Robolectric's TabHost keeps the tabs' indicators and the current tab. The server
 * is asked in line, so every answer is in once the screen is up.
 */
public class MainScreenTest extends AppTest {

    @Before
    public void askInLine() {
        // Work scheduled on Schedulers.io() now runs in the calling thread, so server calls finish
        // before the call that started them returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetScheduler() {
        // Puts the real schedulers back for the test classes that follow.
        RxJavaPlugins.reset();
    }

    private static ActivityController<MainActivity> open() {
        // The controller stops at resume and leaves out visible, and the idle call then runs
        // whatever tasks were posted during startup.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void tabsGuideEventPageSelectionAndBackTwice() {
        loggedInUser();
        ActivityController<MainActivity> controller = open();
        MainActivity main = controller.get();
        TabHost host = main.findViewById(android.R.id.tabhost);
        String[] titles = {"首页", "商城", "书籍", "活动", "我的"};
        for (int i = 0; i < titles.length; i++) {
            // Tab tags are the indices "0" to "4", and each indicator carries a title and an icon.
            View tab = shadowOf(shadowOf(host).getSpecByTag(String.valueOf(i))).getIndicatorAsView();
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tvContent)).getText().toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.ivTab)).getDrawable());
        }
        // Exactly five tabs exist.
        assertNull(shadowOf(host).getSpecByTag("5"));
        assertEquals(0, host.getCurrentTab());
        main.setTab(2);
        assertEquals("2", host.getCurrentTabTag());
        // Sending a new intent with currentPage 4 switches an open screen to the fifth tab.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("currentPage", 4));
        assertEquals("4", host.getCurrentTabTag());

        // the first-use guide: guide1, then each tap the next picture, and after guide8 it goes
        FrameLayout frame = main.findViewById(R.id.fl_main);
        // The guide is the second child of fl_main. Seven taps move it from guide1 to guide8, and
        // the eighth tap removes it, leaving a single child.
        ImageView guide = (ImageView) frame.getChildAt(1);
        assertEquals(R.mipmap.guide1, shadowOf(guide.getDrawable()).getCreatedFromResId());
        for (int i = 0; i < 7; i++) {
            guide.performClick();
        }
        assertEquals(R.mipmap.guide8, shadowOf(guide.getDrawable()).getCreatedFromResId());
        guide.performClick();
        assertEquals(1, frame.getChildCount());

        // a valid session and no update: no dialog but the event picture, closed by its icon
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Dialog event = ShadowDialog.getLatestDialog();
        ImageView picture = event.findViewById(R.id.iv_event);
        // The picture loads after the dialog is shown, so the test waits for it.
        waitUntil(() -> picture.getDrawable() != null);
        event.findViewById(R.id.iv_event_close).performClick();
        assertFalse(event.isShowing());

        // The first press of back only shows the hint toast, and the second press finishes the
        // activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        // A fresh MainActivity has only one child in fl_main, so the guide does not return once it
        // has been seen.
        assertEquals(1, open().get().<FrameLayout>findViewById(R.id.fl_main).getChildCount());
    }

    @Test
    public void eachTabShowsItsPage() {
        loggedInUser();
        // Unlike open(), setup also makes the activity visible, which lets the fragments be shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost host = main.findViewById(android.R.id.tabhost);
        Class<?>[] pages = {HomeFragment.class, ShopFragment.class, BooksFragment.class, PromotionFragment.class, UserFragment.class};
        for (int i = 0; i < pages.length; i++) {
            host.setCurrentTab(i);
            shadowOf(Looper.getMainLooper()).idle();
            // Each fragment is tagged with its tab index.
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.isVisible());
        }
    }

    @Test
    public void invalidSessionGoesToLoginAndDueUpdateOpensDialog() {
        JsonObject user = loggedInUser();
        // The server's record of the user now differs from the stored session in user_code, and
        // the test expects the session dialog as a result.
        user.addProperty("user_code", "860000000000009");
        JsonObject update = server.data.getAsJsonObject("app_update");
        JsonObject config = server.data.getAsJsonObject("config");
        String event = config.get("WEB_ADV").getAsString();
        // Version 1.0.1 makes an update due, and an empty WEB_ADV keeps the event picture away,
        // which leaves exactly two dialogs. The finally block restores both values for the other
        // tests.
        update.addProperty("version", "1.0.1");
        config.addProperty("WEB_ADV", "");
        try {
            MainActivity main = open().get();
            assertEquals(2, ShadowDialog.getShownDialogs().size());
            AlertDialog updateDialog = null;
            AlertDialog sessionDialog = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // The dialogs are told apart by title: the one titled for a new version is the
                // update dialog, and the other is taken as the session dialog.
                if ("新版本".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    updateDialog = (AlertDialog) dialog;
                } else {
                    sessionDialog = (AlertDialog) dialog;
                }
            }
            assertEquals(update.get("content").getAsString(), shadowOf(updateDialog).getMessage().toString());
            assertEquals("账号已在其他设备登录，请重新登录", shadowOf(sessionDialog).getMessage().toString());
            // The stored login flag is already cleared before the dialog is answered.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isLogin", true));
            // Its positive button opens LoginActivity and finishes the main screen.
            sessionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());
            assertTrue(main.isFinishing());
        } finally {
            update.addProperty("version", "1.0");
            config.addProperty("WEB_ADV", event);
        }
    }
}
