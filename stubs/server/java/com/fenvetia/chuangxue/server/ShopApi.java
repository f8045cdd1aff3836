/*
 * Registers request handlers on the server that read and change JSON lists the server holds, so an
 * order added by add-order is the same object that is later paid, cancelled or finished. An order
 * needs an address owned by the same user, and the address paths accept only a province, city and
 * area that chain through parentid. Paying by credits takes the credits from the user and moves
 * the order from 1 to 2, and it also lowers the good's stock and raises its sales. Cancel moves an
 * order only from 1 to -1, and finish only from 3 to 4.
 */
package com.fenvetia.chuangxue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * The backend stand-in's paths for the shop, orders, payment and addresses. An order costs the good's
 * credits times the number plus the user's fee (a fee of -1 counts as 50%), and the good's money
 * times the number. Only credits can be paid here; Alipay and WeChat orders get what their SDKs are
 * called with, and as no payment service can be had they stay unpaid.
 * Order status: 1 awaiting payment, 2 awaiting shipment, 3 shipped, 4 completed, -1 cancelled.
 */
final class ShopApi {

    private static final int LIST_PAGE = 4;
    private static final int ORDER_PAGE = 10;

    private ShopApi() {
    }

    static void register(final BackendServer s) {
        s.route("shop/home.html", request -> {
            JsonObject answer = BackendServer.ok();
            answer.add("banner", s.list("shop_banners"));
            answer.add("goods", s.filter("shop_goods", "is_hot", "1"));
            answer.add("category", s.list("shop_categories"));
            return answer;
        });
        // the categories, and a page ("pages") of the goods of category_id (0: all) whose title holds search
        s.route("shop/list.html", request -> {
            int category = request.getInt("category_id", 0);
            String search = request.get("search", "");
            JsonArray goods = new JsonArray();
            for (JsonElement element : s.list("shop_goods")) {
                JsonObject good = element.getAsJsonObject();
                if ((category == 0 || good.get("category_id").getAsInt() == category)
                        && good.get("title").getAsString().contains(search)) {
                    goods.add(good);
                }
            }
            JsonObject answer = BackendServer.ok();
            answer.add("category", s.list("shop_categories"));
            answer.add("goods", BackendServer.page(goods, request, LIST_PAGE));
            return answer;
        });
        // a good, or null for one that is not there
        s.route("shop/detail.html", request -> {
            JsonObject good = s.find("shop_goods", "goods_id", request.get("goods_id", ""));
            if (good == null) {
                return JsonNull.INSTANCE;
            }
            JsonObject answer = good.deepCopy();
            answer.addProperty("error", 0);
            return answer;
        });
        s.route("shop/add-order.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject good = s.find("shop_goods", "goods_id", request.get("goods_id", ""));
            JsonObject address = s.find("addresses", "address_id", request.get("address_id", ""));
            int number = request.getInt("number", 0);
            if (user == null || good == null) {
                return BackendServer.fail("商品不存在");
            }
            if (address == null || !address.get("user_id").getAsString().equals(request.get("user_id"))) {
                return BackendServer.fail("请先选择地址");
            }
            if (number < 1 || number > good.get("number").getAsInt()) {
                return BackendServer.fail("库存不足");
            }
            double fee = user.get("fee").getAsDouble() == -1 ? 50 : user.get("fee").getAsDouble();
            double credits = good.get("price").getAsDouble() * number * (1 + fee / 100);
            double money = good.get("money").getAsDouble() * number;
            JsonObject order = new JsonObject();
            int id = s.nextId("shop_orders");
            order.addProperty("id", id);
            order.addProperty("order_id", id);
            order.addProperty("order_number", "CX" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + id);
            order.addProperty("user_id", request.get("user_id"));
            order.addProperty("goods_id", good.get("goods_id").getAsInt());
            order.add("goods_title", good.get("title"));
            order.add("goods_price", good.get("price"));
            order.add("image", good.get("image"));
            order.addProperty("number", number);
            order.addProperty("price", String.format("%.2f", credits));
            order.addProperty("money", String.format("%.2f", money));
            order.addProperty("address_id", address.get("address_id").getAsInt());
            order.addProperty("content", request.get("content", ""));
            order.addProperty("status", 1);
            s.list("shop_orders").add(order);
            JsonObject answer = BackendServer.ok("下单成功");
            answer.addProperty("order_id", id);
            answer.addProperty("money", order.get("money").getAsString());
            answer.addProperty("type", money > 0 ? 1 : 2);
            return answer;
        });
        // the payment: with no pay_method the credits pay; 1 Alipay and 2 WeChat get their SDK's order
        s.route("shop/test.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject order = userOrder(s, request);
            if (user == null || order == null || order.get("status").getAsInt() != 1) {
                return BackendServer.fail("订单不存在或已支付");
            }
            if (!user.get(user.has("pay_password") ? "pay_password" : "password_hash").getAsString().equals(request.get("paid_password"))) {
                return BackendServer.fail("交换密码错误");
            }
            if (user.get("is_real").getAsInt() != 1) {
                return BackendServer.fail("您尚未完成实名认证，暂时不可以提交订单");
            }
            double credits = order.get("price").getAsDouble();
            if (credits > user.get("credits").getAsDouble()) {
                return BackendServer.fail("您的学分不足，暂时无法支付");
            }
            String orderNumber = order.get("order_number").getAsString();
            JsonObject answer = BackendServer.ok(orderNumber);
            int method = request.getInt("pay_method", 0);
            if (method == 1) {
                answer.addProperty("pay_message", aliPayOrder(order));
            } else if (method == 2) {
                answer.add("pay_message", weChatOrder());
            } else if (order.get("money").getAsDouble() > 0) {
                return BackendServer.fail("请选择支付方式");
            } else {
                UserCentreApi.addCredits(s, user, -credits, "兑换商品");
                order.addProperty("status", 2);
                JsonObject good = s.find("shop_goods", "goods_id", order.get("goods_id").getAsString());
                good.addProperty("number", good.get("number").getAsInt() - order.get("number").getAsInt());
                good.addProperty("sales", good.get("sales").getAsInt() + order.get("number").getAsInt());
            }
            return answer;
        });
        // the user's orders, newest first, of one status (0: all), by "pages": a bare array
        s.route("shop/order.html", request -> {
            int status = request.getInt("status", 0);
            JsonArray orders = new JsonArray();
            JsonArray own = s.filter("shop_orders", "user_id", request.get("user_id", ""));
            for (int i = own.size() - 1; i >= 0; i--) {
                if (status == 0 || own.get(i).getAsJsonObject().get("status").getAsInt() == status) {
                    orders.add(own.get(i));
                }
            }
            return BackendServer.page(orders, request, ORDER_PAGE);
        });
        s.route("shop/cancel.html", request -> changeOrder(s, request, 1, -1, "只能取消待付款的订单"));
        s.route("shop/finish.html", request -> changeOrder(s, request, 3, 4, "订单尚未发货"));

        // the user's addresses, the default first: a bare array
        s.route("user/address.html", request -> {
            JsonArray addresses = new JsonArray();
            for (JsonElement element : s.filter("addresses", "user_id", request.get("user_id", ""))) {
                if (element.getAsJsonObject().get("is_default").getAsInt() == 1) {
                    addresses.add(element);
                }
            }
            for (JsonElement element : s.filter("addresses", "user_id", request.get("user_id", ""))) {
                if (element.getAsJsonObject().get("is_default").getAsInt() != 1) {
                    addresses.add(element);
                }
            }
            return addresses;
        });
        s.route("user/add-address.html", request -> {
            JsonObject address = new JsonObject();
            String refused = fillAddress(s, address, request);
            if (refused != null) {
                return BackendServer.fail(refused);
            }
            int id = s.nextId("addresses");
            address.addProperty("id", id);
            address.addProperty("address_id", id);
            address.addProperty("user_id", request.get("user_id"));
            s.list("addresses").add(address);
            return BackendServer.ok("添加成功");
        });
        s.route("user/edit-address.html", request -> {
            JsonObject address = userAddress(s, request);
            if (address == null) {
                return BackendServer.fail("地址不存在");
            }
            String refused = fillAddress(s, address, request);
            return refused != null ? BackendServer.fail(refused) : BackendServer.ok("修改成功");
        });
        s.route("user/delete-address.html", request -> {
            JsonObject address = userAddress(s, request);
            if (address == null) {
                return BackendServer.fail("地址不存在");
            }
            s.list("addresses").remove(address);
            return BackendServer.ok("删除成功");
        });
    }

    private static JsonObject userOrder(BackendServer s, BackendServer.Request request) {
        JsonObject order = s.find("shop_orders", "order_id", request.get("order_id", ""));
        return order != null && order.get("user_id").getAsString().equals(request.get("user_id")) ? order : null;
    }

    private static JsonObject changeOrder(BackendServer s, BackendServer.Request request, int from, int to, String refused) {
        JsonObject order = userOrder(s, request);
        if (order == null || order.get("status").getAsInt() != from) {
            return BackendServer.fail(refused);
        }
        order.addProperty("status", to);
        return BackendServer.ok();
    }

    private static JsonObject userAddress(BackendServer s, BackendServer.Request request) {
        JsonObject address = s.find("addresses", "address_id", request.get("address_id", ""));
        return address != null && address.get("user_id").getAsString().equals(request.get("user_id")) ? address : null;
    }

    /** Puts the request's address fields into the address (region ids and names), or gives why they are refused. */
    private static String fillAddress(BackendServer s, JsonObject address, BackendServer.Request request) {
        String name = request.get("user", "");
        String phone = request.get("phone", "");
        if (name.isEmpty() || request.get("content", "").isEmpty()) {
            return "内容填写不完整";
        }
        if (!phone.matches("\\d{11}")) {
            return "请填写11位的手机号";
        }
        JsonObject province = s.find("regions", "id", request.get("provinces", ""));
        JsonObject city = s.find("regions", "id", request.get("city", ""));
        JsonObject area = s.find("regions", "id", request.get("area", ""));
        if (province == null || city == null || area == null || province.get("parentid").getAsInt() != 0
                || !city.get("parentid").equals(province.get("id")) || !area.get("parentid").equals(city.get("id"))) {
            return "请完整的选择地区";
        }
        int isDefault = request.getInt("is_default", 0) == 1 ? 1 : 0;
        if (isDefault == 1) {
            for (JsonElement other : s.filter("addresses", "user_id", request.get("user_id", ""))) {
                other.getAsJsonObject().addProperty("is_default", 0);
            }
        }
        address.addProperty("user", name);
        address.addProperty("phone", phone);
        address.add("provinces", province.get("areaname"));
        address.add("city", city.get("areaname"));
        address.add("area", area.get("areaname"));
        address.add("province_id", province.get("id"));
        address.add("city_id", city.get("id"));
        address.add("area_id", area.get("id"));
        address.addProperty("content", request.get("content"));
        address.addProperty("is_default", isDefault);
        return null;
    }

    /** The order string Alipay's PayTask.payV2 is called with; the stand-in holds no merchant key, so it is unsigned. */
    private static String aliPayOrder(JsonObject order) {
        JsonObject biz = new JsonObject();
        biz.add("out_trade_no", order.get("order_number"));
        biz.add("total_amount", order.get("money"));
        biz.add("subject", order.get("goods_title"));
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        try {
            return "app_id=&biz_content=" + URLEncoder.encode(biz.toString(), "UTF-8")
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                    + URLEncoder.encode(BackendServer.now(), "UTF-8")
                    + "&version=1.0";
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of WeChat's PayReq; no merchant account is here, so there is no prepay id and no sign. */
    private static JsonObject weChatOrder() {
        JsonObject pay = new JsonObject();
        pay.addProperty("appid", "YOUR_WECHAT_APP_ID");
        pay.addProperty("partnerid", "");
        pay.add("prepayid", JsonNull.INSTANCE);
        pay.addProperty("package", "Sign=WXPay");
        pay.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
        pay.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.addProperty("sign", "");
        return pay;
    }
}
