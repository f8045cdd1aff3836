package com.fenvetia.chuangxue.server;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/** The backend stand-in's account paths: register, login, passwords, device binding. */
public final class AccountApi {

    private AccountApi() {
    }

    static void register(final BackendServer s) {
    }

    /** Adds a user with the phone and login password, and gives its record (its profile fields too). */
    public static JsonObject newUser(BackendServer s, String phone, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("id", s.nextId("users"));
        user.addProperty("user_id", String.valueOf(user.get("id").getAsInt() + 10000));
        user.addProperty("mobile_phone", phone);
        user.addProperty("password_hash", password);
        user.addProperty("name", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        user.addProperty("head", s.host() + "/images/head.png");
        user.addProperty("recommend_id", user.get("user_id").getAsString());
        user.addProperty("sex", 1);
        user.add("weixin", JsonNull.INSTANCE);
        user.addProperty("type", 1);
        user.addProperty("level", 1);
        user.addProperty("experience", 0);
        user.addProperty("intelligence", 0);
        user.addProperty("int_bonus", 0);
        user.addProperty("credits", 0.0);
        user.addProperty("fee", "-1.00");
        user.addProperty("is_real", 0);
        user.addProperty("real_name", "");
        user.addProperty("id_card", "");
        user.addProperty("zfb", "");
        s.list("users").add(user);
        return user;
    }
}
