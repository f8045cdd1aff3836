/*
 * Hosts the home fragment in a plain activity and checks it against the test server for a located
 * user. The test fills credit records and reading data, waits for the loaded numbers and lists,
 * pages the recommendations, and clicks every row, banner page and icon. Each click must start the
 * named screen with the expected extra. Last, it closes the host while a change of recommendations
 * fails offline.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.MyGridView;
import com.fenvetia.chuangxue.module.books.BookListActivity;
import com.fenvetia.chuangxue.module.books.ReadActivity;
import com.fenvetia.chuangxue.module.books.WebviewActivity;
import com.fenvetia.chuangxue.module.shop.ShopDetailActivity;
import com.fenvetia.chuangxue.module.user.AdDetailsActivity;
import com.fenvetia.chuangxue.module.user.CreditsActivity;
import com.fenvetia.chuangxue.module.user.ExperienceActivity;
import com.fenvetia.chuangxue.module.user.IntelligenceActivity;
import com.fenvetia.chuangxue.module.user.LevelActivity;
import com.google.gson.JsonObject;
import com.sunfusheng.marqueeview.MarqueeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomePageTest extends HomeAreaTest {

    /**
     * Root view of the fragment, set by showHome and read by the helpers below.
     */
    private View home;
    /**
     * Kept so the test can close the host at the end.
     */
    private ActivityController<AppCompatActivity> host;

    private View showHome() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        HomeFragment fragment = new HomeFragment();
        // commitNow runs the transaction at once, so the fragment's view exists on the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        home = fragment.getView();
        return home;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private MyGridView grid(int id) {
        return home.findViewById(id);
    }

    /**
     * The extra is compared as an Object, so its type must match: the integer 2 differs from the
     * string "2".
     */
    private void assertOpens(View view, Class<?> screen, String extra, Object value) {
        view.performClick();
        Intent started = waitForStarted();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        if (extra != null) {
            assertEquals(value, started.getExtras().get(extra));
        }
    }

    @Test
    public void homeShowsItsContentAndOpensWhatItNames() throws Exception {
        JsonObject user = loggedInUser();
        locate(user, 23.13, 113.32);
        // 1800 seconds of reading today shows as 1800 / 60 = "30分钟".
        user.addProperty("today_read", 1800);
        user.addProperty("level", 3);
        // One record dated today and one in 2020, so the today total of 5.0 counts the first only.
        for (String time : new String[]{LocalDate.now() + " 08:00:00", "2020-01-01 08:00:00"}) {
            JsonObject credit = new JsonObject();
            credit.add("user_id", user.get("user_id"));
            credit.addProperty("number", 5);
            credit.addProperty("create_time", time);
            server.list("credit_records").add(credit);
        }
        showHome();
        // Both lists and the reading time load asynchronously, so the assertions wait for them.
        waitUntil(() -> grid(R.id.mgv_home_recommend_list).getCount() == 4 && text(R.id.tv_home_jryd_time).length() > 0);
        assertEquals("30分钟", text(R.id.tv_home_jryd_time));
        assertEquals("Lv3", text(R.id.tv_home_level));
        assertEquals("5.0", text(R.id.tv_home_today_credits));
        assertEquals("0+0", text(R.id.tv_home_intelligence));
        assertEquals("3", text(R.id.tv_home_title_tips));
        assertEquals(3, grid(R.id.mgv_home_hot_list).getCount());
        assertTrue(row(grid(R.id.mgv_home_recommend_list), 0).contains("创业基础十讲"));

        // another page of recommendations, then back to the first after the last
        home.findViewById(R.id.tv_change).performClick();
        waitUntil(() -> row(grid(R.id.mgv_home_recommend_list), 0).contains("时间管理实战"));
        // The second page holds two items.
        assertEquals(2, grid(R.id.mgv_home_recommend_list).getCount());
        home.findViewById(R.id.tv_change).performClick();
        // A click on the last page wraps back to the first.
        waitUntil(() -> row(grid(R.id.mgv_home_recommend_list), 0).contains("创业基础十讲"));

        MyGridView recommend = grid(R.id.mgv_home_recommend_list);
        // getView builds a fresh row from the adapter, so the click tests the row's own handler
        // regardless of layout.
        assertOpens(recommend.getAdapter().getView(1, null, recommend), ReadActivity.class, "course_id", 2);
        MyGridView hot = grid(R.id.mgv_home_hot_list);
        assertOpens(hot.getAdapter().getView(0, null, hot), NewsDetailActivity.class, "id", 1);
        MarqueeView marquee = home.findViewById(R.id.mv);
        assertEquals("本周班级学习安排", ((TextView) marquee.getChildAt(0)).getText().toString());
        assertOpens(marquee.getChildAt(0), MsgDetailActivity.class, "id", 3);

        // each banner opens what its type names
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0);
        // For each banner in page order: the screen it opens, the extra key and its value; the
        // BookListActivity value is a string and the others are integers.
        Object[][] banners = {{NewsDetailActivity.class, "id", 1}, {ReadActivity.class, "course_id", 1},
                {MsgDetailActivity.class, "id", 1}, {ShopDetailActivity.class, "goods_id", 1},
                {BookListActivity.class, "value", "1"}, {NewsActivity.class, "selectId", 1},
                {AdDetailsActivity.class, "user_id", 10001}, {WebviewActivity.class, "href", server.host() + "/images/banner8.png"}};
        for (int i = 0; i < banners.length; i++) {
            // false skips the smooth scroll, so the page is in place at once.
            pager.setCurrentItem(i, false);
            View page = null;
            // The shown page is the child whose left edge equals the pager's scroll position,
            // since the child order of a ViewPager does not follow the page order.
            for (int c = 0; c < pager.getChildCount(); c++) {
                if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                    page = pager.getChildAt(c);
                }
            }
            assertOpens(page, (Class<?>) banners[i][0], (String) banners[i][1], banners[i][2]);
        }

        // Each icon is only checked for the screen it starts, with no extra.
        Object[][] icons = {{R.id.iv_home_xueyuan_icon, CollegeActivity.class}, {R.id.iv_home_shetuan_icon, CommunityActivity.class},
                {R.id.iv_home_kecheng_icon, CourseActivity.class}, {R.id.iv_home_bangzhu_icon, GuideActivity.class},
                {R.id.iv_home_message, MsgListActivity.class}, {R.id.ll_home_jryd_level, LevelActivity.class},
                {R.id.ll_home_jryd_experience, ExperienceActivity.class}, {R.id.ll_home_jryd_intelligence, IntelligenceActivity.class},
                {R.id.ll_home_jryd_total, CreditsActivity.class}};
        for (Object[] icon : icons) {
            assertOpens(home.findViewById((Integer) icon[0]), (Class<?>) icon[1], null, null);
        }

        // closed while a change of recommendations fails: the failure reaches no closed screen
        offline(true);
        home.findViewById(R.id.tv_change).performClick();
        // Gives the background request time to start and fail before the host is closed.
        Thread.sleep(500);
        host.pause().stop().destroy();
        // Delivers any failure posted to the main thread after the destroy, and the test passes
        // only if it throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
