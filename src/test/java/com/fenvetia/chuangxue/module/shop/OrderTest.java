/*
 * Drives OrderDetailsActivity through static helpers. `open` builds the screen for a good and a
 * quantity, and waits until the total shows the expected price. It keeps the screen in the static
 * field `open` so waiting lambdas always read the newest screen. `submitAndWait` notes the latest
 * dialog, clicks submit, and `waitForDialog` waits for a different dialog that is showing and
 * holds a given view. `paying` and `addAddress` change the user record and the server's address
 * list before a screen is opened. The tests check what blocks a submission, in order: no address,
 * no real-name check, then too few credits. They then check a credits payment through to
 * PaySuccessActivity, and that WeChat and Alipay orders stay unpaid.
 */
package com.fenvetia.chuangxue.module.shop;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.fenvetia.chuangxue.module.MainActivity;
import com.fenvetia.chuangxue.module.user.ShopAddressActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTest {

    @Test
    public void submittingNeedsAnAddressARealNameAndEnoughCredits() {
        JsonObject user = loggedInUser();
        // Good 1 costs 150 credits and no cash at quantity 1.
        OrderDetailsActivity order = open(1, 1, "￥0.00+150.00学分");
        order.findViewById(R.id.tv_submit).performClick();
        waitForToast("请先选择地址");
        // Plus doubles the total to 300 credits. The first minus goes back to 1, and the second is
        // refused with a toast, so the count stays at 1.
        order.findViewById(R.id.iv_buy_jia).performClick();
        assertEquals("￥0.00+300.00学分", text(order, R.id.tv_total));
        order.findViewById(R.id.iv_buy_jian).performClick();
        order.findViewById(R.id.iv_buy_jian).performClick();
        waitForToast("不能再少了");
        assertEquals("1", text(order, R.id.tv_buy_number));

        // The screen is opened again so it loads the new default address, and the test waits for
        // its consignee before submitting.
        addAddress(user, "张三", 1);
        order = open(1, 1, "￥0.00+150.00学分");
        waitUntil(() -> "张三".equals(text(open, R.id.tv_consignee)));
        Dialog pay = submit(order);
        pay.findViewById(R.id.tv_buy).performClick();
        waitForToast("您尚未完成实名认证，暂时不可以提交订单");

        // Only the real-name flag changes here. The credits dialog then shows 0.00, and paying is
        // refused for too few credits.
        user.addProperty("is_real", 1);
        order = open(1, 1, "￥0.00+150.00学分");
        waitUntil(() -> "张三".equals(text(open, R.id.tv_consignee)));
        pay = submit(order);
        assertEquals("0.00", ((TextView) pay.findViewById(R.id.tv_credits)).getText().toString());
        pay.findViewById(R.id.tv_buy).performClick();
        waitForToast("您的学分不足，暂时无法支付");
    }

    @Test
    public void creditsPaymentWithChosenAddressGoesToPaySuccessAndBackToTheShop() {
        // The user gets 200 credits and password 123456. 张三 is the default address and 李四 is not,
        // so the screen starts with 张三.
        JsonObject user = paying(loggedInUser());
        addAddress(user, "张三", 1);
        int chosen = addAddress(user, "李四", 0);
        OrderDetailsActivity order = open(1, 1, "￥0.00+150.00学分");
        waitUntil(() -> "张三".equals(text(open, R.id.tv_consignee)));
        assertEquals("50.00%", text(order, R.id.tv_fee));

        order.findViewById(R.id.ll_add_is).performClick();
        // The address chooser is built as its own activity. Its result is handed to the order
        // screen with receiveResult, because Robolectric does not pass results between activities
        // built separately.
        Intent select = waitForStarted();
        ShopAddressActivity addresses = Robolectric.buildActivity(ShopAddressActivity.class, select).setup().get();
        ListView list = addresses.findViewById(R.id.lv_shopping_address);
        waitUntil(() -> list.getChildCount() == 3);
        // Clicking the second row picks 李四, whose id the stored order must carry.
        list.getChildAt(1).performClick();
        shadowOf(order).receiveResult(select, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
        waitUntil(() -> "李四".equals(text(open, R.id.tv_consignee)));

        Dialog pay = submit(order);
        ((EditText) pay.findViewById(R.id.et_change_password)).setText("000000");
        pay.findViewById(R.id.tv_buy).performClick();
        waitForToast("交换密码错误");
        pay = submit(order);
        ((EditText) pay.findViewById(R.id.et_change_password)).setText("123456");
        pay.findViewById(R.id.tv_buy).performClick();
        Intent success = waitForStarted();
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());

        // The order is found by the number passed to PaySuccessActivity. It must be in status 2
        // with the chosen address, and the user must now hold two orders.
        JsonObject paid = server.find("shop_orders", "order_number", success.getStringExtra("orderNum"));
        assertEquals(2, paid.get("status").getAsInt());
        assertEquals(chosen, paid.get("address_id").getAsInt());
        assertEquals(2, server.filter("shop_orders", "user_id", user.get("user_id").getAsString()).size());
        // 200 credits less the 150-credit price leaves 50.
        assertEquals(50.0, user.get("credits").getAsDouble(), 0.001);

        PaySuccessActivity done = Robolectric.buildActivity(PaySuccessActivity.class, success).setup().get();
        assertEquals("您的订单号为:" + paid.get("order_number").getAsString(), text(done, R.id.tv_order_num));
        done.findViewById(R.id.tv_back_shop).performClick();
        Intent main = waitForStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Going back to the shop opens MainActivity on page 1.
        assertEquals(1, main.getIntExtra("currentPage", -1));
    }

    @Test
    public void weChatAndAlipayOrdersStayUnpaid() {
        JsonObject user = paying(loggedInUser());
        addAddress(user, "张三", 1);
        // Good 3 costs ¥20.00 plus 120 credits; the payment-way dialog shows only the cash part.
        OrderDetailsActivity order = open(3, 1, "￥20.00+120.00学分");
        waitUntil(() -> "张三".equals(text(open, R.id.tv_consignee)));
        Dialog way = submitAndWait(order, R.id.tvEnter);
        assertEquals("20.00", ((TextView) way.findViewById(R.id.tvPrice)).getText().toString());
        way.findViewById(R.id.tvEnter).performClick();
        waitForToast("请选择支付方式!");
        way.findViewById(R.id.cbMicPay).performClick();
        way.findViewById(R.id.tvEnter).performClick();
        // After a way is picked, the credits-and-password dialog opens on top. Passing the way
        // dialog as `before` makes the wait skip it.
        Dialog pay = waitForDialog(R.id.tv_credits, way);
        ((EditText) pay.findViewById(R.id.et_change_password)).setText("123456");
        pay.findViewById(R.id.tv_buy).performClick();
        waitUntil(() -> !pay.isShowing());
        // The WeChat path closes the dialog without starting any screen.
        assertNull(shadowOf(order).getNextStartedActivity());

        // Alipay: the SDK's PayTask answers an unpaid status
        way = submitAndWait(order, R.id.tvEnter);
        way.findViewById(R.id.cbAlipay).performClick();
        way.findViewById(R.id.tvEnter).performClick();
        Dialog aliPay = waitForDialog(R.id.tv_credits, way);
        ((EditText) aliPay.findViewById(R.id.et_change_password)).setText("123456");
        aliPay.findViewById(R.id.tv_buy).performClick();
        waitUntil(() -> !ShadowLog.getLogsForTag("支付宝支付信息").isEmpty());
        String status = ShadowLog.getLogsForTag("支付宝支付信息").get(0).msg;
        // The status that the payment task logs under this tag must be one of three codes. None of
        // them leads to the success screen.
        assertTrue(status, status.equals("4000") || status.equals("5000") || status.equals("6001"));
        assertNull(shadowOf(order).getNextStartedActivity());
        // Neither method may mark any of the user's orders paid, and the 200 credits stay
        // untouched.
        for (JsonElement placed : server.filter("shop_orders", "user_id", user.get("user_id").getAsString())) {
            assertEquals(1, placed.getAsJsonObject().get("status").getAsInt());
        }
        assertEquals(200.0, user.get("credits").getAsDouble(), 0.001);
    }

    /**
     * Written on each call of `open`, so waiting lambdas that read this field see the latest
     * screen, not the one in a local variable.
     */
    static OrderDetailsActivity open;

    /** Opens the order screen for the good and number, once the good and the user's figures are in. */
    private static OrderDetailsActivity open(int goodsId, int number, String total) {
        open = Robolectric.buildActivity(OrderDetailsActivity.class,
                new Intent().putExtra("goods_id", goodsId).putExtra("number", number)).setup().get();
        // The total needs both the good's price and the user's figures, so matching the expected
        // text shows that both have loaded.
        waitUntil(() -> total.equals(text(open, R.id.tv_total)));
        return open;
    }

    /** Submits the order and gives the credits payment dialog that opens. */
    private static Dialog submit(OrderDetailsActivity order) {
        return submitAndWait(order, R.id.tv_credits);
    }

    /** Submits the order and gives the dialog with the view that opens. */
    private static Dialog submitAndWait(OrderDetailsActivity order, int viewId) {
        // The dialog that is latest before the click is remembered, so an older dialog still on
        // top is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        order.findViewById(R.id.tv_submit).performClick();
        return waitForDialog(viewId, before);
    }

    private static Dialog waitForDialog(int viewId, Dialog before) {
        waitUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a new dialog that is showing and has the given view counts, which tells the way
            // dialog from the credits dialog.
            return latest != null && latest != before && latest.isShowing() && latest.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Test-only: a real-name checked user with 200 credits and the exchange password 123456. */
    static JsonObject paying(JsonObject user) {
        user.addProperty("is_real", 1);
        user.addProperty("credits", 200.0);
        user.addProperty("pay_password", "123456");
        return user;
    }

    /** An address of the user in Guangzhou, kept on the server; gives its id. */
    static int addAddress(JsonObject user, String name, int isDefault) {
        JsonObject address = new JsonObject();
        // The same new id goes into both `id` and `address_id`.
        int id = server.nextId("addresses");
        address.addProperty("id", id);
        address.addProperty("address_id", id);
        address.add("user_id", user.get("user_id"));
        address.addProperty("user", name);
        address.addProperty("phone", "13800138000");
        address.addProperty("provinces", "广东省");
        address.addProperty("city", "广州市");
        address.addProperty("area", "天河区");
        address.addProperty("province_id", 5);
        address.addProperty("city_id", 6);
        address.addProperty("area_id", 7);
        address.addProperty("content", "天河路 1 号");
        address.addProperty("is_default", isDefault);
        // Appending to the server's list makes the address visible to the next request.
        server.list("addresses").add(address);
        return id;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
