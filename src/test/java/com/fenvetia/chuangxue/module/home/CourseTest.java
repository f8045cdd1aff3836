/*
 * Drives the course screen against the test server for one logged-in user who has 10 credits and
 * the pay password "8888". The test walks the exchange dialog through each outcome it toasts, then
 * reopens the screen to check the user's own tab. Last, it closes the first screen while a failing
 * exchange is held back on a test scheduler. The user record is changed between steps, and the
 * screen sees the change on its next exchange.
 */
package com.fenvetia.chuangxue.module.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen shows whole lists. */
@Config(qualifiers = "h1600dp")
public class CourseTest extends AppTest {

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The course list of the tab of the type: 1 all, 2 the user's current ones. */
    private static RecyclerView courses(CourseActivity activity, int type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CourseFragment && fragment.getArguments().getInt(CourseFragment.POSITION) == type) {
                return fragment.getView().findViewById(R.id.rv_msg_list);
            }
        }
        return null;
    }

    private static void exchange(View item, String password, String answer) {
        // Clearing old toasts first means the wait below can only be met by the toast of this
        // exchange.
        ShadowToast.reset();
        item.findViewById(R.id.tv_course_item_duihuan).performClick();
        // The exchange button opens the dialog, so the latest dialog is the one for this click.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.<EditText>findViewById(R.id.et_duihuan_password).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null answer leaves the result to arrive later, as in the closing case where the screen
        // is gone before it does.
        if (answer != null) {
            waitForToast(answer);
        }
    }

    @Test
    public void coursesExchangeWithThePasswordAndThenRead() throws Exception {
        JsonObject user = loggedInUser();
        user.addProperty("credits", 10.0);
        user.addProperty("pay_password", "8888");
        ActivityController<CourseActivity> screen = Robolectric.buildActivity(CourseActivity.class).setup();
        CourseActivity course = screen.get();
        // Credits are loaded asynchronously and are shown as a double, so 10.0 reads "10.0".
        waitUntil(() -> text(course.getWindow().getDecorView(), R.id.tv_course_current_credits).equals("10.0"));
        assertEquals(3, course.<TabLayout>findViewById(R.id.tl_course_tab).getTabCount());
        RecyclerView all = courses(course, 1);
        // All three rows are laid out only because of the tall screen qualifier on the class.
        waitUntil(() -> all.getChildCount() == 3);
        View item = all.getChildAt(1);
        assertEquals("经管精读课", text(item, R.id.tv_course_item_title));
        assertEquals("课程兑换所需:20分", text(item, R.id.tv_course_item_need));
        // The first course offers no exchange button at all.
        assertEquals(View.GONE, all.getChildAt(0).findViewById(R.id.tv_course_item_duihuan).getVisibility());

        // A wrong password is rejected before the credits are looked at.
        exchange(all.getChildAt(1), "0000", "交换密码错误");
        // The course needs 20 credits and the user has 10, so it fails.
        exchange(all.getChildAt(1), "8888", "学分不足");
        // The screen still shows 10, yet the exchange succeeds, so the check reads the credits at
        // the time of the exchange.
        user.addProperty("credits", 50.0);
        exchange(all.getChildAt(1), "8888", "兑换成功");
        // 50 − 20 = 30 credits remain.
        assertEquals(30.0, user.get("credits").getAsDouble(), 0.001);
        exchange(all.getChildAt(1), "8888", "已兑换该课程");
        all.getChildAt(2).findViewById(R.id.tv_course_item_duihuan).performClick();
        // The toast comes from the click itself, with no dialog, because one course is already
        // exchanged.
        assertEquals("已达到最大兑换数", ShadowToast.getTextOfLatestToast());

        // the exchanged course is now among the user's courses, with its reading period
        CourseActivity again = Robolectric.buildActivity(CourseActivity.class).setup().get();
        // The tab of current courses may not have a view yet, hence the null check.
        waitUntil(() -> courses(again, 2) != null && courses(again, 2).getChildCount() == 1);
        View mine = courses(again, 2).getChildAt(0);
        assertEquals("经管精读课", text(mine, R.id.tv_course_item_title));
        // The period runs from today through today plus 29 days, so 30 days counting both ends.
        assertEquals("阅读周期：" + LocalDate.now() + "-" + LocalDate.now().plusDays(29), text(mine, R.id.tv_course_item_time));
        assertEquals("当前在读课程1个", text((View) courses(again, 2).getParent(), R.id.tv_reading));
        assertEquals("30.0", text(again.getWindow().getDecorView(), R.id.tv_course_current_credits));

        // closed while an exchange is under way: its failure reaches no closed screen
        TestScheduler io = new TestScheduler();
        // From here the screen's io work waits in this scheduler until triggerActions, so the
        // failure can be made to arrive after the destroy.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            offline(true);
            exchange(all.getChildAt(1), "8888", null);
            // Runs the posted dialog work so the request is queued before the screen closes.
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
            // Runs the queued request now, which fails while offline.
            io.triggerActions();
            // Delivers the failure to the main thread, and the test only passes if it throws
            // nothing there.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the default io scheduler for later tests even when a step above throws.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }
}
