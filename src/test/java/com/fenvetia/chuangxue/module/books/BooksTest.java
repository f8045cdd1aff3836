/*
 * Tests the books tab, where groups open a book list, a reader or a web page. It also tests
 * BookListActivity's paging, a failed load, keyword search and a refresh that finds nothing, and
 * WebviewActivity's handling of its href, of links in other schemes, and of an empty href. The
 * tall-screen qualifier lets the grids and lists lay out all of their rows.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen shows whole lists. */
@Config(qualifiers = "h1600dp")
public class BooksTest extends AppTest {

    @Test
    public void booksTabShowsGroupsAndOpensThem() {
        loggedInUser();
        // A plain FragmentActivity hosts the fragment, and commitNow attaches it before the next
        // line runs.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BooksFragment()).commitNow();
        ListView groups = host.findViewById(R.id.lv_books_sort_list);
        // There are three rows: the banner header first, then two groups.
        waitUntil(() -> groups.getChildCount() == 3);

        assertEquals(R.id.banner_books_ad, ((ViewGroup) groups.getChildAt(0)).getChildAt(0).getId());
        View first = groups.getChildAt(1);
        assertEquals("经管励志", ((TextView) first.findViewById(R.id.tv_books_sort_title)).getText().toString());
        GridView books = first.findViewById(R.id.mgv_books_sort_item);
        assertEquals(4, books.getAdapter().getCount());

        first.findViewById(R.id.tv_books_sort_see_more).performClick();
        Intent more = shadowOf(host).getNextStartedActivity();
        assertEquals(BookListActivity.class.getName(), more.getComponent().getClassName());
        // See more opens the list filtered by category_id with the value "1".
        assertEquals("category_id", more.getStringExtra(BookListActivity.BOOK_LIST_KEY));
        assertEquals("1", more.getStringExtra(BookListActivity.BOOK_LIST_VALUE));

        books.getChildAt(1).performClick();
        Intent read = shadowOf(host).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        // The second book in the first group opens the reader with course id 2.
        assertEquals(2, read.getIntExtra(ReadActivity.COURSE_ID, -1));

        GridView literature = groups.getChildAt(2).findViewById(R.id.mgv_books_sort_item);
        literature.getChildAt(1).performClick();
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        // In the second group the second item opens a web page at the server's banner image.
        assertEquals(server.host() + "/images/book-banner.png", web.getStringExtra("href"));
    }

    @Test
    public void bookListPagesAndSearches() throws Exception {
        loggedInUser();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class)
                .putExtra(BookListActivity.BOOK_LIST_KEY, "category_id").putExtra(BookListActivity.BOOK_LIST_VALUE, "1");
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        GridView grid = list.findViewById(R.id.gv_book_list_gv);
        // The first page holds six books.
        waitUntil(() -> grid.getAdapter().getCount() == 6);
        // a load that fails stops, and the next one asks for the same page
        SmartRefreshLayout srl = list.findViewById(R.id.srl);
        // After the failed load, the next pull-up brings the count from 6 to 7, so the page that
        // failed is requested again and none is skipped.
        pullUpOffline(srl);

        pullUp((ViewGroup) list.findViewById(R.id.srl));
        waitUntil(() -> grid.getAdapter().getCount() == 7);
        // Clears earlier toasts, so the wait below can only match a toast raised by this pull.
        ShadowToast.reset();
        pullUp((ViewGroup) list.findViewById(R.id.srl));
        waitForToast("没有更多了");
        assertEquals(7, grid.getAdapter().getCount());

        // The same intent is reused, now as a keyword search.
        intent.putExtra(BookListActivity.BOOK_LIST_KEY, "keywords").putExtra(BookListActivity.BOOK_LIST_VALUE, "唐诗");
        BookListActivity search = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        GridView found = search.findViewById(R.id.gv_book_list_gv);
        waitUntil(() -> found.getAdapter().getCount() == 1);
        // The adapter count changes before layout, so the test also waits for the row itself.
        waitUntil(() -> found.getChildCount() == 1);
        assertEquals("唐诗选读", ((TextView) found.getChildAt(0).findViewById(R.id.tv_books_sort_item_title)).getText().toString());

        // a refresh that finds nothing any more empties the grid
        JsonObject tang = server.find("books", "course_id", "8");
        tang.addProperty("title", "诗选");
        pullDown(search.findViewById(R.id.srl));
        waitForToast("暂无数据");
        tang.addProperty("title", "唐诗选读");
        waitUntil(() -> found.getChildCount() == 0);
    }


    @Test
    public void webPageLoadsItsHref() {
        String href = server.host() + "/images/book-banner.png";
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("href", href)).setup().get();
        WebView web = page.findViewById(R.id.web_read);
        // The page loads exactly the href it was given.
        assertEquals(href, shadowOf(web).getLastLoadedUrl());

        // a link of another scheme goes to the app that takes it
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4000000000"));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:4000000000", view.getDataString());

        WebviewActivity empty = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("href", "")).setup().get();
        // An empty href finishes the page with an error toast, and nothing is loaded.
        assertTrue(empty.isFinishing());
        assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty.<WebView>findViewById(R.id.web_read)).getLastLoadedUrl());
    }
}
