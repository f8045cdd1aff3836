/*
 * Tests PromotionFragment inside a plain AppCompatActivity, and the promotion screens it leads to,
 * against the server's `activities` list. The first test pads that list to twelve entries to check
 * paging of ten. It also checks recovery after a failed load, a reload from page 1 on resume, and
 * the detail screen's text, HTML and sign-up toast. It then checks an empty result and, with
 * RxJavaPlugins collecting errors, closing during a failing request. The second test opens
 * EventDetailActivity with no activity id, then MyPromotionActivity and ReviewActivity without
 * extras.
 */
package com.fenvetia.chuangxue.module.promotion;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.user.ReviewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromotionTest extends AppTest {

    @Test
    public void listsActivitiesAndShowsOneWithItsTidiedDetail() throws Exception {
        loggedInUser();
        JsonArray activities = server.list("activities");
        // Adds nine deep copies of the third activity with ids 100 to 108. With the three original
        // entries this makes 12, so a page of 10 is followed by a page of 2.
        for (int i = 0; i < 9; i++) {
            JsonObject more = activities.get(2).getAsJsonObject().deepCopy();
            more.addProperty("activity_id", 100 + i);
            activities.add(more);
        }
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity main = controller.get();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PromotionFragment()).commitNow();
        ListView list = main.findViewById(R.id.lv_promotion_promotion_list);
        // At least two rows must be laid out, because row 1 is read and clicked later.
        waitUntil(() -> list.getAdapter().getCount() == 10 && list.getChildCount() >= 2);
        // a load that fails stops, and the next one asks for the same page
        SmartRefreshLayout srl = main.findViewById(R.id.srl);
        // A failed load, then a normal pull, must reach 12 items, so the page that failed is
        // requested again.
        pullUpOffline(srl);
        pullUp(main.findViewById(R.id.srl));
        waitUntil(() -> list.getAdapter().getCount() == 12);
        // back on the tab: the list starts again from page 1
        controller.pause().resume();
        waitUntil(() -> list.getAdapter().getCount() == 10);
        list.setSelection(0);
        waitUntil(() -> list.getFirstVisiblePosition() == 0);
        // The server list is trimmed back to its three originals. The on-screen rows 0 and 1 still
        // come from those originals, so clicking row 1 opens activity_id 2.
        while (activities.size() > 3) {
            activities.remove(3);
        }
        assertEquals("春季读书挑战赛", ((TextView) list.getChildAt(0).findViewById(R.id.tv_promotion_promotion_name)).getText().toString());
        assertEquals("60", ((TextView) list.getChildAt(1).findViewById(R.id.tv_promotion_promotion_number)).getText().toString());
        main.findViewById(R.id.tv_promotion_my_promotion).performClick();
        assertEquals("敬请期待...", ShadowToast.getTextOfLatestToast());

        list.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("activity_id", -1));
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        TextView title = detail.findViewById(R.id.tv_ed_title);
        waitUntil(() -> "学院演讲比赛".equals(title.getText().toString()));
        // The time text must start with the level requirement and the draw time, joined by a
        // newline.
        assertTrue(((TextView) detail.findViewById(R.id.tv_ed_time)).getText().toString().startsWith("报名资格:等级Lv3及以上\n抽奖时间:2027-05-12 19:00"));
        String html = shadowOf((WebView) detail.findViewById(R.id.wbv_content)).getLastLoadDataWithBaseURL().data;
        // A relative image path in the content must be prefixed with the server host and given
        // full width.
        assertTrue(html.contains("<img src=\"" + server.host() + "/images/activity2.png\" style=\"width:100%\">"));
        assertTrue(html.contains("前三名获得书籍奖励"));
        detail.findViewById(R.id.tv_event_detail_baoming).performClick();
        assertEquals("敬请期待...", ShadowToast.getTextOfLatestToast());

        // no activities any more: the list empties
        JsonArray kept = activities.deepCopy();
        while (activities.size() > 0) {
            activities.remove(0);
        }
        controller.pause().resume();
        waitForToast("没有活动");
        activities.addAll(kept);
        waitUntil(() -> list.getChildCount() == 0);

        // leaving while a request fails is quiet
        List<Throwable> crashes = new ArrayList<>();
        // Errors that RxJava cannot deliver go into `crashes` instead of being thrown; after the
        // failing request, the destroy and the looper drain, the list must still be empty.
        RxJavaPlugins.setErrorHandler(crashes::add);
        offline(true);
        controller.pause().resume();
        Thread.sleep(300);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        RxJavaPlugins.reset();
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void detailWithoutActivityClosesAndUnlinkedScreensOpen() {
        loggedInUser();
        // With no `activity_id` extra, the detail screen shows an error toast and finishes itself.
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class).setup().get();
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());

        assertFalse(Robolectric.buildActivity(MyPromotionActivity.class).setup().get().isFinishing());
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        assertFalse(review.isFinishing());
        // Opened without extras, ReviewActivity still fills its list with five items.
        assertEquals(5, ((RecyclerView) review.findViewById(R.id.rv_review_list)).getAdapter().getItemCount());
    }
}
