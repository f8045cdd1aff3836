package com.fenvetia.chuangxue.server;

import com.google.gson.JsonObject;

/** The backend stand-in's account paths: register, login, passwords, device binding. */
public final class AccountApi {

    private AccountApi() {
    }

    static void register(final BackendServer s) {
    }

    /** Adds a user with the phone and login password, and gives its record. */
    public static JsonObject newUser(BackendServer s, String phone, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("id", s.nextId("users"));
        user.addProperty("user_id", String.valueOf(user.get("id").getAsInt() + 10000));
        user.addProperty("mobile_phone", phone);
        user.addProperty("password_hash", password);
        user.addProperty("nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        s.list("users").add(user);
        return user;
    }
}
