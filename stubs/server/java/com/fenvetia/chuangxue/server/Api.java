package com.fenvetia.chuangxue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The backend stand-in's shared paths; each part of the app adds its own in its *Api class. */
final class Api {

    private Api() {
    }

    static void register(final BackendServer s) {
        // config texts by title: START_IMAGE, WEB_ADV, WEB_WX, WEB_REGISTER, ANDROID_CONTENT
        s.route("index/message.html", request -> {
            JsonObject config = s.data.getAsJsonObject("config");
            String title = request.get("title", "");
            return config.has(title) ? BackendServer.ok("data", config.get(title)) : BackendServer.fail("没有该配置");
        });
        s.route("user/sms.html", "phone", request -> {
            String phone = request.get("phone", "");
            if (phone.length() != 11) {
                return BackendServer.fail("请填写正确的手机号");
            }
            s.sendSms(phone, request.get("type", ""));
            return BackendServer.ok("验证码已发送");
        });
        s.route("index/add-image.html", request -> {
            if (request.files.isEmpty()) {
                return BackendServer.fail("没有上传文件");
            }
            JsonArray urls = new JsonArray();
            for (int i = 0; i < request.files.size(); i++) {
                urls.add(s.storeImage(request.fileNames.get(i), request.files.get(i)));
            }
            return BackendServer.ok("message", urls);
        });
        // provinces (no parentid), or the cities / areas under parentid: a bare array
        s.route("user/province.html", request -> {
            JsonArray result = new JsonArray();
            for (JsonElement region : s.filter("regions", "parentid", request.get("parentid", "0"))) {
                result.add(region);
            }
            return result;
        });
        AccountApi.register(s);
        HomeApi.register(s);
        PromotionApi.register(s);
        BooksApi.register(s);
        ShopApi.register(s);
        UserCentreApi.register(s);
    }
}
