/*
 * Drives the credits, experience, intelligence and level screens under Robolectric against the
 * server fixture from AppTest. It seeds records into the server's named lists and reads results
 * back from list rows and text views. Every paged list is checked the same way. The first page
 * shows 10 rows. A load made offline is followed by one that fetches that same page. A pull-down
 * after the user's records are removed leaves the list empty. PartnerTest also uses the static
 * helpers record and row, so changing their shape affects both files.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.fenvetia.chuangxue.utils.utils.AtoB;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The figure lists: credits, experience, intelligence by page, and the level table. */
public class FiguresTest extends AppTest {

    @Test
    public void listsCreditsEarnedBySharingPageByPage() throws Exception {
        JsonObject user = loggedInUser();
        Robolectric.buildActivity(CreditsActivity.class).setup();
        // A user with no credit records gets the empty-content toast as soon as the screen opens.
        waitForToast("没有内容");

        JsonObject joined = new JsonObject();
        joined.add("user_id", user.get("user_id"));
        joined.addProperty("title", "注册奖励");
        // A record worth 0.0 adds a row without changing the total.
        joined.addProperty("number", 0.0);
        joined.addProperty("create_time", "2024-05-01 10:00:00");
        server.list("credit_records").add(joined);
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", user.get("user_id").getAsString());
        params.put("password", AtoB.encode(user.get("user_id").getAsString()));
        // Eleven shares make eleven +5.0 records. With the join record that is 12 rows: a full
        // page of 10 and a second page of 2.
        for (int i = 0; i < 11; i++) {
            new RetrofitUtils().getService().shareSuccess(params).blockingFirst();
        }
        Activity screen = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_credits_detail_list);
        waitUntil(() -> list.getCount() == 10);
        // 55.0 is 11 shares times 5.0 plus the 0.0 join record. Row 0 is a share, while the join
        // record, added first, ends up last at row 11.
        assertEquals("55.0", UserCentreTest.text(screen, R.id.tv_credits_credits));
        assertEquals("分享", row(list, 0, R.id.tv_intelligence_detail_name));
        assertEquals("+5.0", row(list, 0, R.id.tv_intelligence_detail_score));

