/*
 * Hosts ShopFragment in a plain FragmentActivity to check its banner, categories, goods and where
 * clicks lead, and to check that closing it during a failing request raises nothing through
 * RxJavaPlugins. ProductListActivity is checked for tab choice by position and for dropping an
 * answer that arrives after its tab was left. It is also checked for paging, four then two then an
 * empty page, and for search. ShopDetailActivity is checked for its fields and for the quantity
 * rules of the buy dialog. It is also checked for a missing good and for dropping an answer after
 * the screen has closed. To delay answers, the IO scheduler is swapped for a TestScheduler and
 * later triggered by hand.
 */
package com.fenvetia.chuangxue.module.shop;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopTest extends AppTest {

    @Test
    public void shopTabShowsBannerCategoriesAndGoodsAndOpensThem() {
        loggedInUser();
        // the shop tab of MainActivity, here in a plain host activity
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShopFragment()).commitNow();
        // The root view becomes visible once the shop data has arrived.
        waitUntil(() -> host.findViewById(R.id.ll_sq_root).getVisibility() == View.VISIBLE);
        RecyclerView types = host.findViewById(R.id.rv_productType);
        RecyclerView goods = host.findViewById(R.id.rv_hotProduct);
        // Three category rows and four goods are expected; goods prices show cash plus credits.
        assertEquals(3, types.getChildCount());
        assertEquals("图书", text(types.getChildAt(1), R.id.tv_type_name));
        assertEquals(4, goods.getChildCount());
        assertEquals("创业入门", text(goods.getChildAt(2), R.id.tv_product_title));
        assertEquals("￥20.00+80.00学分", text(goods.getChildAt(2), R.id.tv_product_price));

        // the first banner is "shop|1": the good 1
        ViewGroup pager = (ViewGroup) ((ViewGroup) host.findViewById(R.id.banner)).getChildAt(0);
        pager.getChildAt(0).performClick();
        Intent banner = waitForStarted();
        assertEquals(ShopDetailActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals(1, banner.getIntExtra("goods_id", -1));

        // The second category opens ProductListActivity with position 1, and the third good opens
        // goods_id 3.
        types.getChildAt(1).performClick();
        Intent category = waitForStarted();
        assertEquals(ProductListActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(1, category.getIntExtra("position", -1));

        goods.getChildAt(2).performClick();
        assertEquals(3, waitForStarted().getIntExtra("goods_id", -1));
    }

    @Test
    public void leavingTheShopWhileItsRequestFailsIsQuiet() throws Exception {
        loggedInUser();
        List<Throwable> crashes = new ArrayList<>();
        // Errors that RxJava cannot deliver go into `crashes`. The finally block resets the
        // plugins so other tests get the default behaviour back.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            offline(true);
            // The network is already off when the fragment starts its request. The sleep lets the
            // request be under way, and the looper drain after destroy runs any late callback.
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShopFragment()).commitNow();
            Thread.sleep(300);
            host.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void productListByCategorySearchAndPage() throws Exception {
        loggedInUser();
        ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class,
                new Intent().putExtra("position", 1)).setup().get();
        TabLayout tabs = list.findViewById(R.id.tl_type_tab);
        RecyclerView goods = list.findViewById(R.id.rl_product_list);
        // Position 1 must select the "图书" tab, whose list holds two goods.
        waitUntil(() -> goods.getAdapter().getItemCount() == 2);
        assertEquals("图书", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertEquals("创业入门", text(goods.getChildAt(0), R.id.tv_product_title));

        // the list of a tab left while it was on its way is not shown
        TestScheduler held = new TestScheduler();
        // While this handler is set, IO work parks on `held` and waits until triggerActions. So
        // tab 0's request is held, and tab 1's request, made after the reset, runs normally.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        tabs.getTabAt(0).select();
        RxJavaPlugins.setIoSchedulerHandler(null);
        tabs.getTabAt(1).select();
        waitUntil(() -> goods.getAdapter().getItemCount() == 2);
        // Releasing tab 0's stale answer must leave tab 1's two goods in place.
        held.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, goods.getAdapter().getItemCount());

        // all goods: 4 a page, then the last 2, then an empty page adds nothing
        tabs.getTabAt(0).select();
        // The all-goods tab loads four a page. A failed pull, then a normal pull, must reach 6, so
        // the failed page is asked for again.
        waitUntil(() -> goods.getAdapter().getItemCount() == 4);
        SmartRefreshLayout srl = list.findViewById(R.id.srl);
        pullUpOffline(srl);
        pullUp(srl);
        waitUntil(() -> goods.getAdapter().getItemCount() == 6);
        // A third pull gets an empty page: loading starts, ends, and the count stays at 6.
        pullUp(srl);
        assertEquals(RefreshState.Loading, srl.getState());
        waitUntil(() -> srl.getState() == RefreshState.None);
        assertEquals(6, goods.getAdapter().getItemCount());

        EditText search = list.findViewById(R.id.et_searcher);
        // Searching "马克杯" from the keyboard action leaves one good, goods_id 6.
        search.setText("马克杯");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> goods.getAdapter().getItemCount() == 1);
        goods.getChildAt(0).performClick();
        assertEquals(6, waitForStarted().getIntExtra("goods_id", -1));
    }

    @Test
    public void goodShowsDetailAndBuysTheCountedQuantity() {
        loggedInUser();
        ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent().putExtra("goods_id", 2)).setup().get();
        TextView title = detail.findViewById(R.id.tv_sq_detail_title);
        // The title appears once good 2 has loaded. The stock line shows sales and stock, and the
        // banner has two pages.
        waitUntil(() -> "创学签字笔套装".equals(title.getText().toString()));
        assertEquals("销量:40  库存:200", ((TextView) detail.findViewById(R.id.tv_sq_detail_stock)).getText().toString());
        WebView content = detail.findViewById(R.id.wbv_sq_detail_content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("一盒 10 支"));
        ViewGroup pager = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(2, ((android.support.v4.view.ViewPager) pager).getAdapter().getCount());

        // The dialog's count starts at 0, so buying at once is refused. Three plus clicks and one
        // minus give 0 + 3 − 1 = 2, and the order screen receives that number.
        detail.findViewById(R.id.tv_sq_detail_buy).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        TextView number = buy.findViewById(R.id.tv_buy_number);
        buy.findViewById(R.id.tv_buy).performClick();
        waitForToast("请选择正确的数量或没有库存!");
        buy.findViewById(R.id.iv_buy_jia).performClick();
        buy.findViewById(R.id.iv_buy_jia).performClick();
        buy.findViewById(R.id.iv_buy_jia).performClick();
        buy.findViewById(R.id.iv_buy_jian).performClick();
        assertEquals("2", number.getText().toString());
        buy.findViewById(R.id.tv_buy).performClick();
        Intent order = waitForStarted();
        assertEquals(OrderDetailsActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(2, order.getIntExtra("goods_id", -1));
        assertEquals(2, order.getIntExtra("number", -1));

        // a good that is not there
        Robolectric.buildActivity(ShopDetailActivity.class, new Intent().putExtra("goods_id", 99)).setup();
        waitForToast("无数据");

        // back before the good is in: its answer is dropped
        TestScheduler held = new TestScheduler();
        // The detail request for good 2 is held, and the screen is backed out of and destroyed
        // before the request is released. The title must stay empty, so the late answer is not
        // shown.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        ActivityController<ShopDetailActivity> left = Robolectric.buildActivity(ShopDetailActivity.class, new Intent().putExtra("goods_id", 2)).setup();
        RxJavaPlugins.setIoSchedulerHandler(null);
        left.get().onBackPressed();
        left.pause().stop().destroy();
        held.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) left.get().findViewById(R.id.tv_sq_detail_title)).getText().toString());
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
