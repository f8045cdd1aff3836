package com.fenvetia.chuangxue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;

/**
 * The backend stand-in's user centre paths: profile, figures, partner, real-name check. The real-name fee is
 * never paid here (billing answers unpaid: an order is made, nothing marks it paid) and the identity check never
 * verifies (the RPSDK stand-in): only a test may set a user's "real_paid" or "is_real".
 */
final class UserCentreApi {
    /** Records per page of the figure and dividend lists. */
    private static final int PAGE_SIZE = 10;
    private static final String REAL_FEE = "1.00";

    private UserCentreApi() {
    }

    static void register(final BackendServer s) {
        // the profile, or with is_change 1 its change
        s.route("user/info.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            if (request.getInt("is_change", 0) == 1) {
                user.addProperty("name", request.get("name", user.get("name").getAsString()));
                user.addProperty("sex", request.getInt("sex", user.get("sex").getAsInt()));
                user.addProperty("weixin", request.get("weixin"));
                user.addProperty("head", request.get("head", user.get("head").getAsString()));
                return BackendServer.ok("修改成功");
            }
            JsonObject profile = user.deepCopy();
            profile.remove("password_hash");
            profile.remove("pay_password");
            profile.addProperty("mobile", user.get("mobile_phone").getAsString());
            profile.addProperty("error", 0);
            return profile;
        });
        // a completed share earns credits
        s.route("user/share.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            addCredits(s, user, 5, "分享");
            return BackendServer.ok("分享成功");
        });
        // type 1 the exchange password ("pay_password", the login password until one is set), type 2 the login one
        s.route("user/change-password.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            String oldPassword = request.get("old_password", "");
            String newPassword = request.get("new_password", "");
            if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                return BackendServer.fail("信息不完整");
            }
            if (!newPassword.equals(request.get("re_password"))) {
                return BackendServer.fail("两次输入的新密码不一致");
            }
            String field = request.getInt("type", 0) == 1 ? "pay_password" : "password_hash";
            String current = user.has(field) ? user.get(field).getAsString() : user.get("password_hash").getAsString();
            if (!current.equals(oldPassword)) {
                return BackendServer.fail("原密码错误");
            }
            user.addProperty(field, newPassword);
            return BackendServer.ok("密码修改成功");
        });
        s.route("user/credits.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonArray log = new JsonArray();
            for (JsonElement element : s.filter("credit_records", "user_id", user.get("user_id").getAsString())) {
                JsonObject record = element.getAsJsonObject();
                double number = record.get("number").getAsDouble();
                JsonObject row = new JsonObject();
                row.addProperty("content", record.get("title").getAsString());
                row.addProperty("time", record.get("create_time").getAsString());
                row.addProperty("status", number >= 0 ? 1 : 2);
                row.addProperty("number", Math.abs(number));
                log.add(row);
            }
            JsonObject answer = figures(log, request);
            answer.add("credits", user.get("credits"));
            return answer;
        });
        s.route("user/experience.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject answer = figures(s.filter("experience_records", "user_id", user.get("user_id").getAsString()), request);
            answer.add("experience", user.get("experience"));
            return answer;
        });
        s.route("user/intellect.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject answer = figures(s.filter("intellect_records", "user_id", user.get("user_id").getAsString()), request);
            answer.add("intellect", user.get("intelligence"));
            answer.add("bonus", user.get("int_bonus"));
            return answer;
        });
        // the user's level and experience, what the next level needs, and the table of levels
        s.route("user/level.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            int level = user.get("level").getAsInt();
            int experience = user.get("experience").getAsInt();
            JsonObject next = s.find("levels", "level", String.valueOf(level + 1));
            JsonObject answer = BackendServer.ok();
            answer.addProperty("user_level", level);
            answer.addProperty("number", experience);
            answer.addProperty("need_number", next == null ? 0 : Math.max(0, next.get("need_number").getAsInt() - experience));
            answer.add("level", s.list("levels"));
            return answer;
        });
        // status 1 the fee is unpaid, 2 two checks failed (manual review), 3 paid, 4 the ID number is someone else's
        s.route("aliyun/is-paid3.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject owner = s.find("users", "id_card", request.get("id_card", ""));
            int status;
            if (owner != null && owner != user && owner.get("is_real").getAsInt() == 1) {
                status = 4;
            } else if (user.has("real_failures") && user.get("real_failures").getAsInt() >= 2) {
                status = 2;
            } else {
                status = user.has("real_paid") && user.get("real_paid").getAsBoolean() ? 3 : 1;
            }
            JsonObject answer = BackendServer.ok();
            answer.addProperty("status", status);
            return answer;
        });
        // the fee's WeChat order: what PayReq takes; WeChat never reports it paid here
        s.route("index/wx-pay.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject order = feeOrder(s, user, "wx");
            TreeMap<String, String> fields = new TreeMap<>();
            fields.put("appid", "wx_standin_app");
            fields.put("partnerid", "standin_merchant");
            fields.put("prepayid", "wx" + order.get("out_trade_no").getAsString());
            fields.put("package", "Sign=WXPay");
            fields.put("noncestr", Long.toHexString(System.nanoTime()));
            fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            JsonObject message = new JsonObject();
            for (String key : fields.keySet()) {
                message.addProperty(key, fields.get(key));
            }
            // The sign here is the lowercase hex MD5 of TreeMap's "{appid=..., noncestr=..., ...}"
            // text, with no API key in it. WeChat's APP payment instead expects the uppercase MD5
            // of the sorted key=value pairs joined by "&" with "&key=" and the merchant key
            // appended, so these fields do not carry a sign that WeChat computes.
            message.addProperty("sign", md5(fields.toString()));
            return BackendServer.ok("message", message);
        });
        // the fee's Alipay order string, what PayTask.payV2 takes; Alipay never reports it paid here
        s.route("index/pay.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject order = feeOrder(s, user, "alipay");
            String content = "app_id=standin_app&biz_content={\"out_trade_no\":\"" + order.get("out_trade_no").getAsString()
                    + "\",\"total_amount\":\"" + REAL_FEE + "\",\"subject\":\"实名认证费\",\"product_code\":\"QUICK_MSECURITY_PAY\"}"
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&version=1.0";
            // The sign appended here is the MD5 hex digest of the content. Alipay, for sign_type
            // RSA2, expects a Base64 RSA-SHA256 signature made with the merchant's private key.
            // The biz_content and other values are also left unencoded here, while Alipay's order
            // string URL-encodes them.
            return BackendServer.ok("message", new JsonPrimitive(content + "&sign=" + md5(content)));
        });
        // a verification token for the paid fee; the check itself runs in the identity service's SDK
        s.route("aliyun/token.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            if (!user.has("real_paid") || !user.get("real_paid").getAsBoolean()) {
                return BackendServer.fail("请先支付认证费用");
            }
            if (request.get("name", "").isEmpty() || request.get("id_card", "").length() != 18 || request.get("zfb", "").isEmpty()) {
                return BackendServer.fail("信息不完整");
            }
            JsonObject ticket = new JsonObject();
            ticket.addProperty("id", s.nextId("real_tickets"));
            ticket.addProperty("ticketId", "T" + user.get("user_id").getAsString() + "-" + ticket.get("id").getAsInt());
            ticket.addProperty("user_id", user.get("user_id").getAsString());
            ticket.addProperty("name", request.get("name"));
            ticket.addProperty("id_card", request.get("id_card"));
            ticket.addProperty("zfb", request.get("zfb"));
            s.list("real_tickets").add(ticket);
            JsonObject answer = BackendServer.ok("message", new JsonPrimitive(md5(ticket.toString())));
            answer.add("ticketId", ticket.get("ticketId"));
            return answer;
        });
        // the identity service's verdict on a ticket: it never verifies here, so each check counts as failed
        s.route("aliyun/result.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject ticket = s.find("real_tickets", "ticketId", request.get("ticketId", ""));
            if (user == null || ticket == null || !ticket.get("user_id").equals(user.get("user_id"))) {
                return BackendServer.fail("认证信息不存在");
            }
            user.addProperty("real_failures", (user.has("real_failures") ? user.get("real_failures").getAsInt() : 0) + 1);
            return BackendServer.fail("实名认证未通过，请核对信息后重试");
        });
        // a partner's area, end date and service contact, or null for a user who is none
        s.route("hx/index.html", request -> {
            JsonObject partner = s.find("partners", "user_id", request.get("user_id", ""));
            return partner == null ? JsonNull.INSTANCE : partner;
        });
        // a partner's ad: its image, detail images (comma-separated), contact; empty texts when there is none
        s.route("hx/image.html", request -> {
            JsonObject ad = s.find("partner_ads", "user_id", request.get("user_id", ""));
            JsonObject answer = BackendServer.ok();
            for (String field : new String[]{"image", "image_content", "user", "phone"}) {
                answer.addProperty(field, ad == null ? "" : ad.get(field).getAsString());
            }
            return answer;
        });
        s.route("hx/add-image.html", request -> {
            if (s.find("partners", "user_id", request.get("user_id", "")) == null) {
                return BackendServer.fail("您还不是合伙人");
            }
            if (request.get("image", "").isEmpty() || request.get("image_content", "").isEmpty()
                    || request.get("user", "").isEmpty() || request.get("phone", "").isEmpty()) {
                return BackendServer.fail("广告信息不完整");
            }
            JsonObject ad = s.find("partner_ads", "user_id", request.get("user_id"));
            if (ad == null) {
                ad = new JsonObject();
                ad.addProperty("user_id", request.get("user_id"));
                s.list("partner_ads").add(ad);
            }
            for (String field : new String[]{"image", "image_content", "user", "phone"}) {
                ad.addProperty(field, request.get(field));
            }
            return BackendServer.ok("上架成功");
        });
        s.route("hx/down-image.html", request -> {
            if (s.find("partners", "user_id", request.get("user_id", "")) == null) {
                return BackendServer.fail("您还不是合伙人");
            }
            s.list("partner_ads").remove(s.find("partner_ads", "user_id", request.get("user_id")));
            return BackendServer.ok("下架成功");
        });
        // a partner's dividends: the total and the records by page
        s.route("hx/goods-get.html", request -> {
            if (s.find("partners", "user_id", request.get("user_id", "")) == null) {
                return JsonNull.INSTANCE;
            }
            JsonArray records = s.filter("dividends", "user_id", request.get("user_id"));
            double total = 0;
            for (JsonElement record : records) {
                double number = record.getAsJsonObject().get("number").getAsDouble();
                total += record.getAsJsonObject().get("status").getAsInt() == 1 ? number : -number;
            }
            JsonObject answer = figures(records, request);
            answer.addProperty("number", String.format("%.3f", total));
            return answer;
        });
    }

    /** An answer with the page ("pages", from 1) of the records, newest first, as "log". */
    private static JsonObject figures(JsonArray records, BackendServer.Request request) {
        return BackendServer.ok("log", BackendServer.page(newestFirst(records), request, PAGE_SIZE));
    }

    private static JsonArray newestFirst(JsonArray records) {
        JsonArray result = new JsonArray();
        for (int i = records.size() - 1; i >= 0; i--) {
            result.add(records.get(i));
        }
        return result;
    }

    /** A new, unpaid order for the real-name fee. */
    private static JsonObject feeOrder(BackendServer s, JsonObject user, String channel) {
        JsonObject order = new JsonObject();
        order.addProperty("id", s.nextId("real_fee_orders"));
        order.addProperty("out_trade_no", "RN" + user.get("user_id").getAsString() + "-" + order.get("id").getAsInt());
        order.addProperty("user_id", user.get("user_id").getAsString());
        order.addProperty("channel", channel);
        order.addProperty("amount", REAL_FEE);
        order.addProperty("paid", false);
        s.list("real_fee_orders").add(order);
        return order;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds credits to the user and keeps the record that user/credits.html lists. */
    static void addCredits(BackendServer s, JsonObject user, double amount, String title) {
        user.addProperty("credits", user.get("credits").getAsDouble() + amount);
        JsonObject record = new JsonObject();
        record.addProperty("id", s.nextId("credit_records"));
        record.addProperty("user_id", user.get("user_id").getAsString());
        record.addProperty("title", title);
        record.addProperty("number", amount);
        record.addProperty("create_time", BackendServer.now());
        s.list("credit_records").add(record);
    }
}