        loadFailsThenLoads(list, 12);
        assertEquals("注册奖励", row(list, 11, R.id.tv_intelligence_detail_name));
        // With all 12 rows loaded, another pull still enters Loading and then returns to None
        // without adding rows.
        pullUp((ViewGroup) list.getParent());
        SmartRefreshLayout srl = screen.findViewById(R.id.srl);
        assertEquals(RefreshState.Loading, srl.getState());
        waitUntil(() -> srl.getState() == RefreshState.None);
        assertEquals(12, list.getCount());
        refreshEmpties(list, "credit_records", user);
    }

    @Test
    public void listsExperienceIntelligenceAndTheLevels() throws Exception {
        JsonObject user = loggedInUser();
        // These user fields drive the header figures directly. The experience header shows 120
        // even though the eleven seeded records sum to 220.
        user.addProperty("level", 2);
        user.addProperty("experience", 120);
        user.addProperty("intelligence", 30);
        user.addProperty("int_bonus", 5);
        for (int i = 0; i < 10; i++) {
            server.list("experience_records").add(record(user, "阅读课程", 1, 20));
            server.list("intellect_records").add(record(user, "推荐好友", 1, 10));
        }
        // The eleventh record of each kind spills onto page 2. The last intelligence record has
        // status 2, which the list shows as a deduction at row 0.
        server.list("experience_records").add(record(user, "阅读课程", 1, 20));
        server.list("intellect_records").add(record(user, "兑换课程", 2, 3));

        Activity experience = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
        ListView experienceList = experience.findViewById(R.id.lv_experience_detail_list);
        waitUntil(() -> experienceList.getCount() == 10);
        assertEquals("120", UserCentreTest.text(experience, R.id.tv_experience_experience));
        assertEquals("+20", row(experienceList, 0, R.id.tv_intelligence_detail_score));
        loadFailsThenLoads(experienceList, 11);
        refreshEmpties(experienceList, "experience_records", user);

        Activity intelligence = Robolectric.buildActivity(IntelligenceActivity.class).setup().get();
        ListView intelligenceList = intelligence.findViewById(R.id.lv_intelligence_detail_list);
        waitUntil(() -> intelligenceList.getCount() == 10);
        // The header joins intelligence and int_bonus as text, 30 and 5, rather than adding them.
        assertEquals("30+5", UserCentreTest.text(intelligence, R.id.tv_intelligence_intellect));
        assertEquals("兑换课程", row(intelligenceList, 0, R.id.tv_intelligence_detail_name));
        assertEquals("-3", row(intelligenceList, 0, R.id.tv_intelligence_detail_score));
        loadFailsThenLoads(intelligenceList, 11);
        refreshEmpties(intelligenceList, "intellect_records", user);

        Activity level = Robolectric.buildActivity(LevelActivity.class).setup().get();
        ListView levels = level.findViewById(R.id.lv_level_list);
        // The level list is not paged, so the test waits only for an adapter and then expects one
        // row per entry in the server's levels list.
        waitUntil(() -> levels.getAdapter() != null);
        assertEquals("2", UserCentreTest.text(level, R.id.tv_level_current_level));
        // The view named for intelligence shows 120, the user's experience, not the intelligence
        // of 30.
        assertEquals("120", UserCentreTest.text(level, R.id.tv_level_current_intelligence));
        assertEquals("距离下次升级还差380贡献值", UserCentreTest.text(level, R.id.tv_level_need_intelligence_text));
        assertEquals(server.list("levels").size(), levels.getCount());
        // The first level row bars exchange instead of showing a fee. The second row needs 100 and
        // charges 10.00%.
        assertEquals("注册未实名认证通过的用户", row(levels, 0, R.id.textView3));
        assertEquals("禁止交换", row(levels, 0, R.id.tv_level_fee_number));
        assertEquals("100", row(levels, 1, R.id.tv_level_need_number));
        assertEquals("交换手续费10.00%", row(levels, 1, R.id.tv_level_fee_number));
    }

    /** A load of the next page fails as with no network and ends; the next load gets that same page. */
    private static void loadFailsThenLoads(ListView list, int count) throws Exception {
        // The list's direct parent must be the SmartRefreshLayout, or this cast fails.
        SmartRefreshLayout refresh = (SmartRefreshLayout) list.getParent();
        // If the failed load advanced the page, the next pull would skip a page and the expected
        // count would not be reached.
        pullUpOffline(refresh);
        pullUp(refresh);
        waitUntil(() -> list.getCount() == count);
    }

    /** Takes the user's records off the server and pulls the list down from its top: the refresh empties it. */
    private static void refreshEmpties(ListView list, String records, JsonObject user) {
        // Only this user's records are removed; records of other users in the same list stay.
        for (JsonElement record : server.filter(records, "user_id", user.get("user_id").getAsString())) {
            server.list(records).remove(record);
        }
        // Pull-down refresh starts only from the top, so the list is moved to row 0 and the test
        // waits until it cannot scroll further up.
        list.setSelection(0);
        waitUntil(() -> !list.canScrollVertically(-1));
        pullDown((ViewGroup) list.getParent());
        waitUntil(() -> list.getCount() == 0);
    }

    /**
     * Builds a record in the shape the experience, intelligence and dividend lists read. Status 1
     * rows show with a plus sign and status 2 rows with a minus, as the -3 and -2.000 assertions
     * show.
     */
    static JsonObject record(JsonObject user, String content, int status, int number) {
        JsonObject record = new JsonObject();
        record.add("user_id", user.get("user_id"));
        record.addProperty("content", content);
        record.addProperty("time", "2024-05-01 10:00:00");
        record.addProperty("status", status);
        record.addProperty("number", number);
        return record;
    }

    /**
     * Asks the adapter for a fresh view with no convertView, so any position can be read even when
     * it is off screen or never laid out.
     */
    static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
