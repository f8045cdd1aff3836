package com.fenvetia.chuangxue.server;

import com.google.gson.JsonObject;

/** The backend stand-in's user centre paths: profile, figures, partner, real-name check. */
final class UserCentreApi {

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
    }

    /** Adds credits to the user and keeps the record that user/credits.html lists. */
    static void addCredits(BackendServer s, JsonObject user, double amount, String title) {
        user.addProperty("credits", user.get("credits").getAsDouble() + amount);
        JsonObject record = new JsonObject();
        record.addProperty("id", s.nextId("credit_records"));
        record.addProperty("user_id", user.get("user_id").getAsString());
        record.addProperty("title", title);
        record.addProperty("number", amount);
        record.addProperty("create_time", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        s.list("credit_records").add(record);
    }
}
