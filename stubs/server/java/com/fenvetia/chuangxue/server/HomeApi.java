package com.fenvetia.chuangxue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The backend stand-in's paths for the home page, colleges, communities, nearby people and messages.
 * A user's position is the lat/lng of the user's record (as the login leaves it); a user is in at most one
 * college and one community. Messages with an empty user_id go to everyone.
 */
final class HomeApi {
    private static final int PAGE = 10;
    private static final int RECOMMEND_PAGE = 4;
    private static final double NEARBY_KM = 50;

    private HomeApi() {
    }

    static void register(final BackendServer s) {
        s.route("index/home.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject answer = figures(s, user);
            answer.add("banner", s.list("home_banners"));
            JsonArray marquee = new JsonArray();
            for (JsonObject message : messages(s, user, 0)) {
                if (marquee.size() < 5) {
                    JsonObject item = new JsonObject();
                    item.add("message_id", message.get("id"));
                    item.add("title", message.get("title"));
                    marquee.add(item);
                }
            }
            answer.add("message", marquee);
            answer.add("recommend", BackendServer.page(s.list("home_recommend"), 1, RECOMMEND_PAGE));
            answer.add("news", s.list("home_news"));
            return answer;
        });
        s.route("index/today-read.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            return user == null ? BackendServer.fail("用户不存在") : figures(s, user);
        });
        // the next page of recommendations, back to the first after the last
        s.route("index/change-recommend.html", request -> {
            JsonArray all = s.list("home_recommend");
            int pages = request.getInt("pages", 1);
            if (pages < 1 || (pages - 1) * RECOMMEND_PAGE >= all.size()) {
                pages = 1;
            }
            JsonObject answer = BackendServer.ok("recommend", BackendServer.page(all, pages, RECOMMEND_PAGE));
            answer.addProperty("pages", pages);
            return answer;
        });
        registerGroup(s, "college", "学院", false);
        registerGroup(s, "community", "社团", true);
        // moves the user's college (type 1) or community (type 2) to the user's current position
        s.route("index/reposition.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject group = request.getInt("type", 0) == 1 ? s.find("colleges", "college_id", request.get("relation_id"))
                    : s.find("communities", "community_id", request.get("relation_id"));
            if (user == null || group == null) {
                return BackendServer.fail("数据错误");
            }
            if (!creatorId(group).equals(userId(user))) {
                return BackendServer.fail("只有创建者可以更新位置");
            }
            double lat = request.getDouble("lat", 0), lng = request.getDouble("lng", 0);
            for (JsonObject o : new JsonObject[]{group, user}) {
                o.addProperty("lat", lat);
                o.addProperty("lng", lng);
            }
            return BackendServer.ok("更新位置成功");
        });
        // people near the user who are not in the user's college (type 1) or community (type 2), nearest first
        s.route("index/people.html", request -> {
            JsonArray result = new JsonArray();
            JsonObject user = s.user(request.get("user_id"));
            if (user == null || !user.has("lat")) {
                return result;
            }
            JsonObject group = groupOf(s, request.getInt("type", 1) == 1 ? "colleges" : "communities", userId(user));
            List<JsonObject> people = new ArrayList<>();
            for (JsonElement element : s.list("users")) {
                JsonObject other = element.getAsJsonObject();
                double km = distance(user, other);
                if (other != user && km >= 0 && km <= NEARBY_KM && (group == null || !members(group).contains(other.get("user_id")))) {
                    people.add(other);
                }
            }
            people.sort(Comparator.comparingDouble(o -> distance(user, o)));
            for (JsonObject other : people) {
                JsonObject item = new JsonObject();
                item.addProperty("user_id", other.get("user_id").getAsInt());
                for (String field : new String[]{"recommend_id", "head", "level", "credits", "sex", "intelligence"}) {
                    item.add(field, other.get(field));
                }
                result.add(item);
            }
            return result;
        });
        // invites a user into the inviter's college (type 1) or community (type 2): a message with an accept button
        s.route("index/invitation.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject invited = s.user(request.get("to_user_id"));
            int type = request.getInt("type", 1);
            String name = type == 1 ? "学院" : "社团";
            if (user == null || invited == null) {
                return BackendServer.fail("用户不存在");
            }
            JsonObject group = groupOf(s, type == 1 ? "colleges" : "communities", userId(user));
            if (group == null) {
                return BackendServer.fail("您还没有加入" + name);
            }
            JsonObject message = new JsonObject();
            message.addProperty("id", s.nextId("messages"));
            message.add("user_id", invited.get("user_id"));
            message.addProperty("type", type == 1 ? 2 : 3);
            message.addProperty("title", user.get("name").getAsString() + "邀请您加入" + name + "「" + group.get("title").getAsString() + "」");
            message.add("image", group.get("head_image"));
            message.addProperty("content", "<p>" + user.get("name").getAsString() + "邀请您加入" + name + "「"
                    + group.get("title").getAsString() + "」，同意后即成为其成员。</p>");
            message.addProperty("time", BackendServer.now());
            message.addProperty("is_button", 1);
            message.addProperty("relation_type", type);
            message.add("relation_id", group.get(type == 1 ? "college_id" : "community_id"));
            message.add("read_by", new JsonArray());
            s.list("messages").add(message);
            return BackendServer.ok("邀请成功");
        });
        s.route("message/type.html", request -> {
            JsonArray result = new JsonArray();
            JsonObject user = s.user(request.get("user_id"));
            for (JsonElement element : s.list("message_types")) {
                JsonObject type = element.getAsJsonObject().deepCopy();
                int unread = 0;
                for (JsonObject message : user == null ? new ArrayList<JsonObject>() : messages(s, user, type.get("type").getAsInt())) {
                    unread += isRead(message, user) ? 0 : 1;
                }
                type.addProperty("unread_count", unread);
                result.add(type);
            }
            return result;
        });
        s.route("message/list.html", request -> {
            JsonArray all = new JsonArray();
            JsonObject user = s.user(request.get("user_id"));
            if (user != null) {
                for (JsonObject message : messages(s, user, request.getInt("type", 1))) {
                    JsonObject item = new JsonObject();
                    for (String field : new String[]{"id", "title", "image", "time"}) {
                        item.add(field, message.get(field));
                    }
                    item.addProperty("is_read", isRead(message, user) ? 1 : 0);
                    all.add(item);
                }
            }
            return BackendServer.page(all, request, PAGE);
        });
        // one of the user's messages, now read
        s.route("message/detail.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject message = s.find("messages", "id", request.get("message_id"));
            if (user == null || message == null || !forUser(message, user)) {
                return BackendServer.fail("消息不存在");
            }
            if (!isRead(message, user)) {
                message.getAsJsonArray("read_by").add(user.get("user_id"));
            }
            JsonObject answer = BackendServer.ok();
            for (String field : new String[]{"title", "time", "content", "type"}) {
                answer.add(field, message.get(field));
            }
            answer.addProperty("is_button", message.get("is_button").getAsInt() == 1 && !message.has("agreed") ? 1 : 0);
            return answer;
        });
        // accepts an invitation: the user joins the college or community that invited them
        s.route("message/agree.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject message = s.find("messages", "id", request.get("message_id"));
            if (user == null || message == null || !forUser(message, user) || message.get("is_button").getAsInt() != 1) {
                return BackendServer.fail("消息不存在");
            }
            if (message.has("agreed")) {
                return BackendServer.fail("已同意过该邀请");
            }
            boolean college = message.get("relation_type").getAsInt() == 1;
            JsonObject group = college ? s.find("colleges", "college_id", message.get("relation_id").getAsString())
                    : s.find("communities", "community_id", message.get("relation_id").getAsString());
            JsonObject answer = join(s, college ? "colleges" : "communities", college ? "学院" : "社团", user, group);
            if (answer.get("error").getAsInt() == 0) {
                message.addProperty("agreed", 1);
            }
            return answer;
        });
    }

    /** list, detail, add, out, member, create and update of colleges or communities. */
    private static void registerGroup(final BackendServer s, final String kind, final String name, final boolean community) {
        final String key = community ? "communities" : "colleges";
        final String idField = kind + "_id";
        s.route(kind + "/list.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return community ? BackendServer.fail("用户不存在") : new JsonArray();
            }
            String title = request.get("title", "");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : s.list(key)) {
                if (element.getAsJsonObject().get("title").getAsString().contains(title)) {
                    found.add(element.getAsJsonObject());
                }
            }
            String[] sorting = request.get("sorting", "distance asc").trim().split("\\s+");
            Comparator<JsonObject> order = null;
            if (sorting[0].equals("distance")) {
                // unknown distances last either way
                order = Comparator.comparingDouble(o -> distance(user, o) < 0 ? Double.MAX_VALUE : distance(user, o));
                if (sorting.length > 1 && sorting[1].equals("desc")) {
                    order = Comparator.comparingDouble(o -> -distance(user, o));
                }
            } else if (sorting[0].equals("int") || sorting[0].equals("number")) {
                order = Comparator.comparingInt(o -> sorting[0].equals("int") ? totalInt(s, o) : members(o).size());
                if (sorting.length > 1 && sorting[1].equals("desc")) {
                    order = order.reversed();
                }
            }
            if (order != null) {
                found.sort(order);
            }
            JsonArray items = new JsonArray();
            for (JsonObject group : found) {
                JsonObject item = new JsonObject();
                item.add(idField, group.get(idField));
                item.add("title", group.get("title"));
                item.add("head_image", group.get("head_image"));
                item.addProperty("number", members(group).size());
                item.addProperty("int", totalInt(s, group));
                double km = distance(user, group);
                item.add("distance", km < 0 ? new JsonPrimitive("未知") : new JsonPrimitive(Math.round(km * 100) / 100.0));
                item.addProperty("status", status(group, user));
                items.add(item);
            }
            JsonArray page = BackendServer.page(items, request, PAGE);
            if (!community) {
                return page;
            }
            JsonObject answer = BackendServer.ok("model", page);
            JsonObject mine = groupOf(s, key, userId(user));
            answer.addProperty("is_community", mine == null ? 0 : 1);
            if (mine != null) {
                answer.add("community_id", mine.get(idField));
                answer.add("title", mine.get("title"));
                answer.add("head_image", mine.get("head_image"));
                answer.add("time", mine.get("created_at"));
            }
            return answer;
        });
        s.route(kind + "/detail.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject group = s.find(key, idField, request.get(idField));
            if (user == null || group == null) {
                return BackendServer.fail(name + "不存在");
            }
            JsonObject answer = BackendServer.ok();
            for (String field : new String[]{idField, "title", "head_image", "address", "content", "created_at"}) {
                answer.add(field, group.get(field));
            }
            answer.addProperty("number", members(group).size());
            answer.addProperty("total_int", totalInt(s, group));
            JsonObject creator = s.user(creatorId(group));
            answer.add("creator", creator == null ? JsonNull.INSTANCE : creator.get("name"));
            answer.addProperty("status", status(group, user));
            return answer;
        });
        s.route(kind + "/add.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            return join(s, key, name, user, s.find(key, idField, request.get(idField)));
        });
        // leaves the user's own college or community; a community's creator leaving dissolves it
        s.route(kind + "/out.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject group = user == null ? null : groupOf(s, key, userId(user));
            if (group == null) {
                return BackendServer.fail("您还没有加入" + name);
            }
            if (creatorId(group).equals(userId(user))) {
                if (community) {
                    s.list(key).remove(group);
                    return BackendServer.ok("社团已解散");
                }
                group.addProperty("creator_id", "");
            }
            members(group).remove(user.get("user_id"));
            return BackendServer.ok("退出成功");
        });
        // the members, by name and by page when given
        s.route(kind + "/member.html", request -> {
            JsonArray result = new JsonArray();
            JsonObject group = s.find(key, idField, request.get(idField));
            if (group == null) {
                return result;
            }
            String filter = request.get("name", "");
            for (JsonElement id : members(group)) {
                JsonObject member = s.user(id.getAsString());
                if (member != null && member.get("name").getAsString().contains(filter)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("user_id", member.get("user_id").getAsInt());
                    item.add("name", member.get("name"));
                    item.add("head", member.get("head"));
                    item.add("sex", member.get("sex"));
                    item.add("level", member.get("level"));
                    item.add("int", member.get("intelligence"));
                    item.addProperty("is_leader", creatorId(group).equals(id.getAsString()) ? 1 : 0);
                    result.add(item);
                }
            }
            return request.get("pages") == null ? result : BackendServer.page(result, request, 20);
        });
        // a new college or community at the creator's position, the creator its first member
        s.route(kind + "/create.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            if (groupOf(s, key, userId(user)) != null) {
                return BackendServer.fail("您已加入" + name + "，请先退出再创建");
            }
            String error = missing(request);
            if (error != null) {
                return BackendServer.fail(error);
            }
            JsonObject group = new JsonObject();
            group.addProperty(idField, s.nextId(key, idField));
            copyFields(request, group);
            group.add("creator_id", user.get("user_id"));
            group.addProperty("created_at", BackendServer.now());
            if (user.has("lat")) {
                group.add("lat", user.get("lat"));
                group.add("lng", user.get("lng"));
            }
            JsonArray members = new JsonArray();
            members.add(user.get("user_id"));
            group.add("members", members);
            s.list(key).add(group);
            return BackendServer.ok("创建成功");
        });
        s.route(kind + "/update.html", request -> {
            JsonObject user = s.user(request.get("user_id"));
            JsonObject group = s.find(key, idField, request.get(idField));
            if (user == null || group == null) {
                return BackendServer.fail(name + "不存在");
            }
            if (!creatorId(group).equals(userId(user))) {
                return BackendServer.fail("只有创建者可以修改" + name);
            }
            String error = missing(request);
            if (error != null) {
                return BackendServer.fail(error);
            }
            copyFields(request, group);
            return BackendServer.ok("修改成功");
        });
    }

    private static JsonObject join(BackendServer s, String key, String name, JsonObject user, JsonObject group) {
        if (group == null) {
            return BackendServer.fail(name + "不存在");
        }
        if (groupOf(s, key, userId(user)) != null) {
            return BackendServer.fail("您已加入" + name + "，请先退出");
        }
        members(group).add(user.get("user_id"));
        return BackendServer.ok("加入成功");
    }

    private static String missing(BackendServer.Request request) {
        for (String field : new String[]{"title", "address", "head_image", "content"}) {
            if (request.get(field, "").isEmpty()) {
                return "信息不完整";
            }
        }
        return null;
    }

    private static void copyFields(BackendServer.Request request, JsonObject group) {
        for (String field : new String[]{"title", "address", "head_image", "content"}) {
            group.addProperty(field, request.get(field));
        }
    }

    /** The college or community that has the user as a member, or null. */
    static JsonObject groupOf(BackendServer s, String key, String userId) {
        for (JsonElement element : s.list(key)) {
            if (members(element.getAsJsonObject()).contains(new JsonPrimitive(userId))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonArray members(JsonObject group) {
        return group.getAsJsonArray("members");
    }

    private static String creatorId(JsonObject group) {
        return group.get("creator_id").getAsString();
    }

    private static String userId(JsonObject user) {
        return user.get("user_id").getAsString();
    }

    /** 1 the user created it (and is in it), 2 the user is a member, 3 neither. */
    private static int status(JsonObject group, JsonObject user) {
        if (!members(group).contains(user.get("user_id"))) {
            return 3;
        }
        return creatorId(group).equals(userId(user)) ? 1 : 2;
    }

    private static int totalInt(BackendServer s, JsonObject group) {
        int total = 0;
        for (JsonElement id : members(group)) {
            JsonObject member = s.user(id.getAsString());
            total += member == null ? 0 : member.get("intelligence").getAsInt();
        }
        return total;
    }

    /** Kilometres between the two positions (great circle), or -1 when one has none. */
    private static double distance(JsonObject a, JsonObject b) {
        if (!a.has("lat") || !b.has("lat")) {
            return -1;
        }
        double lat1 = Math.toRadians(a.get("lat").getAsDouble()), lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The user's figures of the home page: level, experience, intelligence, credits, today's reading. */
    private static JsonObject figures(BackendServer s, JsonObject user) {
        JsonObject answer = BackendServer.ok();
        answer.add("experience", user.get("experience"));
        answer.add("level", user.get("level"));
        answer.add("credits", user.get("credits"));
        answer.add("int", user.get("intelligence"));
        answer.add("bonus", user.get("int_bonus"));
        answer.addProperty("today_read", user.has("today_read") ? user.get("today_read").getAsInt() : 0);
        double today = 0;
        for (JsonElement record : s.filter("credit_records", "user_id", userId(user))) {
            JsonObject r = record.getAsJsonObject();
            if (r.get("create_time").getAsString().startsWith(LocalDate.now().toString()) && r.get("number").getAsDouble() > 0) {
                today += r.get("number").getAsDouble();
            }
        }
        answer.addProperty("today_credits", today);
        answer.addProperty("course_count", 0);
        int unread = 0;
        for (JsonObject message : messages(s, user, 0)) {
            unread += isRead(message, user) ? 0 : 1;
        }
        answer.addProperty("message_count", unread);
        return answer;
    }

    /** The user's messages of the type (0: all), newest first. */
    private static List<JsonObject> messages(BackendServer s, JsonObject user, int type) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : s.list("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (forUser(message, user) && (type == 0 || message.get("type").getAsInt() == type)) {
                result.add(0, message);
            }
        }
        return result;
    }

    private static boolean forUser(JsonObject message, JsonObject user) {
        String to = message.get("user_id").getAsString();
        return to.isEmpty() || to.equals(userId(user));
    }

    private static boolean isRead(JsonObject message, JsonObject user) {
        return message.getAsJsonArray("read_by").contains(user.get("user_id"));
    }
}
