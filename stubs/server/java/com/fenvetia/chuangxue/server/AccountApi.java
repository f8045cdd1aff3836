/*
 * Registers the account handlers on the given BackendServer through route, each a lambda that
 * reads request fields and answers through BackendServer.ok or fail. Account records are
 * JsonObjects in the server's "users" list, found by phone through find, and the handlers change
 * them in place, so later requests see a new password, binding or location. A login binds the
 * account by storing its user_code, and an empty or absent user_code counts as free. The three
 * SMS-checked paths pass their own type to useSms: "1" to register, "3" to reset, "2" to unbind.
 */
package com.fenvetia.chuangxue.server;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/** The backend stand-in's account paths: register, login, passwords, device binding, session and update checks. */
public final class AccountApi {

    private AccountApi() {
    }

    static void register(final BackendServer s) {
        // register, reset and unbind send password = Base64 of the SMS code they carry in "sms"
        s.route("user/register.html", "sms", request -> {
            String phone = request.get("mobile_phone", "");
            String password = request.get("password_hash", "");
            if (phone.length() != 11 || password.isEmpty()) {
                return BackendServer.fail("请填写正确的手机号和密码");
            }
            if (!password.equals(request.get("re_password"))) {
                return BackendServer.fail("两次密码不一致");
            }
            if (account(s, phone) != null) {
                return BackendServer.fail("该手机号已注册");
            }
            if (!s.useSms(phone, "1", request.get("sms"))) {
                return BackendServer.fail("验证码错误");
            }
            JsonObject user = newUser(s, phone, password);
            user.addProperty("tutor_id", request.get("recommend_id", ""));
            user.addProperty("lat", request.getDouble("lat", 0));
            user.addProperty("lng", request.getDouble("lng", 0));
            return BackendServer.ok("注册成功");
        });
        // checks the password and binds the account to the device's user_code
        s.route("user/login.html", "mobile_phone", request -> {
            JsonObject user = account(s, request.get("mobile_phone", ""));
            if (user == null) {
                return BackendServer.fail("该手机号未注册");
            }
            if (!user.get("password_hash").getAsString().equals(request.get("password_hash"))) {
                return BackendServer.fail("密码错误");
            }
            String code = request.get("user_code", "");
            if (!boundTo(user, code)) {
                return BackendServer.fail("该账号已绑定其他设备，请先解绑设备");
            }
            user.addProperty("user_code", code);
            user.addProperty("lat", request.getDouble("lat", 0));
            user.addProperty("lng", request.getDouble("lng", 0));
            JsonObject stored = user.deepCopy();
            stored.remove("password_hash");
            return BackendServer.ok("user", stored);
        });
        s.route("user/forget-password.html", "sms", request -> {
            JsonObject user = account(s, request.get("phone", ""));
            if (user == null) {
                return BackendServer.fail("该手机号未注册");
            }
            String password = request.get("new_password", "");
            if (password.isEmpty() || !password.equals(request.get("re_password"))) {
                return BackendServer.fail("两次密码不一致");
            }
            if (!s.useSms(user.get("mobile_phone").getAsString(), "3", request.get("sms"))) {
                return BackendServer.fail("验证码错误");
            }
            user.addProperty("password_hash", password);
            return BackendServer.ok("密码修改成功");
        });
        // frees the device binding, so the next login binds the account to its device
        s.route("user/remove-binding.html", "sms", request -> {
            JsonObject user = account(s, request.get("phone", ""));
            if (user == null) {
                return BackendServer.fail("该手机号未注册");
            }
            if (!user.get("password_hash").getAsString().equals(request.get("password_hash"))) {
                return BackendServer.fail("密码错误");
            }
            if (!s.useSms(user.get("mobile_phone").getAsString(), "2", request.get("sms"))) {
                return BackendServer.fail("验证码错误");
            }
            user.remove("user_code");
            return BackendServer.ok("解绑成功");
        });
        // a session stays valid while its account exists and is bound to no other device
        s.route("user/user-check.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("账号不存在，请重新登录");
            }
            if (!boundTo(user, request.get("user_code", ""))) {
                return BackendServer.fail("账号已在其他设备登录，请重新登录");
            }
            return BackendServer.ok();
        });
        // need_update 1 with url and content when the sent version is older than the current one
        s.route("index/app-update.html", request -> {
            JsonObject current = s.data.getAsJsonObject("app_update");
            JsonObject answer = BackendServer.ok();
            if (older(request.get("version", ""), current.get("version").getAsString())) {
                answer.addProperty("need_update", 1);
                answer.add("url", current.get("url"));
                answer.add("content", current.get("content"));
            } else {
                answer.addProperty("need_update", 0);
            }
            return answer;
        });
    }

    private static JsonObject account(BackendServer s, String phone) {
        return s.find("users", "mobile_phone", phone);
    }

    /** Whether the account is free or bound to the given device code. */
    private static boolean boundTo(JsonObject user, String code) {
        String bound = user.has("user_code") ? user.get("user_code").getAsString() : "";
        return bound.isEmpty() || bound.equals(code);
    }

    /** Whether the dotted version is below the other, part by part. */
    private static boolean older(String version, String current) {
        String[] a = version.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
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
