/*
 * Checks the help screens against the test server. The first test waits for the two category tabs,
 * finds the list of the first tab and clicks a row to start the content screen with that row's id.
 * The second test opens the content screen by id: one entry with a video shows its HTML body and
 * the player, and one without hides the player.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.jzvd.JzvdStd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Passes the id as the "help_id" extra, which the screen reads to load one entry.
     */
    private static GuideContentActivity open(int helpId) {
        return Robolectric.buildActivity(GuideContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideContentActivity.class).putExtra("help_id", helpId)).setup().get();
    }

    @Test
    public void helpTabsListItemsAndOpenOne() {
        loggedInUser();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        TabLayout tabs = guide.findViewById(R.id.tl_guide_tab);
        // Tabs are built from a server answer, so they only appear after a wait.
        waitUntil(() -> tabs.getTabCount() == 2);
        assertEquals("新手入门", tabs.getTabAt(0).getText().toString());
        assertEquals("学分说明", tabs.getTabAt(1).getText().toString());

        // If more fragments match, the last one wins; if none match, the lookup below throws a
        // NullPointerException.
        Fragment first = null;
        for (Fragment fragment : guide.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GuideFragment && fragment.getArguments().getInt("param2") == 1) {
                first = fragment;
            }
        }
        ListView items = first.getView().findViewById(R.id.lv_guide_fragment_list);
        // Two rows appear once the list of this category has loaded.
        waitUntil(() -> items.getChildCount() == 2);
        assertEquals("如何收藏书籍", text(items.getChildAt(1), R.id.tv_guide_item_title));
        assertEquals("新手入门", text(items.getChildAt(1), R.id.tv_guide_item_category));
        items.getChildAt(1).performClick();
        Intent content = shadowOf(guide).getNextStartedActivity();
        assertEquals(GuideContentActivity.class.getName(), content.getComponent().getClassName());
        // The row at index 1 carries help id 2, so the extra holds the entry's id rather than the
        // row's position.
        assertEquals(2, content.getIntExtra("help_id", -1));
    }

    @Test
    public void helpContentShowsTextAndVideo() {
        loggedInUser();
        GuideContentActivity withVideo = open(1);
        View root = withVideo.getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.tv_help_detail_title).equals("如何阅读书籍"));
        assertEquals("新手入门", text(root, R.id.tv_help_detail_type));
        assertEquals("2024-02-01", text(root, R.id.tv_help_detail_time));
        // The body is given to loadDataWithBaseURL, so the test reads it from the shadow of the
        // WebView.
        String html = shadowOf(withVideo.<WebView>findViewById(R.id.wv_help_detail_content)).getLastLoadDataWithBaseURL().data;
        // The HTML is passed as the message so a failure shows what was loaded.
        assertTrue(html, html.contains("阅读满 20 秒"));
        assertEquals(View.VISIBLE, withVideo.findViewById(R.id.ll_video).getVisibility());
        JzvdStd player = withVideo.findViewById(R.id.jz_video);
        // The video URL is built from the server host and the path of the entry.
        assertEquals(server.host() + "/images/help-video.mp4", player.jzDataSource.getCurrentUrl());
        assertEquals("如何阅读书籍", player.titleTextView.getText().toString());

        // Entry 3 has no video, so its player section is hidden.
        GuideContentActivity withoutVideo = open(3);
        waitUntil(() -> text(withoutVideo.getWindow().getDecorView(), R.id.tv_help_detail_title).equals("学分怎么获得"));
        assertEquals(View.GONE, withoutVideo.findViewById(R.id.ll_video).getVisibility());
    }
}
