/*
 * Checks the class screen, which shows the logged-in user's college, member statistics and tabbed
 * member lists, and the invitation screen with its QR code and share credit. The first test builds
 * a college in the server's "colleges" list by hand: a creator, the logged-in user and the extra
 * members added by member. After each test it is taken out again. The empty-college test also
 * checks that a load failing after the screen is destroyed reaches no RxJava error handler.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.server.AccountApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClassTest extends AppTest {
    /** The college this test adds: taken out again, as other parts list the colleges too. */
    private JsonObject college;

    @After
    public void removeCollege() {
        // The invitation test holds this same monitor to delay the server's answers, so the
        // server's handling locks it too. Removing under it keeps the change from racing a
        // request. In tests that build no college the field is null, and nothing is removed.
        synchronized (server) {
            server.list("colleges").remove(college);
        }
    }

    /**
     * Needs college set first. It adds a new user with the given intelligence and real-name flag
     * to the college's member ids.
     */
    private JsonObject member(int intelligence, int isReal) {
        JsonObject user = AccountApi.newUser(server, newPhone(), "pass1234");
        user.addProperty("intelligence", intelligence);
        user.addProperty("is_real", isReal);
        college.getAsJsonArray("members").add(user.get("user_id"));
        return user;
    }

    private static String tab(ClassActivity activity, int index) {
        return ((TabLayout) activity.findViewById(R.id.tl_class_class_children)).getTabAt(index).getText().toString();
    }

    @Test
    public void showsTheCollegeAndClassmatesByRealName() throws Exception {
        JsonObject me = loggedInUser();
        // An id past the colleges already there, e.g. 9003 when three exist.
        int collegeId = 9000 + server.list("colleges").size();
        JsonObject creator = AccountApi.newUser(server, newPhone(), "pass1234");
        creator.addProperty("intelligence", 50);
        college = new JsonObject();
        college.addProperty("college_id", collegeId);
        college.addProperty("title", "星火学院");
        college.add("creator_id", creator.get("user_id"));
        college.add("members", new JsonArray());
        college.getAsJsonArray("members").add(creator.get("user_id"));
        college.getAsJsonArray("members").add(me.get("user_id"));
        server.list("colleges").add(college);
        me.addProperty("intelligence", 10);
        JsonObject real = member(30, 1);
        real.addProperty("sex", 2);
        member(5, 0);

        ClassActivity activity = Robolectric.buildActivity(ClassActivity.class).setup().get();
        TextView degree = activity.findViewById(R.id.tv_class_degree);
        waitUntil(() -> "星火学院".equals(degree.getText().toString()));
        // Four members: creator 50, me 10, the real member 30 and the other 5. That gives 4 people
        // and total intelligence 95, with the creator's 50 shown as the cadres' intelligence.
        assertEquals("4", ((TextView) activity.findViewById(R.id.tv_class_number)).getText().toString());
        assertEquals("95", ((TextView) activity.findViewById(R.id.tv_class_total_intelligence)).getText().toString());
        assertEquals("50", ((TextView) activity.findViewById(R.id.tv_class_cadres_intelligence)).getText().toString());
        assertEquals(creator.get("name").getAsString() + "(" + creator.get("mobile_phone").getAsString() + ")",
                ((TextView) activity.findViewById(R.id.tv_class_parent_name)).getText().toString());
        // The tabs count three people, one fewer than the four members: one real-name and two
        // without.
        assertEquals("全部人员(3)", tab(activity, 0));
        assertEquals("实名人员(1)", tab(activity, 1));
        assertEquals("未实名人员(2)", tab(activity, 2));

        List<Fragment> fragments = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClassListFragment) {
                fragments.add(fragment);
            }
        }
        // One list fragment per tab. Index 0 is the full list and index 1 the real-name list.
        assertEquals(3, fragments.size());
        ListView all = fragments.get(0).getView().findViewById(R.id.lv_class_fragment_list);
        ListView realOnly = fragments.get(1).getView().findViewById(R.id.lv_class_fragment_list);
        waitUntil(() -> all.getAdapter().getCount() == 3 && realOnly.getAdapter().getCount() == 1);
        // the row of a woman, reused for a man
        View row = all.getAdapter().getView(1, null, all);
        ImageView sex = row.findViewById(R.id.iv_class_list_item_sex);
        assertEquals(R.mipmap.nv2x, shadowOf(sex.getDrawable()).getCreatedFromResId());
        all.getAdapter().getView(0, row, all);
        assertEquals(R.mipmap.nan2x, shadowOf(sex.getDrawable()).getCreatedFromResId());
        TextView name = realOnly.getAdapter().getView(0, null, realOnly).findViewById(R.id.tv_class_list_item_name);
        // The name shown in the real-name list is the member's recommend_id.
        assertEquals(real.get("recommend_id").getAsString(), name.getText().toString());

        activity.findViewById(R.id.tv_class_zhaosheng).performClick();
        assertEquals(ZhaoShengActivity.class.getName(), waitForStarted().getComponent().getClassName());
    }

    @Test
    public void userWithoutCollegeSeesNoClassmates() throws Exception {
        loggedInUser();
        ActivityController<ClassActivity> controller = Robolectric.buildActivity(ClassActivity.class).setup();
        ClassActivity activity = controller.get();
        TextView degree = activity.findViewById(R.id.tv_class_degree);
        // With no college, the screen shows the no-college label, a nothing-here toast and an
        // empty full-list tab.
        waitUntil(() -> "未加入学院".equals(degree.getText().toString()));
        waitForToast("没有内容");
        assertEquals("全部人员(0)", tab(activity, 0));

        // the user leaves while a load fails as with no network
        List<Throwable> crashes = new ArrayList<>();
        // Collects errors that would otherwise go unhandled.
        RxJavaPlugins.setErrorHandler(crashes::add); // what would reach the crash reporter
        try {
            offline(true);
            // Being offline, this pull starts a load that will fail.
            pullUp(activity.findViewById(R.id.srl));
            // The screen is destroyed before the failure comes back.
            controller.pause().stop().destroy();
            // The sleep gives the background load time to fail; idle then runs anything it posted
            // to the main thread.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Reset in finally so the collecting handler never outlives this test.
            RxJavaPlugins.reset();
        }
        // Compared as a string, so a failure prints the collected throwables.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void invitationQrCodeCarriesTheUsersIdAndSharingEarnsCredits() throws Exception {
        JsonObject me = loggedInUser();
        String recommendId = me.get("recommend_id").getAsString();
        ZhaoShengActivity activity;
        // the code draws the QR code at the laid-out size of its view: hold the server's answer back (as a
        // network's delay does) until the screen is laid out
        synchronized (server) {
            activity = Robolectric.buildActivity(ZhaoShengActivity.class).setup().get();
        }
        TextView id = activity.findViewById(R.id.tv_zhaosheng_id);
        waitUntil(() -> ("导师ID:" + recommendId).equals(id.getText().toString()));
        // The QR bitmap is read back pixel by pixel and decoded with ZXing to check what it
        // encodes.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_zhaosheng_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(text.endsWith("register.html?recommend_id=" + recommendId));

        activity.findViewById(R.id.tv_zhaosheng_share).performClick();
        // Sharing opens a system chooser rather than a specific app.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_zhaosheng_share).getVisibility());
        waitForToast("分享成功");
        // A successful share gives the user's server record 5 credits.
        assertEquals(5.0, me.get("credits").getAsDouble(), 0.001);
    }
}
