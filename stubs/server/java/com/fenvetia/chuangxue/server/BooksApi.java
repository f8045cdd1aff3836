package com.fenvetia.chuangxue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

/** The backend stand-in's paths for books, reading, news, help and courses. */
final class BooksApi {

    private BooksApi() {
    }

    static void register(final BackendServer s) {
        // the banner and each book group with its first books
        s.route("course/books.html", request -> {
            JsonArray groups = new JsonArray();
            for (JsonElement element : s.list("book_categories")) {
                JsonObject group = element.getAsJsonObject().deepCopy();
                JsonArray course = new JsonArray();
                for (JsonElement book : s.filter("books", "category_id", group.get("category_id").getAsString())) {
                    if (course.size() < 4) {
                        course.add(bookItem(s, book.getAsJsonObject()));
                    }
                }
                group.add("course", course);
                groups.add(group);
            }
            JsonObject answer = BackendServer.ok("books", groups);
            answer.add("banner", s.list("book_banners"));
            return answer;
        });
        // the books of a group (category_id) or of a search (keywords), by "pages": a bare array
        s.route("course/list.html", request -> {
            JsonArray found = new JsonArray();
            for (JsonElement element : s.list("books")) {
                JsonObject book = element.getAsJsonObject();
                String category = request.get("category_id");
                String keywords = request.get("keywords");
                if ((category == null || category.equals(book.get("category_id").getAsString()))
                        && (keywords == null || book.get("title").getAsString().contains(keywords))) {
                    found.add(bookItem(s, book));
                }
            }
            return BackendServer.page(found, request, 6);
        });
        s.route("course/detail.html", request -> {
            JsonObject book = s.find("books", "course_id", request.get("course_id", ""));
            if (book == null) {
                return BackendServer.fail("书籍不存在");
            }
            String userId = request.get("user_id", "");
            book.addProperty("read", book.get("read").getAsInt() + 1);
            JsonObject answer = BackendServer.ok();
            for (String field : new String[]{"course_id", "title", "author", "time", "content", "href"}) {
                answer.add(field, book.get(field));
            }
            JsonArray comments = new JsonArray();
            for (JsonElement element : s.filter("book_comments", "course_id", book.get("course_id").getAsString())) {
                JsonObject comment = element.getAsJsonObject().deepCopy();
                JsonObject writer = s.user(comment.get("user_id").getAsString());
                comment.add("name", writer.get("name"));
                comment.add("head", writer.get("head"));
                comments.add(comment);
            }
            answer.add("comments", comments);
            answer.addProperty("comments_count", comments.size());
            answer.addProperty("is_collect", collection(s, userId, book) == null ? 0 : 1);
            answer.addProperty("today_read", readToday(s, userId, "1", book.get("course_id").getAsString()) ? 1 : 0);
            return answer;
        });
        // a reading time of the book (type 1) or the news (type 2): the first one of a day earns a credit
        s.route("course/read.html", request -> {
            JsonObject user = s.user(request.get("user_id", ""));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            String type = request.get("type", "1");
            String relation = request.get("relation_id", "");
            boolean first = !readToday(s, user.get("user_id").getAsString(), type, relation);
            JsonObject record = new JsonObject();
            record.add("user_id", user.get("user_id"));
            record.addProperty("type", type);
            record.addProperty("relation_id", relation);
            record.addProperty("time", request.getInt("time", 0));
            record.addProperty("date", LocalDate.now().toString());
            s.list("read_records").add(record);
            if (first) {
                UserCentreApi.addCredits(s, user, 1, type.equals("2") ? "阅读资讯" : "阅读书籍");
            }
            return BackendServer.ok("已记录阅读");
        });
        // collects the book, or uncollects it when collected
        s.route("course/collect.html", request -> {
            JsonObject book = s.find("books", "course_id", request.get("course_id", ""));
            if (book == null || s.user(request.get("user_id", "")) == null) {
                return BackendServer.fail("书籍不存在");
            }
            JsonObject collected = collection(s, request.get("user_id"), book);
            if (collected != null) {
                s.list("book_collections").remove(collected);
                return BackendServer.ok("已取消收藏");
            }
            JsonObject record = new JsonObject();
            record.addProperty("user_id", request.get("user_id"));
            record.add("course_id", book.get("course_id"));
            s.list("book_collections").add(record);
            return BackendServer.ok("收藏成功");
        });
        s.route("course/my-collection.html", request -> {
            JsonArray books = new JsonArray();
            for (JsonElement element : s.filter("book_collections", "user_id", request.get("user_id", ""))) {
                books.add(bookItem(s, s.find("books", "course_id", element.getAsJsonObject().get("course_id").getAsString())));
            }
            return books;
        });
        s.route("course/add-comment.html", request -> {
            JsonObject book = s.find("books", "course_id", request.get("course_id", ""));
            if (book == null || s.user(request.get("user_id", "")) == null) {
                return BackendServer.fail("书籍不存在");
            }
            if (request.get("content", "").trim().isEmpty()) {
                return BackendServer.fail("请输入内容");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("id", s.nextId("book_comments"));
            comment.add("course_id", book.get("course_id"));
            comment.addProperty("user_id", request.get("user_id"));
            comment.addProperty("content", request.get("content"));
            comment.addProperty("time", BackendServer.now());
            s.list("book_comments").add(comment);
            return BackendServer.ok("评价成功");
        });
        // the user's figures, and the courses of the type: 1 all, 2 the user's current ones, 3 the ended ones
        s.route("course/index.html", request -> {
            JsonObject user = s.user(request.get("user_id", ""));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            int seconds = 0;
            for (JsonElement record : s.filter("read_records", "user_id", user.get("user_id").getAsString())) {
                seconds += record.getAsJsonObject().get("time").getAsInt();
            }
            JsonObject answer = BackendServer.ok();
            answer.add("credits", user.get("credits"));
            answer.add("int", user.get("intelligence"));
            answer.add("int_bonus", user.get("int_bonus"));
            answer.addProperty("read_time", seconds / 60);
            JsonArray course = new JsonArray();
            int type = request.getInt("type", 1);
            if (type == 1) {
                course = s.list("courses");
            } else {
                String today = LocalDate.now().toString();
                for (JsonElement element : s.filter("user_courses", "user_id", user.get("user_id").getAsString())) {
                    JsonObject mine = element.getAsJsonObject();
                    if ((mine.get("end_time").getAsString().compareTo(today) >= 0) == (type == 2)) {
                        JsonObject item = s.find("courses", "course_id", mine.get("course_id").getAsString()).deepCopy();
                        for (String field : new String[]{"start_time", "end_time", "now_get_credits"}) {
                            item.add(field, mine.get(field));
                        }
                        course.add(item);
                    }
                }
            }
            answer.add("course", course);
            return answer;
        });
        // the exchange password, set by user/change-password.html type 1 (the login password until then)
        s.route("user/check-password.html", request -> {
            JsonObject user = s.user(request.get("user_id", ""));
            if (user == null) {
                return BackendServer.fail("用户不存在");
            }
            if (!user.get(user.has("pay_password") ? "pay_password" : "password_hash").getAsString().equals(request.get("password_hash"))) {
                return BackendServer.fail("交换密码错误");
            }
            return BackendServer.ok("验证成功");
        });
        // exchanges credits for a course, which then runs for its days
        s.route("course/exchange.html", request -> {
            JsonObject user = s.user(request.get("user_id", ""));
            JsonObject course = s.find("courses", "course_id", request.get("course_id", ""));
            if (user == null || course == null) {
                return BackendServer.fail("课程不存在");
            }
            String today = LocalDate.now().toString();
            for (JsonElement element : s.filter("user_courses", "user_id", user.get("user_id").getAsString())) {
                JsonObject mine = element.getAsJsonObject();
                if (mine.get("course_id").equals(course.get("course_id")) && mine.get("end_time").getAsString().compareTo(today) >= 0) {
                    return BackendServer.fail("已兑换该课程");
                }
            }
            if (course.get("now_number").getAsInt() >= course.get("max_number").getAsInt()) {
                return BackendServer.fail("已达到最大兑换数");
            }
            double need = course.get("need_credits").getAsDouble();
            if (user.get("credits").getAsDouble() < need) {
                return BackendServer.fail("学分不足");
            }
            UserCentreApi.addCredits(s, user, -need, "兑换课程");
            course.addProperty("now_number", course.get("now_number").getAsInt() + 1);
            JsonObject mine = new JsonObject();
            mine.add("user_id", user.get("user_id"));
            mine.add("course_id", course.get("course_id"));
            mine.addProperty("start_time", today);
            mine.addProperty("end_time", LocalDate.now().plusDays(course.get("days").getAsLong() - 1).toString());
            mine.addProperty("now_get_credits", 0);
            s.list("user_courses").add(mine);
            return BackendServer.ok("兑换成功");
        });
        s.route("news/category.html", request -> s.list("news_categories"));
        // the news of a category (all without category_id), newest first, by "pages": a bare array
        s.route("news/list.html", request -> {
            JsonArray found = new JsonArray();
            for (JsonElement element : s.list("news")) {
                JsonObject news = element.getAsJsonObject();
                if (request.get("category_id") == null || request.get("category_id").equals(news.get("category_id").getAsString())) {
                    JsonObject item = news.deepCopy();
                    item.remove("content");
                    item.add("category_title", s.find("news_categories", "id", news.get("category_id").getAsString()).get("title"));
                    found.add(item);
                }
            }
            JsonArray newest = new JsonArray();
            for (int i = found.size() - 1; i >= 0; i--) {
                newest.add(found.get(i));
            }
            return BackendServer.page(newest, request, 5);
        });
        s.route("news/detail.html", request -> {
            JsonObject news = s.find("news", "news_id", request.get("news_id", ""));
            if (news == null) {
                return BackendServer.fail("资讯不存在");
            }
            news.addProperty("hit", news.get("hit").getAsInt() + 1);
            JsonObject answer = news.deepCopy();
            answer.addProperty("error", 0);
            answer.add("category_title", s.find("news_categories", "id", news.get("category_id").getAsString()).get("title"));
            answer.addProperty("today_read", readToday(s, request.get("user_id", ""), "2", news.get("news_id").getAsString()) ? 1 : 0);
            return answer;
        });
        s.route("help/category.html", request -> s.list("help_categories"));
        // the help items of a category: a bare array
        s.route("help/list.html", request -> {
            JsonArray items = new JsonArray();
            for (JsonElement element : s.filter("helps", "category_id", request.get("category_id", ""))) {
                items.add(helpItem(s, element.getAsJsonObject()));
            }
            return items;
        });
        s.route("help/detail.html", request -> {
            JsonObject help = s.find("helps", "id", request.get("help_id", ""));
            if (help == null) {
                return BackendServer.fail("帮助不存在");
            }
            JsonObject answer = helpItem(s, help);
            answer.add("video", help.get("video"));
            answer.add("content", help.get("content"));
            answer.addProperty("error", 0);
            return answer;
        });
    }

    /** A book as the lists show it, with its group's title. */
    private static JsonObject bookItem(BackendServer s, JsonObject book) {
        JsonObject item = new JsonObject();
        for (String field : new String[]{"course_id", "title", "image", "read", "href"}) {
            item.add(field, book.get(field));
        }
        item.add("category", s.find("book_categories", "category_id", book.get("category_id").getAsString()).get("title"));
        return item;
    }

    private static JsonObject helpItem(BackendServer s, JsonObject help) {
        JsonObject item = new JsonObject();
        for (String field : new String[]{"id", "title", "image", "time"}) {
            item.add(field, help.get(field));
        }
        item.add("category", s.find("help_categories", "id", help.get("category_id").getAsString()).get("title"));
        return item;
    }

    private static JsonObject collection(BackendServer s, String userId, JsonObject book) {
        for (JsonElement element : s.filter("book_collections", "user_id", userId)) {
            if (element.getAsJsonObject().get("course_id").equals(book.get("course_id"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean readToday(BackendServer s, String userId, String type, String relation) {
        for (JsonElement element : s.filter("read_records", "user_id", userId)) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("type").getAsString().equals(type) && record.get("relation_id").getAsString().equals(relation)
                    && record.get("date").getAsString().equals(LocalDate.now().toString())) {
                return true;
            }
        }
        return false;
    }
}
