/*
 * Exercises NewsActivity and NewsDetailActivity with Robolectric against the test server.
 * `newsList` finds the RecyclerView of the NewsFragment whose POSITION argument matches a
 * category, and gives null until that fragment has a view. `timers` counts live threads whose
 * class is NewsDetailActivity's nested TimerThread. The first test checks the tab chosen by
 * SELECTID, the two item layouts, where item clicks lead, a refresh that empties a category,
 * paging after a failed load, and closing the screen during a failing refresh. The second checks
 * the detail fields and HTML, the reading countdown and its read record, and that no timer
 * outlives the screen.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.books.WebviewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen shows whole lists. */
@Config(qualifiers = "h1600dp")
public class NewsTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list of the NewsFragment of the category (0 for all). */
    private static RecyclerView newsList(NewsActivity news, int categoryId) {
        // The pager may not have created a category's fragment yet, or may have created it without
        // a view, so callers must allow for null; the wait at the start of the first test checks
        // for null before counting children.
        for (Fragment fragment : news.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewsFragment && fragment.getArguments().getInt(NewsFragment.POSITION) == categoryId
                    && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.rv_news);
            }
        }
        return null;
    }

    /** The reading timers of news details that still run. */
    private static long timers() {
        // Threads are matched by the nested class's binary name, and only live threads appear in
        // getAllStackTraces, so a finished timer no longer counts.
        String timer = NewsDetailActivity.class.getName() + "$TimerThread";
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals(timer)).count();
    }

    @Test
    public void newsTabsListByCategoryAndOpenItems() throws Exception {
        loggedInUser();
        ActivityController<NewsActivity> screen = Robolectric.buildActivity(NewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra(NewsActivity.SELECTID, 2)).setup();
        NewsActivity news = screen.get();
        TabLayout tabs = news.findViewById(R.id.tl_news_table);
        // SELECTID 2 must open on the tab of category 2, and that tab's list must hold three rows
        // before anything is checked.
        waitUntil(() -> tabs.getTabCount() == 3 && newsList(news, 2) != null && newsList(news, 2).getChildCount() == 3);
        assertEquals("创业", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());

        RecyclerView startup = newsList(news, 2);
        // The first row uses the big-title layout, and later rows use the plain title with a
        // category tag.
        assertEquals("创业导师见面会", text(startup.getChildAt(0), R.id.tv_news_big_title));
        assertEquals("学生创业补贴说明", text(startup.getChildAt(1), R.id.tv_news_title));
        assertEquals("创业", text(startup.getChildAt(1), R.id.tv_new_tag));
        startup.getChildAt(1).performClick();
        Intent detail = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A row with a plain article opens the detail screen with the news id (4 here). The third
        // row opens WebviewActivity with a server URL as `href` instead.
        assertEquals(4, detail.getIntExtra(NewsDetailActivity.ID, -1));
        startup.getChildAt(2).performClick();
        Intent web = shadowOf(news).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.host() + "/images/news.png", web.getStringExtra("href"));

        // the category emptied on the server: a refresh empties its list
        JsonArray moved = server.filter("news", "category_id", "2");
        moved.forEach(item -> item.getAsJsonObject().addProperty("category_id", 1));
        try {
            pullDown((ViewGroup) startup.getParent());
            waitForToast("没有资讯");
            waitUntil(() -> startup.getChildCount() == 0);
        } finally {
            moved.forEach(item -> item.getAsJsonObject().addProperty("category_id", 2));
        }

        // all news: five a page; a failed load of the next page ends, and the next pull asks for it again
        RecyclerView all = newsList(news, 0);
        // The all-news list loads five items a page.
        waitUntil(() -> all.getAdapter().getItemCount() == 5);
        SmartRefreshLayout refresh = (SmartRefreshLayout) all.getParent();
        // One failed page load, then one normal pull, must give 7 items, 5 plus 2. So the failed
        // page is asked for again and not skipped.
        pullUpOffline(refresh);
        pullUp(refresh);
        waitUntil(() -> all.getAdapter().getItemCount() == 7);

        // closed while a refresh fails: the failure reaches no closed screen
        offline(true);
        pullDown(refresh);
        Thread.sleep(500);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newsDetailShowsAndReportsReading() throws Exception {
        String userId = loggedInUser().get("user_id").getAsString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra(NewsDetailActivity.ID, 1);
        ActivityController<NewsDetailActivity> controller = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup();
        NewsDetailActivity detail = controller.get();
        View root = detail.getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.tv_news_detail_title).equals("新学期图书角开放"));
        // paused and resumed at once: one timer counts on
        controller.pause().resume();
        waitUntil(() -> timers() == 1);
        assertEquals("校园", text(root, R.id.tv_news_detail_category));
        assertEquals("2024-04-01", text(root, R.id.tv_news_detail_time));
        // The content goes to the WebView through loadDataWithBaseURL, and the HTML must carry the
        // article text and the full-width image style.
        String html = shadowOf(detail.<WebView>findViewById(R.id.wv_news_detail_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("图书角每天") && html.contains("style=\"width:100%\""));

        TextView downtime = detail.findViewById(R.id.tv_news_detail_downtime);
        // Waiting first for at most 14 and then for at most 7 seconds left shows that the visible
        // countdown keeps falling.
        for (int left : new int[]{14, 7}) {
            waitUntil(() -> downtime.getVisibility() == View.VISIBLE && Integer.parseInt(downtime.getText().toString()) <= left);
        }
        // When the countdown ends, one read record is written for the user, with type "2" and
        // relation_id set to the news id; the countdown is then hidden.
        waitUntil(() -> server.filter("read_records", "user_id", userId).size() == 1);
        JsonElement record = server.filter("read_records", "user_id", userId).get(0);
        assertEquals("2", record.getAsJsonObject().get("type").getAsString());
        assertEquals("1", record.getAsJsonObject().get("relation_id").getAsString());
        waitUntil(() -> downtime.getVisibility() == View.GONE);
        controller.pause().stop().destroy();

        // closed before the news has loaded: no timer starts
        Robolectric.buildActivity(NewsDetailActivity.class, intent).create().destroy();
        Thread.sleep(1000);
        waitUntil(() -> timers() == 0);
    }
}
