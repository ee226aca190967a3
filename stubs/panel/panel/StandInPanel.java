// Stand-in for the provider's panel: the IPTV server that ApiClient and ChannelRepository talk to,
// which can't be had here. It listens on loopback (127.0.0.1:8765, the address of the app's
// R.string.panel_url) and speaks the same protocol: one POSTed JSON object with a "mode" and its
// fields, one JSON answer. Its content comes from one data file, stubs/panel-data.json; comments,
// demands, OSD reads and activations are kept in memory while it runs.
// Activation ("active" with a code, "login" with a user and password) is the provider's
// subscription check and stays in force: every code and user is refused until a test's own call
// subscribe(..) marks it as subscribed. No data file entry or start option does that.
//
//   StandInPanel panel = StandInPanel.start();   // reads stubs/panel-data.json from the working dir
//   panel.subscribe("1234567890");               // an activation code, or a login username
//   ...
//   panel.requests();                            // every request received, in order
//   panel.demands();                             // the demand titles received, decoded
//   panel.stop();
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInPanel {

    public static final int PORT = 8765;
    public static final String ADDRESS = "http://127.0.0.1:" + PORT + "/";

    /** Status of a refused activation; the app accepts only 100 (activated now) and 101 (already active). */
    public static final int REFUSED = 103;

    /** How many items a "latest" (-2) answer holds at most. */
    private static final int LATEST = 10;

    /** Every field the app reads from an activation answer, before it looks at the status. */
    private static final String[] ACTIVATION_FIELDS = {"username", "password", "expire", "code_id", "update_url",
            "apk_page", "force_update", "host", "user_agent", "osd_msg", "osd_msg_global"};

    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** A subscription, made only by subscribe(..). */
    private static final class Account {
        final int codeId;
        final String expire;
        boolean activated;
        boolean osdRead;

        Account(int codeId, String expire) {
            this.codeId = codeId;
            this.expire = expire;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> requests = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    /** "movie:1" or "series:2" to its comments, oldest first. */
    private final Map<String, JSONArray> comments = new HashMap<>();
    private final List<String> demands = new ArrayList<>();
    private int nextCodeId = 1;

    private StandInPanel(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/", this::handle);
    }

    /** Reads stubs/panel-data.json (relative to the working directory) and starts serving. */
    public static StandInPanel start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "panel-data.json")), StandardCharsets.UTF_8);
        StandInPanel panel;
        try {
            panel = new StandInPanel(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("stubs/panel-data.json: " + e.getMessage(), e);
        }
        panel.server.start();
        return panel;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Marks one activation code, or one login username, as subscribed. A code's stream line is
     * user = the code and pass = "p" + the code; a username's line is that user and the password
     * sent with the login. Each subscription gets the next code id (1, 2, ...) and expires 30 days
     * from today.
     */
    public synchronized void subscribe(String codeOrUsername) {
        if (!accounts.containsKey(codeOrUsername)) {
            accounts.put(codeOrUsername, new Account(nextCodeId++, LocalDate.now().plusDays(30).toString()));
        }
    }

    /** Every request received, in order. */
    public synchronized List<JSONObject> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** The titles of the demands received, decoded, in order. */
    public synchronized List<String> demands() {
        return Collections.unmodifiableList(new ArrayList<>(demands));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = message("Only POST is served").toString();
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    requests.add(request);
                    answer = answer(request);
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = message("Bad request: " + e.getMessage()).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(JSONObject request) throws JSONException {
        String mode = request.optString("mode");
        switch (mode) {
            case "active":
                return activate(request.optString("code"), null, null).toString();
            case "login":
                return activate(request.optString("user"), request.optString("user"), request.optString("pass")).toString();
            case "trends":
                return trends().toString();
            case "comment_get":
                return commentGet(request).toString();
            case "comment_add":
                return commentAdd(request).toString();
            case "demand":
                return demand(request).toString();
            case "osd_read":
                return osdRead(request).toString();
            case "epg":
                return epg(request).toString();
            case "packages":
                return new JSONObject().put("packages", sorted("packages", "sort_order")).toString();
            case "channels":
                return new JSONObject().put("channels", channels()).toString();
            case "movie_categories":
            case "kids_categories":
            case "series_categories":
                return new JSONObject().put("categories", sorted(mode, "sort_order")).toString();
            case "movies":
            case "kids":
            case "series":
                return new JSONObject().put("items", items(mode, request.optInt("category_id"))).toString();
            case "movie":
                return one("movies", request.optInt("movie_id"), "movie").toString();
            case "series_info":
                return one("series", request.optInt("series_id"), "series").toString();
            default:
                throw new IllegalArgumentException("unknown mode \"" + mode + "\"");
        }
    }

    /** key is the code ("active") or the username ("login"); user and pass are null for a code. */
    private JSONObject activate(String key, String user, String pass) throws JSONException {
        JSONObject answer = new JSONObject();
        // The app reads every field before the status, so a refusal carries them too, empty.
        for (String field : ACTIVATION_FIELDS) {
            answer.put(field, "");
        }
        Account account = accounts.get(key);
        if (account == null || (user != null && pass.isEmpty())) {
            answer.put("status", REFUSED);
            answer.put("message", user == null ? "This activation code has no subscription"
                    : "Wrong username or password, or no subscription");
            return answer;
        }
        answer.put("status", account.activated ? 101 : 100);
        answer.put("message", account.activated ? "Subscription is active" : "Activated");
        account.activated = true;
        answer.put("username", user == null ? key : user);
        answer.put("password", user == null ? "p" + key : pass);
        answer.put("expire", account.expire);
        answer.put("code_id", String.valueOf(account.codeId));
        answer.put("force_update", "0");
        answer.put("host", ADDRESS);
        answer.put("user_agent", data.optString("user_agent"));
        answer.put("osd_msg", account.osdRead ? "" : data.optString("osd_message"));
        answer.put("osd_msg_global", data.optString("osd_message_global"));
        return answer;
    }

    /** A JSON array, most viewed first: id, catid, title, icon, ratting, views, type. */
    private JSONArray trends() throws JSONException {
        List<JSONObject> trends = objects(data.getJSONArray("trends"));
        trends.sort(Comparator.comparingInt((JSONObject t) -> t.optInt("views")).reversed());
        JSONArray answer = new JSONArray();
        for (JSONObject trend : trends) {
            boolean series = "series".equals(trend.optString("type"));
            JSONObject item = find(series ? "series" : "movies", trend.getInt("id"));
            if (item == null) {
                continue;
            }
            answer.put(new JSONObject()
                    .put("id", item.getInt("id"))
                    .put("catid", item.getInt("category_id"))
                    .put("title", item.getString("title"))
                    .put("icon", item.getString("poster"))
                    .put("ratting", item.getDouble("rating"))
                    .put("views", trend.getInt("views"))
                    .put("type", series ? "series" : "movie"));
        }
        return answer;
    }

    /** "movie:<movie_id>" or "series:<series_id>" when that item exists, else null. */
    private String commentKey(JSONObject request) throws JSONException {
        String kind = request.optString("for");
        if ("movie".equals(kind) && find("movies", request.optInt("movie_id", -1)) != null) {
            return "movie:" + request.optInt("movie_id");
        }
        if ("series".equals(kind) && find("series", request.optInt("series_id", -1)) != null) {
            return "series:" + request.optInt("series_id");
        }
        return null;
    }

    private JSONObject commentGet(JSONObject request) throws JSONException {
        String key = commentKey(request);
        if (key == null) {
            return message("No such " + request.optString("for")).put("comments", new JSONArray());
        }
        JSONArray stored = comments.get(key);
        return new JSONObject().put("comments", stored == null ? new JSONArray() : new JSONArray(stored.toString()));
    }

    private JSONObject commentAdd(JSONObject request) throws JSONException {
        String key = commentKey(request);
        if (key == null) {
            return message("No such " + request.optString("for"));
        }
        JSONObject comment = new JSONObject()
                .put("name", request.optString("name", "unknown").replace("%20", " "))
                .put("comment", decode(request.optString("comment")))
                .put("dtime", LocalDateTime.now().format(DATE_TIME))
                .put("rating", request.optDouble("ratingPoints", 0));
        if (!comments.containsKey(key)) {
            comments.put(key, new JSONArray());
        }
        comments.get(key).put(comment);
        return message("Thank you, your comment has been added");
    }

    private JSONObject demand(JSONObject request) throws JSONException {
        // The app sends spaces as %20 inside the encoded title.
        String title = decode(request.optString("title")).replace("%20", " ").trim();
        if (title.isEmpty()) {
            return message("Please write the title you would like to watch");
        }
        demands.add(title);
        return message("Thank you, your request for \"" + title + "\" has been received");
    }

    private JSONObject osdRead(JSONObject request) throws JSONException {
        for (Account account : accounts.values()) {
            if (String.valueOf(account.codeId).equals(request.optString("code_id"))) {
                account.osdRead = true;
                return message("Message marked as read");
            }
        }
        return message("Unknown code id");
    }

    /**
     * The channel's programmes of today, times given in the data in UTC and answered as HH:mm in
     * the asked time zone. A channel without a guide gets no "all", which the app takes as none.
     */
    private JSONObject epg(JSONObject request) throws JSONException {
        JSONArray entries = data.getJSONObject("epg").optJSONArray(String.valueOf(request.optInt("channel_id", -1)));
        if (entries == null) {
            return message("No guide for this channel");
        }
        ZoneId zone;
        try {
            zone = ZoneId.of(request.optString("timezone", "UTC"));
        } catch (RuntimeException e) {
            zone = ZoneOffset.UTC;
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JSONArray all = new JSONArray();
        for (JSONObject entry : objects(entries)) {
            all.put(new JSONObject()
                    .put("title", entry.getString("title"))
                    .put("description", entry.getString("description"))
                    .put("start", inZone(today, entry.getString("start"), zone))
                    .put("end", inZone(today, entry.getString("end"), zone)));
        }
        return new JSONObject().put("all", all);
    }

    private static String inZone(LocalDate day, String utcTime, ZoneId zone) {
        return ZonedDateTime.of(day, LocalTime.parse(utcTime), ZoneOffset.UTC).withZoneSameInstant(zone).format(HOUR_MINUTE);
    }

    /** Items of one category, or for -2 the newest by date; lists carry no seasons. */
    private JSONArray items(String kind, int categoryId) throws JSONException {
        List<JSONObject> items = objects(data.getJSONArray(kind));
        if (categoryId == -2) {
            items.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).reversed());
            items = items.subList(0, Math.min(LATEST, items.size()));
        } else {
            items.removeIf(o -> o.optInt("category_id") != categoryId);
        }
        JSONArray answer = new JSONArray();
        for (JSONObject item : items) {
            JSONObject entry = new JSONObject(item.toString());
            entry.remove("seasons");
            answer.put(entry);
        }
        return answer;
    }

    /** {name: item} for the item of that id, else a message. */
    private JSONObject one(String kind, int id, String name) throws JSONException {
        JSONObject item = find(kind, id);
        return item == null ? message("No " + name + " with id " + id) : new JSONObject().put(name, item);
    }

    private JSONObject find(String kind, int id) throws JSONException {
        for (JSONObject item : objects(data.getJSONArray(kind))) {
            if (item.getInt("id") == id) {
                return item;
            }
        }
        return null;
    }

    private JSONArray sorted(String kind, String key) throws JSONException {
        List<JSONObject> list = objects(data.getJSONArray(kind));
        list.sort(Comparator.comparingInt(o -> o.optInt(key)));
        return new JSONArray(list);
    }

    /** All channels, package by package, each package's in view order. */
    private JSONArray channels() throws JSONException {
        List<JSONObject> list = objects(data.getJSONArray("channels"));
        list.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("package_id")).thenComparingInt(o -> o.optInt("view_order")));
        return new JSONArray(list);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The "base64:" prefix marks an encoded text (Base64.DEFAULT, with line breaks). */
    private static String decode(String value) {
        if (!value.startsWith("base64:")) {
            return value;
        }
        return new String(Base64.getMimeDecoder().decode(value.substring("base64:".length())), StandardCharsets.UTF_8);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
