/*
 * Stand-in for the app's backend server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver: it answers the form-encoded POSTs of RetrofitService under /index.php/
 * with JSON in the shape the app reads ("error" 0 ok / 1 refused, "message", and each caller's
 * fields), keeps its state in memory, seeded at start from backend-data.json, and serves images
 * under /images/. SMS codes are written to its log, as no SMS gateway can be had.
 */
package com.fenvetia.chuangxue.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BackendServer {

    /** One path of the API: answers a request from the server's state (an object, or a bare array). */
    public interface Route {
        JsonElement handle(Request request);
    }

    /** The fields of a form-encoded or multipart request, and its uploaded files. */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final List<byte[]> files = new ArrayList<>();
        public final List<String> fileNames = new ArrayList<>();

        Request(String path) {
            this.path = path;
        }

        public String get(String name) {
            return params.get(name);
        }

        public String get(String name, String defValue) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? defValue : value;
        }

        public int getInt(String name, int defValue) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (RuntimeException e) {
                return defValue;
            }
        }

        public double getDouble(String name, double defValue) {
            try {
                return Double.parseDouble(params.get(name).trim());
            } catch (RuntimeException e) {
                return defValue;
            }
        }
    }

    private static final class Entry {
        final String checkedField;
        final Route route;

        Entry(String checkedField, Route route) {
            this.checkedField = checkedField;
            this.route = route;
        }
    }

    private final HttpServer http;
    private final Map<String, Entry> routes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    /** The seeded content and everything the app stores, changed in place. */
    public final JsonObject data;

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in at " + server.baseUrl());
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String seed = new String(readAll(BackendServer.class.getResourceAsStream("/backend-data.json")),
                StandardCharsets.UTF_8);
        data = new JsonParser().parse(seed.replace("${host}", host())).getAsJsonObject();
        Api.register(this);
        http.createContext("/index.php/", this::answer);
        http.createContext("/images/", this::image);
        http.start();
    }

    public String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String baseUrl() {
        return host() + "/index.php/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A path whose "password" must be the Base64 of user_id when the request carries one. */
    public void route(String path, Route route) {
        route(path, "user_id", route);
    }

    /** A path whose "password" must be the Base64 of the given field when the request carries it. */
    public void route(String path, String checkedField, Route route) {
        routes.put(path, new Entry(checkedField, route));
    }

    // ---- answers ----

    public static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", 0);
        answer.addProperty("message", "成功");
        return answer;
    }

    public static JsonObject ok(String message) {
        JsonObject answer = ok();
        answer.addProperty("message", message);
        return answer;
    }

    public static JsonObject ok(String field, JsonElement value) {
        JsonObject answer = ok();
        answer.add(field, value);
        return answer;
    }

    public static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", 1);
        answer.addProperty("message", message);
        return answer;
    }

    /** The page of the list that the request's "pages" (from 1) names, size items a page. */
    public static JsonArray page(JsonArray list, Request request, int size) {
        return page(list, request.getInt("pages", 1), size);
    }

    /** The given page (from 1) of the list, size items a page. */
    public static JsonArray page(JsonArray list, int page, int size) {
        page = Math.max(1, page);
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * size; i < list.size() && i < page * size; i++) {
            result.add(list.get(i));
        }
        return result;
    }

    // ---- state ----

    /** The array under the given key of data, made empty when missing. */
    public JsonArray list(String key) {
        if (!data.has(key)) {
            data.add(key, new JsonArray());
        }
        return data.getAsJsonArray(key);
    }

    /** The first object of the list whose field has the given value, or null. */
    public synchronized JsonObject find(String key, String field, String value) {
        for (JsonElement element : list(key)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(field) && !object.get(field).isJsonNull() && object.get(field).getAsString().equals(value)) {
                return object;
            }
        }
        return null;
    }

    /** All objects of the list whose field has the given value. */
    public synchronized JsonArray filter(String key, String field, String value) {
        JsonArray result = new JsonArray();
        for (JsonElement element : list(key)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(field) && !object.get(field).isJsonNull() && object.get(field).getAsString().equals(value)) {
                result.add(object);
            }
        }
        return result;
    }

    /** A new id for the list: one more than the highest "id" in it. */
    public int nextId(String key) {
        return nextId(key, "id");
    }

    /** A new id for the list: one more than the highest value of the id field in it. */
    public int nextId(String key, String idField) {
        int max = 0;
        for (JsonElement element : list(key)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(idField)) {
                max = Math.max(max, object.get(idField).getAsInt());
            }
        }
        return max + 1;
    }

    public JsonObject user(String userId) {
        return find("users", "user_id", userId);
    }

    /** The time now, as the answers give it: 2024-03-01 10:00:00. */
    public static String now() {
        return LocalDateTime.now().withNano(0).toString().replace('T', ' ');
    }

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    /** Makes an SMS code for the phone and the purpose, and writes it to the log. */
    public String sendSms(String phone, String type) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone + "/" + type, code);
        System.out.println("[backend stand-in] SMS to " + phone + " (type " + type + "): " + code);
        return code;
    }

    /** Whether the code is the last one sent to the phone for that purpose; a used code is gone. */
    public boolean useSms(String phone, String type, String code) {
        if (code != null && code.equals(smsCodes.get(phone + "/" + type))) {
            smsCodes.remove(phone + "/" + type);
            return true;
        }
        return false;
    }

    /** Stores an uploaded image and gives the URL it is served at. */
    public String storeImage(String fileName, byte[] bytes) {
        String name = "upload" + (uploads.size() + 1) + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "");
        uploads.put(name, bytes);
        return host() + "/images/" + name;
    }

    // ---- HTTP ----

    private synchronized JsonElement dispatch(Request request) {
        Entry entry = routes.get(request.path);
        if (entry == null) {
            return fail("接口不存在");
        }
        String checked = request.get(entry.checkedField);
        if (checked != null && !encode(checked).equals(request.get("password"))) {
            return fail("非法请求");
        }
        return entry.route.handle(request);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath().substring("/index.php/".length()));
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            readMultipart(request, body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            readForm(request, new String(body, StandardCharsets.UTF_8));
        }
        JsonElement answer;
        try {
            answer = dispatch(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = fail("服务器错误");
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(name);
        }
        if (bytes == null && !name.contains("..")) {
            InputStream stream = BackendServer.class.getResourceAsStream("/images/" + name);
            bytes = stream == null ? null : readAll(stream);
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", bytes);
        }
    }

    private static void readForm(Request request, String body) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void readMultipart(Request request, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                request.files.add(content.getBytes(StandardCharsets.ISO_8859_1));
                request.fileNames.add(fileName);
            } else if (name != null) {
                request.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
