/*
 * Runs the order list screen against the test server: each order is a JSON record placed in the
 * server's shop_orders list before the screen opens, and the rows it shows are then read back
 * through the RecyclerView. The first test switches tabs and cancels or confirms orders through
 * the row button and its dialog, then checks both the toast and the record the server changed in
 * place. The second test checks paging by ten, a retry after a failed page, and that a recycled
 * row shows the button for its own order's state.
 */
package com.fenvetia.chuangxue.module.user;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

public class ShopOrderTest extends AppTest {

    @Test
    public void ordersByStateCancelAndConfirmReceipt() {
        JsonObject user = loggedInUser();
        // The list shows the newest order first, so the three rows are gone (0), shipped (1) and
        // waiting (2).
        JsonObject waiting = order(user, 1);
        JsonObject shipped = order(user, 3);
        shipped.addProperty("express", "顺丰");
        shipped.addProperty("express_number", "SF1001");
        JsonObject gone = order(user, 1);
        ShopOrderActivity orders = Robolectric.buildActivity(ShopOrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.rv_order_list);
        TabLayout tabs = orders.findViewById(R.id.tl_order_tab);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        View row = row(list, 1);
        assertEquals("已发货", text(row, R.id.tv_order_status));
        // The logistics line joins express and express_number with a colon.
        assertEquals("顺丰:SF1001", text(row, R.id.tv_logistics_info));
        // For a shipped order the row button confirms receipt instead of cancelling.
        assertEquals("订单完成", text(row, R.id.tv_order_cancel));
        assertEquals("待付款", text(row(list, 2), R.id.tv_order_status));
        // The total reads the order's money as cash and its price as credits: money 0.00 and price
        // 150.00 give this text, and goods_price 100.00 plays no part.
        assertEquals("合计:￥0.00+150.00学分", text(row(list, 2), R.id.tv_order_total));

        // Tab 1 lists the unpaid orders only, which here are gone and waiting.
        tabs.getTabAt(1).select();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // an order cancelled elsewhere meanwhile is refused
        gone.addProperty("status", -1);
        confirm(row(list, 0));
        waitForToast("只能取消待付款的订单");
        // Row 1 is now waiting, which is still unpaid on the server, so the cancel goes through.
        confirm(row(list, 1));
        waitForToast("订单取消");
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        // The app's cancel changed the very object the test holds, because the server keeps that
        // same JsonObject in its list.
        assertEquals(-1, waiting.get("status").getAsInt());

        tabs.getTabAt(3).select();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        confirm(row(list, 0));
        waitForToast("订单完成");
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        // Confirming receipt moves the order from status 3 to 4, so it leaves tab 3 and shows up
        // under tab 4.
        assertEquals(4, shipped.get("status").getAsInt());
        tabs.getTabAt(4).select();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("交易成功", text(row(list, 0), R.id.tv_order_status));
    }

    @Test
    public void ordersLoadTenAPageAndEachRowKeepsItsOwnButton() throws Exception {
        JsonObject user = loggedInUser();
        int first = order(user, 2).get("order_id").getAsInt();
        for (int i = 0; i < 10; i++) {
            // Order i gets status 3 when i is even and 1 when i is odd, so the ten newest rows
            // alternate between the two states.
            order(user, i % 2 == 0 ? 3 : 1);
        }
        ShopOrderActivity orders = Robolectric.buildActivity(ShopOrderActivity.class).setup().get();
        RecyclerView list = orders.findViewById(R.id.rv_order_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        // a load of page 2 that fails as with no network: the next pull asks for page 2 again
        SmartRefreshLayout refresh = orders.findViewById(R.id.srl);
        pullUpOffline(refresh);
        pullUp(refresh);
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        // The oldest order comes in only with page 2, at position 10.
        assertEquals("订单号:CX-TEST-" + first, text(row(list, 10), R.id.tv_order_num));
        // rows recycled from shipped orders: an unpaid one still offers its cancel
        for (int i = 8; i >= 0; i -= 2) {
            // Position p holds order i = 9 - p, so each even position has an odd i and status 1:
            // for example, position 8 is i = 1.
            assertEquals("待付款", text(row(list, i), R.id.tv_order_status));
            assertEquals("取消订单", text(row(list, i), R.id.tv_order_cancel));
        }
    }

    /** The row of the list at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling only asks for a layout, so the row is fetched after the layout manager has
        // produced a view for it, since findViewByPosition gives null until then.
        list.scrollToPosition(position);
        waitUntil(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Presses the row's button and confirms its dialog. */
    private static void confirm(View row) {
        row.findViewById(R.id.tv_order_cancel).performClick();
        // The latest dialog is the one this click just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Test-only: an order of the good 1 in the given state on the server. */
    private static JsonObject order(JsonObject user, int status) {
        JsonObject order = new JsonObject();
        // One new id serves as both id and order_id, which makes the order number CX-TEST-<id>.
        int id = server.nextId("shop_orders");
        order.addProperty("id", id);
        order.addProperty("order_id", id);
        order.addProperty("order_number", "CX-TEST-" + id);
        order.add("user_id", user.get("user_id"));
        order.addProperty("goods_id", 1);
        order.addProperty("goods_title", "创学笔记本");
        order.addProperty("goods_price", "100.00");
        order.addProperty("image", server.host() + "/images/shop_goods1.png");
        order.addProperty("number", 1);
        order.addProperty("price", "150.00");
        order.addProperty("money", "0.00");
        order.addProperty("status", status);
        // Only orders already in the server's list by the time the screen loads appear in it.
        server.list("shop_orders").add(order);
        return order;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
