package com.fenvetia.chuangxue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


/** The backend stand-in's paths for feedback, the user's class and the promotions. */
final class PromotionApi {

    private static final int PAGE_SIZE = 10;

    private PromotionApi() {
    }

    static void register(final BackendServer s) {
        // a question with its text and the URLs of its images, comma separated
        s.route("user/question.html", request -> {
            if (s.user(request.get("user_id")) == null) {
                return BackendServer.fail("用户不存在");
            }
            if (request.get("content", "").trim().isEmpty()) {
                return BackendServer.fail("填写内容不完整");
            }
            JsonObject question = new JsonObject();
            question.addProperty("question_id", s.nextId("questions", "question_id"));
            question.addProperty("user_id", request.get("user_id"));
            for (String field : new String[]{"name", "mobile", "content", "image"}) {
                question.addProperty(field, request.get(field, ""));
            }
            question.addProperty("type", request.getInt("type", 1));
            question.addProperty("time", BackendServer.now());
            question.addProperty("is_back", 0);
            question.addProperty("content_back", "");
            s.list("questions").add(question);
            return BackendServer.ok("反馈成功");
        });
        // the user's questions, newest first: a bare array
        s.route("user/question-list.html", request -> {
            JsonArray mine = s.filter("questions", "user_id", request.get("user_id", ""));
            JsonArray newestFirst = new JsonArray();
            for (int i = mine.size() - 1; i >= 0; i--) {
                newestFirst.add(mine.get(i));
            }
            return BackendServer.page(newestFirst, request, PAGE_SIZE);
        });
        s.route("user/question-detail.html", request -> {
            JsonObject question = ownQuestion(s, request);
            return question == null ? BackendServer.fail("问题不存在") : question;
        });
        s.route("user/question-delete.html", request -> {
            JsonObject question = ownQuestion(s, request);
            if (question == null) {
                return BackendServer.fail("问题不存在");
            }
            s.list("questions").remove(question);
            return BackendServer.ok("删除成功");
        });
        // the user's college and its members; type 1 all members but the user, 2 those with a real name,
        // 3 those without
        s.route("user/class.html", request -> {
            JsonObject me = s.user(request.get("user_id"));
            if (me == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject college = HomeApi.groupOf(s, "colleges", me.get("user_id").getAsString());
            JsonObject creator = college == null ? null : s.user(college.get("creator_id").getAsString());
            JsonArray members = college == null ? new JsonArray() : members(s, college);
            JsonObject answer = BackendServer.ok();
            answer.addProperty("degree", college == null ? "未加入学院" : college.get("title").getAsString());
            answer.addProperty("parent_name", creator == null ? "" : creator.get("name").getAsString());
            answer.addProperty("parent_head", creator == null ? "" : creator.get("head").getAsString());
            answer.addProperty("parent_mobile", creator == null ? "" : creator.get("mobile_phone").getAsString());
            answer.addProperty("number", members.size());
            int total = 0;
            int cadres = 0;
            int[] counts = new int[2];
            JsonArray shown = new JsonArray();
            int type = request.getInt("type", 1);
            for (JsonElement element : members) {
                JsonObject member = element.getAsJsonObject();
                int intelligence = member.get("intelligence").getAsInt();
                total += intelligence;
                cadres += member == creator ? intelligence : 0;
                int isReal = member.get("is_real").getAsInt() == 1 ? 1 : 0;
                if (member != me) {
                    counts[isReal]++;
                    if (type == 1 || (type == 2) == (isReal == 1)) {
                        shown.add(child(s, member));
                    }
                }
            }
            answer.addProperty("total_int", total);
            answer.addProperty("cadres_int", cadres);
            answer.addProperty("other_int", total - cadres);
            answer.addProperty("total_count", counts[0] + counts[1]);
            answer.addProperty("real_count", counts[1]);
            answer.addProperty("no_real_count", counts[0]);
            answer.add("children", BackendServer.page(shown, request, PAGE_SIZE));
            return answer;
        });
        // the activities: a bare array
        s.route("activity/list.html", request -> BackendServer.page(s.list("activities"), request, PAGE_SIZE));
        s.route("activity/detail.html", request -> {
            JsonObject activity = s.find("activities", "activity_id", request.get("activity_id", ""));
            return activity == null ? BackendServer.fail("活动不存在") : activity;
        });
    }

    private static JsonObject ownQuestion(BackendServer s, BackendServer.Request request) {
        JsonObject question = s.find("questions", "question_id", request.get("question_id", ""));
        return question != null && question.get("user_id").getAsString().equals(request.get("user_id")) ? question : null;
    }

    /** The users of the college. */
    private static JsonArray members(BackendServer s, JsonObject college) {
        JsonArray members = new JsonArray();
        for (JsonElement id : HomeApi.members(college)) {
            JsonObject user = s.user(id.getAsString());
            if (user != null) {
                members.add(user);
            }
        }
        return members;
    }

    /** A member as the class list shows it, with the team of the college the member created. */
    private static JsonObject child(BackendServer s, JsonObject member) {
        JsonObject child = new JsonObject();
        child.add("head_image", member.get("head"));
        child.add("recommend_id", member.get("recommend_id"));
        child.add("sex", member.get("sex"));
        child.addProperty("is_real", member.get("is_real").getAsInt() == 1 ? 1 : 0);
        child.add("mobile", member.get("mobile_phone"));
        child.add("it_basic", member.get("intelligence"));
        JsonObject own = s.find("colleges", "creator_id", member.get("user_id").getAsString());
        JsonArray team = own == null ? new JsonArray() : members(s, own);
        int teamInt = 0;
        for (JsonElement user : team) {
            teamInt += user.getAsJsonObject().get("intelligence").getAsInt();
        }
        child.addProperty("number", team.size());
        child.addProperty("total_int", teamInt);
        return child;
    }
}
