/*
 * Stand-in for the app's HTTP API server and its config server (both can't be had here).
 * One JDK HTTP server on 127.0.0.1 computes every answer from the data set in stubs/server/data:
 * videos.json (categories with their filter values, videos with two sources of episodes),
 * recommend.json (recommend and private-custom sections as rules over the videos), ads.json,
 * config.json (white flag per channel), pages/ (text and web pages under the base URL) and
 * media/ (a cover image and a short MP4, served with HTTP Range).
 * Relative addresses in the data ("/media/...") are handed out under the server's own base URL.
 * It does not persist anything: feedback is kept in memory for the life of the server.
 *
 * Standalone: see README (port argument, default 18080, the app's default config server).
 * In-process: StubServer.start(port) (0 = a free port), baseUrl(), stop().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path dataDir;
    private final HttpServer server;
    private final JsonObject videosData;
    private final JsonObject recommendData;
    private final JsonObject adsData;
    private final JsonObject configData;
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());

    private StubServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        videosData = readJson("videos.json");
        recommendData = readJson("recommend.json");
        adsData = readJson("ads.json");
        configData = readJson("config.json");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the data in stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(Paths.get("stubs", "server", "data"), port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer s = start(port);
        System.out.println("Stub API and config server at " + s.baseUrl());
    }

    /** The server's address without a trailing slash, e.g. http://127.0.0.1:18080. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The feedback texts received so far, oldest first. */
    public List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject readJson(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/api.php/config/white_server": json(ex, whiteServer(q.get("channel"))); break;
                case "/api.php/gg/ad_config": json(ex, ok("data", adsData)); break;
                case "/api.php/gg/fkjson_add": json(ex, addFeedback(q.get("content"))); break;
                case "/api.php/home/nav": json(ex, ok("list", videosData.get("categories"))); break;
                case "/api.php/home/recommend": json(ex, sections("recommend")); break;
                case "/api.php/home/siren": json(ex, sections("siren")); break;
                case "/api.php/vod/list":
                    json(ex, page(q, v -> true, q.get("orderBy"))); break;
                case "/api.php/vod/filter":
                    json(ex, page(q, v -> matches(v, "vod_class", q.get("class"))
                            && matches(v, "vod_area", q.get("area"))
                            && matches(v, "vod_year", q.get("year")), q.get("orderBy"))); break;
                case "/api.php/vod/faxian": json(ex, page(q, v -> true, "time")); break;
                case "/api.php/vod/paihang": json(ex, page(q, v -> true, "hits")); break;
                case "/api.php/vod/search": json(ex, search(q.get("keyword"))); break;
                case "/api.php/vod/detail": json(ex, detail(intParam(q, "videoId", -1))); break;
                case "/api.php/vod/cainixihuan":
                    json(ex, guessYouLike(intParam(q, "typeId", 0), q.get("year"))); break;
                case "/api.php/vod/parse": json(ex, parse(q.get("code"), q.get("url"))); break;
                default:
                    if (path.startsWith("/media/")) {
                        file(ex, dataDir.resolve(path.substring(1)));
                    } else {
                        file(ex, dataDir.resolve("pages").resolve(path.substring(1)));
                    }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- answers

    private JsonObject whiteServer(String channel) {
        JsonObject white = configData.getAsJsonObject("white");
        int flag = channel != null && white.has(channel)
                ? white.get(channel).getAsInt() : configData.get("white_other").getAsInt();
        JsonObject r = envelope(1, "ok");
        r.addProperty("actual_url", baseUrl());
        r.addProperty("actual_white", flag);
        r.addProperty("ip", "127.0.0.1");
        r.addProperty("meg", configData.get("message").getAsString());
        return r;
    }

    private JsonObject addFeedback(String content) {
        if (content == null || content.trim().isEmpty()) {
            return envelope(0, "反馈内容为空");
        }
        feedback.add(content);
        JsonObject r = envelope(1, "反馈已收到");
        r.addProperty("id", feedback.size());
        return r;
    }

    private JsonObject sections(String key) {
        JsonArray list = new JsonArray();
        for (JsonElement e : recommendData.getAsJsonArray(key)) {
            JsonObject rule = e.getAsJsonObject();
            int typeId = rule.get("type_id").getAsInt();
            List<JsonObject> vids = videos(v -> typeId == 0 || typeOf(v) == typeId);
            sort(vids, rule.get("order").getAsString());
            JsonArray items = new JsonArray();
            for (JsonObject v : vids.subList(0, Math.min(rule.get("limit").getAsInt(), vids.size()))) {
                items.add(listItem(v));
            }
            JsonObject section = new JsonObject();
            section.addProperty("name", rule.get("name").getAsString());
            section.addProperty("lx", rule.get("lx").getAsString());
            section.addProperty("icon", absolute(rule.get("icon").getAsString()));
            section.addProperty("show_ad", rule.get("show_ad").getAsBoolean());
            section.add("video_list", items);
            list.add(section);
        }
        return ok("list", list);
    }

    /** One page (1-based) of a category's videos that pass the filter, with the page count. */
    private JsonObject page(Map<String, String> q, Predicate<JsonObject> filter, String order) {
        int typeId = intParam(q, "typeId", 0);
        int page = Math.max(1, intParam(q, "page", 1));
        int size = videosData.get("page_size").getAsInt();
        List<JsonObject> vids = videos(v -> typeOf(v) == typeId && filter.test(v));
        sort(vids, order);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, vids.size()); i++) {
            items.add(listItem(vids.get(i)));
        }
        JsonObject r = ok("list", items);
        r.addProperty("page", page);
        r.addProperty("page_count", (vids.size() + size - 1) / size);
        r.addProperty("total", vids.size());
        return r;
    }

    private JsonObject search(String keyword) {
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) {
            return envelope(0, "关键词为空");
        }
        List<JsonObject> vids = videos(v -> str(v, "vod_name").toLowerCase(Locale.ROOT).contains(k)
                || str(v, "vod_en").toLowerCase(Locale.ROOT).contains(k));
        sort(vids, "hits");
        JsonArray items = new JsonArray();
        for (JsonObject v : vids) items.add(listItem(v));
        return ok("list", items);
    }

    private JsonObject detail(int videoId) {
        JsonObject v = video(videoId);
        if (v == null) {
            return envelope(0, "视频不存在");
        }
        JsonObject d = listItem(v);
        for (String key : new String[]{"vod_year", "vod_area", "vod_class", "vod_director", "vod_actor", "vod_content"}) {
            d.addProperty(key, str(v, key));
        }
        JsonArray sources = new JsonArray();
        for (JsonElement e : v.getAsJsonArray("sources")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("name", str(s, "name"));
            out.addProperty("code", str(s, "code"));
            out.addProperty("url", absoluteEpisodes(str(s, "url")));
            sources.add(out);
        }
        d.add("vod_url_with_player", sources);
        return ok("data", d);
    }

    /** Videos of the same category, those of the given year first, then by hits. */
    private JsonObject guessYouLike(int typeId, String year) {
        List<JsonObject> vids = videos(v -> typeOf(v) == typeId);
        sort(vids, "hits");
        if (year != null && !year.isEmpty()) {
            vids.sort(Comparator.comparing((JsonObject v) -> !year.equals(str(v, "vod_year"))));
        }
        JsonArray items = new JsonArray();
        for (JsonObject v : vids) items.add(listItem(v));
        return ok("list", items);
    }

    /** The episode's playable address if a source with this code lists it (lx 2: direct play). */
    private JsonObject parse(String code, String url) {
        for (JsonObject v : videos(v -> true)) {
            for (JsonElement e : v.getAsJsonArray("sources")) {
                JsonObject s = e.getAsJsonObject();
                if (code != null && !code.isEmpty() && !code.equals(str(s, "code"))) continue;
                for (String episode : absoluteEpisodes(str(s, "url")).split("#")) {
                    String address = episode.substring(episode.indexOf('$') + 1);
                    if (address.equals(url)) {
                        JsonObject r = envelope(1, "ok");
                        r.addProperty("lx", 2);
                        r.addProperty("nh", "exo");
                        JsonObject data = new JsonObject();
                        data.addProperty("play_url", address);
                        r.add("data", data);
                        return r;
                    }
                }
            }
        }
        return envelope(0, "无法解析该地址");
    }

    // ---------------------------------------------------------------- data helpers

    private List<JsonObject> videos(Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : videosData.getAsJsonArray("videos")) {
            if (filter.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject video(int id) {
        List<JsonObject> found = videos(v -> v.get("vod_id").getAsInt() == id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** "hits" and "score" descending; anything else (default) newest first. */
    private static void sort(List<JsonObject> vids, String order) {
        Comparator<JsonObject> c;
        if ("hits".equals(order)) {
            c = Comparator.comparingLong(v -> v.get("vod_hits").getAsLong());
        } else if ("score".equals(order)) {
            c = Comparator.comparingDouble(v -> v.get("vod_score").getAsDouble());
        } else {
            c = Comparator.comparing(v -> str(v, "vod_time_add"));
        }
        vids.sort(c.reversed().thenComparing(v -> v.get("vod_id").getAsInt()));
    }

    private static boolean matches(JsonObject v, String key, String wanted) {
        return wanted == null || wanted.isEmpty() || wanted.equals(str(v, key));
    }

    private static int typeOf(JsonObject v) {
        return v.get("type_id").getAsInt();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A video as list items carry it (the app's VideoModel keys). */
    private JsonObject listItem(JsonObject v) {
        JsonObject m = new JsonObject();
        m.addProperty("vod_id", v.get("vod_id").getAsInt());
        m.addProperty("vod_name", str(v, "vod_name"));
        m.addProperty("vod_pic", absolute(str(v, "vod_pic")));
        m.addProperty("vod_pic_slide", absolute(str(v, "vod_pic_slide")));
        m.addProperty("vod_score", str(v, "vod_score"));
        m.addProperty("type_id", typeOf(v));
        m.addProperty("vod_en", str(v, "vod_en"));
        m.addProperty("vod_time_add", str(v, "vod_time_add"));
        m.addProperty("vod_remarks", str(v, "vod_remarks"));
        m.addProperty("vod_hits", str(v, "vod_hits"));
        return m;
    }

    private String absolute(String address) {
        return address.startsWith("/") ? baseUrl() + address : address;
    }

    private String absoluteEpisodes(String episodes) {
        StringBuilder sb = new StringBuilder();
        for (String episode : episodes.split("#")) {
            int sep = episode.indexOf('$');
            if (sb.length() > 0) sb.append('#');
            sb.append(episode, 0, sep + 1).append(absolute(episode.substring(sep + 1)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static JsonObject envelope(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject r = envelope(1, "ok");
        r.add(key, value);
        return r;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void json(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A file under the data directory, with single-range HTTP Range support. */
    private void file(HttpExchange ex, Path file) throws IOException {
        Path f = file.normalize();
        if (!f.startsWith(dataDir.normalize()) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getFileName().toString();
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        long length = Files.size(f);
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] parts = range.substring(6).split("-", 2);
            if (parts[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(parts[1]));
            } else {
                start = Long.parseLong(parts[0]);
                if (!parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : count);
        if (head) return;
        try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }
}
