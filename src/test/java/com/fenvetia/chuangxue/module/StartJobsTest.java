/*
 * Tests the start chain from LauncherActivity through PermissionActivity and ADActivity to
 * LoginActivity. It covers the intro pages shown only on the first start, the permission request
 * and the settings page after a denial, and the start image being loaded, cached and shown for
 * three seconds. It also covers skipping the image, pressing back early, and an empty image
 * address.
 */
package com.fenvetia.chuangxue.module;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.user.LoginActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, permissions and the start image. */
public class StartJobsTest extends AppTest {

    @Test
    public void firstStartShowsIntroPagesThenLaterStartsSkipThem() {
        // Preferences start empty in each test, so this is a first start and the intro pager is
        // shown.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewPager pager = launcher.findViewById(R.id.vp_launcher);
        LinearLayout dots = launcher.findViewById(R.id.ll_launcher);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // The enabled dot marks the current page: after moving to page 2, dot 0 is off and dot 2
        // is on.
        assertTrue(dots.getChildAt(0).isEnabled());
        pager.setCurrentItem(2);
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(2).isEnabled());
        launcher.findViewById(R.id.tv_launcher).performClick();
        assertEquals(PermissionActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The earlier launch recorded the first start, so this one forwards at once without
        // waiting for a tap.
        LauncherActivity later = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(PermissionActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void permissionsGrantedOpenTheStartImageDeniedOpenSettings() {
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals("请在手机中打开必要权限", ShadowToast.getTextOfLatestToast());
        // Every permission the activity asked for is answered as denied.
        String[] perms = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[perms.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(111, perms, denied);
        // A denial leads to the details settings page for this app's package.
        Intent settings = waitForStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fenvetia.chuangxue", settings.getDataString());

        // With the permissions already held, a new PermissionActivity goes straight on to
        // ADActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(ADActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void startImageIsLoadedCachedAndShownThreeSeconds() throws Exception {
        // Once the image has loaded, the address it came from is stored in adImageUrl.
        String url = server.data.getAsJsonObject("config").get("START_IMAGE").getAsString();
        ADActivity ad = Robolectric.buildActivity(ADActivity.class).setup().get();
        ImageView image = ad.findViewById(R.id.iv_ad_image);
        waitUntil(() -> image.getDrawable() != null);
        // The downloaded image is written to adImage/ad.jpg in the external files directory.
        File cached = new File(ad.getExternalFilesDir(""), "adImage/ad.jpg");
        assertTrue(cached.length() > 0);
        assertEquals(url, PreferenceManager.getDefaultSharedPreferences(ad).getString("adImageUrl", ""));
        // At 2900 ms the screen is still up and at 3100 ms it has moved on, which pins the display
        // time between those two values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(ad.isFinishing());

        // the next start shows the cached file (here replaced by one of another size); a tap goes on at once
        try (FileOutputStream out = new FileOutputStream(cached)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ADActivity next = Robolectric.buildActivity(ADActivity.class).setup().get();
        ImageView nextImage = next.findViewById(R.id.iv_ad_image);
        waitUntil(() -> nextImage.getDrawable() != null);
        assertEquals(7, ((BitmapDrawable) nextImage.getDrawable()).getBitmap().getWidth());
        // Tapping skip leaves at once without waiting out the timer.
        next.findViewById(R.id.tv_ad_skip).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertTrue(next.isFinishing());

        // back before or while the image shows: login does not open later
        TestScheduler held = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        ActivityController<ADActivity> early = Robolectric.buildActivity(ADActivity.class).setup();
        // Clearing the handler gives activities created later the real io scheduler again.
        RxJavaPlugins.setIoSchedulerHandler(null);
        early.get().onBackPressed();
        early.pause().stop().destroy();
        // The held work runs only after the activity has been destroyed, and it must not start
        // anything.
        held.triggerActions();
        ActivityController<ADActivity> shown = Robolectric.buildActivity(ADActivity.class).setup();
        ImageView shownImage = shown.get().findViewById(R.id.iv_ad_image);
        waitUntil(() -> shownImage.getDrawable() != null);
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        // This goes past the three-second mark, and neither early exit may open login afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyStartImageGoesStraightToLogin() {
        JsonObject config = server.data.getAsJsonObject("config");
        String url = config.get("START_IMAGE").getAsString();
        // An empty START_IMAGE skips the image entirely, and the finally block restores the
        // address for the other tests.
        config.addProperty("START_IMAGE", "");
        try {
            ADActivity ad = Robolectric.buildActivity(ADActivity.class).setup().get();
            assertEquals(LoginActivity.class.getName(), waitForStarted().getComponent().getClassName());
            assertTrue(ad.isFinishing());
        } finally {
            config.addProperty("START_IMAGE", url);
        }
    }
}
