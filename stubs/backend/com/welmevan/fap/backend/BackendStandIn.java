/*
 * Test and host stand-in for the app's REST backend, a Drupal-style services API (views, user,
 * logintoboggan, fboauth, file, entity_node and push_notifications resources) that can't be had
 * here. It is not part of the app: the tests and the start command run it on 127.0.0.1 on a free
 * port and point APIFAP.serverPath at baseUrl(). Its state is seeded from backend-data.json (dates
 * relative to today), every reply is computed from that state in the shapes FAPJSONParser and the
 * screens read, and it serves the placeholder images its replies link to.
 */
package com.welmevan.fap.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendStandIn {

    private static final String JSON = "application/json; charset=utf-8";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private String sessionName;
    private JSONObject home;
    private final Map<String, JSONObject> categories = new LinkedHashMap<>(), sports = new LinkedHashMap<>(),
            competitions = new LinkedHashMap<>(), journeys = new LinkedHashMap<>(), teams = new HashMap<>(),
            events = new LinkedHashMap<>(), news = new LinkedHashMap<>(), facebook = new HashMap<>();
    private final List<JSONObject> games = new ArrayList<>(), notifications = new ArrayList<>(),
            users = new ArrayList<>(), registrations = new ArrayList<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>(), fileUrls = new HashMap<>();
    // sessid -> {uid, token, sessid}
    private final Map<String, String[]> sessions = new HashMap<>();
    // served path -> bytes (placeholder images and uploaded files)
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextUid, nextNid = 1001, nextFid = 1;

    private BackendStandIn() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        load();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Binds 127.0.0.1 on a free port, loads the seed data and starts answering. */
    public static BackendStandIn start() {
        try {
            BackendStandIn backend = new BackendStandIn();
            backend.server.start();
            return backend;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().baseUrl());
        Thread.currentThread().join();
    }

    /** "http://127.0.0.1:PORT", the value for APIFAP.serverPath. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The nodes stored through entity_node.json (the seeded registrations first), as sent. */
    public synchronized List<JSONObject> registrations() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject r : registrations) copy.add(copy(r));
        return copy;
    }

    /** Stored push tokens, each with the uid of the session that registered it ("0" if none). */
    public synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    /** The user's current fields as views/view_user_service.json gives them, or null. */
    public synchronized JSONObject user(String mail) {
        JSONObject u = findUser(mail);
        return u == null ? null : userRow(u);
    }

    public synchronized boolean passwordMatches(String mail, String pass) {
        JSONObject u = findUser(mail);
        return u != null && u.optString("pass").equals(pass);
    }

    // ---- seed data ----

    private void load() throws IOException, JSONException {
        JSONObject d = new JSONObject(new String(readAll(BackendStandIn.class.getResourceAsStream("backend-data.json")),
                StandardCharsets.UTF_8));
        sessionName = d.getString("session_name");
        JSONArray images = d.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            JSONArray img = images.getJSONArray(i);
            files.put("/images/" + img.getString(0) + ".png",
                    png(img.getInt(2), img.getInt(3), Integer.parseInt(img.getString(1).substring(1), 16)));
        }
        index(d.getJSONArray("categories"), "tid", categories);
        index(d.getJSONArray("sports"), "tid", sports);
        index(d.getJSONArray("competitions"), "tid", competitions);
        index(d.getJSONArray("journeys"), "tid", journeys);
        index(d.getJSONArray("teams"), "id", teams);
        index(d.getJSONArray("events"), "nid", events);
        index(d.getJSONArray("news"), "nid", news);
        index(d.getJSONArray("facebook"), "access_token", facebook);
        for (JSONObject e : events.values()) e.put("_init", when(e.getString("start"))).put("_end", when(e.getString("end")));
        for (JSONObject n : news.values()) n.put("_date", when(n.getString("when")));
        JSONArray a = d.getJSONArray("games");
        for (int i = 0; i < a.length(); i++) games.add(a.getJSONObject(i).put("_date", when(a.getJSONObject(i).getString("when"))));
        a = d.getJSONArray("notifications");
        for (int i = 0; i < a.length(); i++) notifications.add(a.getJSONObject(i).put("_date", when(a.getJSONObject(i).getString("when"))));
        a = d.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject u = a.getJSONObject(i);
            u.put("image", u.isNull("image") ? JSONObject.NULL : image(u.getString("image")));
            u.put("birthday", u.isNull("birthday") ? JSONObject.NULL
                    : LocalDate.parse(u.getString("birthday")).atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            users.add(u);
            nextUid = Math.max(nextUid, Integer.parseInt(u.getString("uid")) + 1);
        }
        a = d.getJSONArray("registrations");
        for (int i = 0; i < a.length(); i++) {
            String uid = a.getJSONObject(i).getString("uid"), event = a.getJSONObject(i).getString("event");
            registrations.add(new JSONObject().put("type", "register_event").put("uid", uid)
                    .put("title", userById(uid).getString("mail") + " - " + event)
                    .put("field_event", und("target_id", event)).put("nid", String.valueOf(nextNid++)));
        }
        home = d.getJSONObject("home");
    }

    private static void index(JSONArray a, String key, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < a.length(); i++) into.put(a.getJSONObject(i).getString(key), a.getJSONObject(i));
    }

    /**
     * "D HH:MM" is D days from today at that local time; "Nm" is N minutes ago, not before midnight.
     * Times come from java.time: Robolectric rewrites System.currentTimeMillis calls in sandboxed
     * classes to its fake clock.
     */
    private static long when(String spec) {
        LocalDate today = LocalDate.now();
        if (spec.endsWith("m")) {
            long ago = Instant.now().getEpochSecond() - 60L * Long.parseLong(spec.substring(0, spec.length() - 1));
            return Math.max(ago, today.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        }
        String[] p = spec.split(" ");
        return today.plusDays(Integer.parseInt(p[0])).atTime(LocalTime.parse(p[1])).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private Object image(String name) {
        return name == null || name.isEmpty() || name.equals("null") ? JSONObject.NULL : baseUrl + "/images/" + name + ".png";
    }

    // ---- HTTP ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, Object json) {
            this(status, JSON, json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Reply error(int status, String message) {
        return new Reply(status, new JSONArray().put(message));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] in = readAll(ex.getRequestBody());
            synchronized (this) {
                reply = route(ex, in);
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(HttpExchange ex, byte[] in) throws JSONException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/images/") || path.startsWith("/files/")) {
            byte[] f = files.get(path);
            return f == null ? error(404, "File not found") : new Reply(200, f[0] == (byte) 0x89 ? "image/png" : "image/jpeg", f);
        }
        if (path.startsWith("/node/")) return nodePage(path.substring(6));
        int restAt = path.indexOf("/rest/");
        if (restAt < 0) return error(404, "Not found");
        String call = path.substring(restAt + 6);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String text = new String(in, StandardCharsets.UTF_8).trim();
        JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();

        String[] session = session(ex.getRequestHeaders().getFirst("Cookie"));
        if (session != null && !method.equals("GET") && !session[1].equals(ex.getRequestHeaders().getFirst("X-CSRF-Token")))
            return error(401, "CSRF validation failed");
        String uid = session == null ? null : session[0];

        if (method.equals("GET") && call.startsWith("views/")) return view(call.substring(6), q, uid);
        if (method.equals("PUT") && call.matches("user/\\d+\\.json")) return editUser(call.substring(5, call.length() - 5), body, uid);
        if (method.equals("DELETE") && call.startsWith("push_notifications/")) {
            String token = call.substring("push_notifications/".length());
            if (pushTokens.remove(token) == null) return error(404, "Token not found.");
            return new Reply(200, new JSONObject().put("success", 1).put("message", "This token was successfully removed from the database."));
        }
        switch (method + " " + call) {
            case "POST user/logintoboggan.json": {
                JSONObject u = findUser(str(body, "name"));
                if (u == null || !u.getString("pass").equals(str(body, "pass"))) return error(401, "Wrong username or password.");
                return newSession(u);
            }
            case "POST custom/isloggedin":
                return new Reply(200, new JSONObject().put("islogged", uid == null ? 0 : 1));
            case "POST user/logout.json":
                if (session == null) return error(406, "User is not logged in.");
                sessions.remove(session[2]);
                return new Reply(200, new JSONArray().put(true));
            case "POST user.json":
                return createUser(body);
            case "POST user/request_new_password.json": {
                String name = str(body, "name");
                if (findUser(name) == null)
                    return error(406, "Sorry, " + name + " is not recognized as a user name or an e-mail address.");
                return new Reply(200, new JSONArray().put(true));
            }
            case "POST fboauth/connect.json": {
                JSONObject fb = facebook.get(str(body, "access_token"));
                if (fb == null) return error(401, "Invalid Facebook access token.");
                JSONObject u = findUser(fb.getString("mail"));
                if (u == null) {
                    u = newUser(fb.getString("mail"), token()).put("name", fb.getString("name"));
                    users.add(u);
                }
                return newSession(u);
            }
            case "POST file.json": {
                if (uid == null) return error(401, "Access denied for user anonymous");
                if (str(body, "file").isEmpty()) return error(406, "Missing data the file upload can not be completed");
                String fid = String.valueOf(nextFid++);
                String name = str(body, "filename").replaceAll("[^A-Za-z0-9._-]", "_");
                String served = "/files/" + fid + "/" + (name.isEmpty() ? "upload.jpg" : name);
                files.put(served, Base64.getMimeDecoder().decode(str(body, "file")));
                fileUrls.put(fid, baseUrl + served);
                return new Reply(200, new JSONObject().put("fid", fid).put("uri", baseUrl + served));
            }
            case "POST entity_node.json": {
                JSONObject node = copy(body).put("nid", String.valueOf(nextNid++));
                registrations.add(node);
                return new Reply(200, node);
            }
            case "POST push_notifications.json": {
                String token = str(body, "token");
                if (token.isEmpty()) return error(406, "Missing push notification token.");
                pushTokens.put(token, uid == null ? "0" : uid);
                return new Reply(200, new JSONObject().put("success", 1).put("message", "This token was successfully stored in the database."));
            }
            default:
                return error(404, "Could not find the controller.");
        }
    }

    private String[] session(String cookie) {
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(sessionName)) return sessions.get(kv[1]);
        }
        return null;
    }

    private Reply newSession(JSONObject u) throws JSONException {
        String sessid = token(), csrf = token(), uid = u.getString("uid");
        sessions.put(sessid, new String[]{uid, csrf, sessid});
        return new Reply(200, new JSONObject().put("sessid", sessid).put("session_name", sessionName).put("token", csrf)
                .put("user", drupalUser(u)));
    }

    // ---- views ----

    private Reply view(String view, Map<String, String> q, String uid) throws JSONException {
        String display = q.containsKey("display_id") ? q.get("display_id") : "";
        String a0 = arg(q, 0), a1 = arg(q, 1), a2 = arg(q, 2);
        long now = Instant.now().getEpochSecond();
        List<JSONObject> rows = new ArrayList<>();
        switch (view + ":" + display) {
            case "view_service_taxonomy.json:services_taxonomy_category":
                for (JSONObject c : categories.values()) rows.add(term(c, null));
                break;
            case "view_service_taxonomy.json:services_taxonomy_sport":
                for (JSONObject s : sports.values()) rows.add(term(s, image(s.getString("icon"))));
                break;
            case "view_service_taxonomy.json:services_taxonomy_competition":
                for (JSONObject c : competitions.values())
                    if (matches(a0, c.getString("sport"))) rows.add(term(c, null));
                break;
            case "view_service_taxonomy.json:services_taxonomy_journey":
                for (JSONObject j : journeys.values())
                    if (matches(a1, j.getString("competition"))
                            && matches(a0, competitions.get(j.getString("competition")).getString("sport"))) rows.add(term(j, null));
                break;
            case "view_node_service.json:services_content_events":
            case "view_node_service.json:services_content_events_user": {
                long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
                if (a1 != null) {
                    String[] ym = a1.split("-");
                    LocalDate first = LocalDate.of(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]), 1);
                    from = first.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
                    to = first.plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
                }
                List<String> mine = display.endsWith("_user") ? registeredEvents(uid) : null;
                List<JSONObject> list = new ArrayList<>(events.values());
                sort(list, "_init", false);
                for (JSONObject e : list)
                    if (matches(a0, e.getString("category")) && e.getLong("_init") < to && e.getLong("_end") >= from
                            && (mine == null || mine.contains(e.getString("nid")))) rows.add(eventFields(new JSONObject(), e, "service_event_", "service_category_", "init_date"));
                break;
            }
            case "view_node_service.json:services_content_news":
            case "view_node_service.json:services_news_last_hour":
            case "view_node_service.json:services_news_today":
            case "view_node_service.json:services_news_week":
            case "view_node_service.json:services_news_month": {
                long from = display.endsWith("last_hour") ? now - 3600
                        : display.endsWith("today") ? LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
                        : display.endsWith("week") ? now - 7 * 86400L
                        : display.endsWith("month") ? now - 30 * 86400L : Long.MIN_VALUE;
                List<JSONObject> list = new ArrayList<>(news.values());
                sort(list, "_date", true);
                for (JSONObject n : list)
                    if (matches(a0, n.getString("category")) && n.getLong("_date") >= from)
                        rows.add(newsFields(new JSONObject(), n, "service_news_", "service_taxonomy_"));
                break;
            }
            case "view_node_service.json:services_homeapp":
                rows.add(homeRow());
                break;
            case "view_node_service.json:service_notifications": {
                List<JSONObject> list = new ArrayList<>(notifications);
                sort(list, "_date", true);
                for (JSONObject n : list)
                    if (n.getString("to").equals("all") || n.getString("to").equals(a0)) rows.add(notificationRow(n));
                break;
            }
            case "view_desporto_service.json:games":
            case "view_desporto_service.json:complete_games": {
                boolean complete = display.equals("complete_games");
                List<JSONObject> list = new ArrayList<>(games);
                sort(list, "_date", complete);
                for (JSONObject g : list) {
                    JSONObject j = journeys.get(g.getString("journey"));
                    if (g.has("score") == complete && matches(a2, j.getString("tid")) && matches(a1, j.getString("competition"))
                            && matches(a0, competitions.get(j.getString("competition")).getString("sport"))) rows.add(gameRow(g));
                }
                break;
            }
            case "view_desporto_service.json:points":
                for (JSONObject c : competitions.values())
                    if (matches(a0, c.getString("sport")) && matches(a1, c.getString("tid"))) rows.addAll(standings(c.getString("tid")));
                break;
            case "view_user_service.json:services_user": {
                JSONObject u = a0 == null ? null : userById(a0);
                if (u != null) rows.add(userRow(u));
                break;
            }
            default:
                return error(404, "Display " + display + " of " + view + " not found.");
        }
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        JSONArray out = new JSONArray();
        for (int i = offset; i < rows.size() && i - offset < limit; i++) out.put(rows.get(i));
        return new Reply(200, out);
    }

    /** args[n], or null when missing, empty or "all" (no filter). */
    private static String arg(Map<String, String> q, int n) {
        String v = q.get("args[" + n + "]");
        return v == null || v.trim().isEmpty() || v.equals("all") ? null : v.trim();
    }

    /** Filter "a+b" (decoded to "a b") or a single value; null matches everything. */
    private static boolean matches(String filter, String value) {
        return filter == null || Arrays.asList(filter.split("[+ ,]+")).contains(value);
    }

    private static void sort(List<JSONObject> list, final String key, final boolean newestFirst) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = Long.compare(a.optLong(key), b.optLong(key));
                return newestFirst ? -c : c;
            }
        });
    }

    private static JSONObject term(JSONObject t, Object image) throws JSONException {
        JSONObject row = new JSONObject().put("service_taxonomy_tid", t.getString("tid")).put("service_taxonomy_name", t.getString("name"));
        return image == null ? row : row.put("service_taxonomy_image", image);
    }

    private JSONObject newsFields(JSONObject row, JSONObject n, String p, String tp) throws JSONException {
        JSONObject c = categories.get(n.getString("category"));
        return row.put(p + "nid", n.getString("nid")).put(p + "title", n.getString("title"))
                .put(p + "description", n.getString("description")).put(p + "image", image(n.optString("image")))
                .put(p + "date", n.getLong("_date")).put(tp + "tid", c.getString("tid")).put(tp + "name", c.getString("name"))
                .put(tp + "color", c.getString("color"));
    }

    private JSONObject eventFields(JSONObject row, JSONObject e, String p, String tp, String startKey) throws JSONException {
        JSONObject c = categories.get(e.getString("category"));
        for (String k : new String[]{"title", "postal_code", "locality", "street", "location", "city_country", "description"})
            row.put(p + k, e.getString(k));
        return row.put(p + "nid", e.getString("nid")).put(p + "image", image(e.optString("image")))
                .put(p + startKey, e.getLong("_init")).put(p + "end_date", e.getLong("_end"))
                .put(p + "allow_reservation", e.getInt("allow_reservation"))
                .put(tp + "tid", c.getString("tid")).put(tp + "name", c.getString("name")).put(tp + "color", c.getString("color"));
    }

    private JSONObject homeRow() throws JSONException {
        JSONObject row = new JSONObject().put("service_homeapp_nid", home.getString("nid")).put("service_banner", image(home.getString("banner")));
        for (String slot : new String[]{"one", "two", "three", "four"}) {
            row.put("service_image_" + slot, image(home.getString("image_" + slot)));
            JSONObject e = events.get(home.optString("event_" + slot));
            if (e != null) eventFields(row, e, "service_event_" + slot + "_", "service_event_" + slot + "_taxonomy_", "start_date");
            JSONObject n = news.get(home.optString("news_" + slot));
            if (n != null) newsFields(row, n, "service_news_" + slot + "_", "service_news_" + slot + "_taxonomy_");
        }
        return row;
    }

    private JSONObject notificationRow(JSONObject n) throws JSONException {
        String type = n.getString("type");
        JSONObject node = null;
        if (type.equals("event_calendar")) node = eventFields(new JSONObject(), events.get(n.getString("node")), "service_event_", "service_category_", "init_date");
        if (type.equals("news")) node = newsFields(new JSONObject(), news.get(n.getString("node")), "service_news_", "service_taxonomy_");
        return new JSONObject().put("service_notifications_nid", n.getString("nid"))
                .put("service_notifications_title", n.getString("title"))
                .put("service_notifications_description", n.getString("description"))
                .put("service_notifications_date", n.getLong("_date"))
                .put("service_notifications_image", image(n.optString("image")))
                .put("service_notification_type", type)
                // the node goes out as HTML-escaped JSON, as the parser reads it
                .put("service_notifications_node", node == null ? JSONObject.NULL : node.toString().replace("\"", "&quot;"));
    }

    private JSONObject gameRow(JSONObject g) throws JSONException {
        JSONObject j = journeys.get(g.getString("journey")), c = competitions.get(j.getString("competition")),
                s = sports.get(c.getString("sport")), home = teams.get(g.getString("home")), away = teams.get(g.getString("away"));
        JSONArray score = g.optJSONArray("score");
        return new JSONObject().put("modalidade", s.getString("name")).put("modalidade_tid", s.getInt("tid"))
                .put("concluido", score == null ? 0 : 1)
                .put("visitado_name", home.getString("name")).put("visitado_emblema", image(home.getString("emblem")))
                .put("visitante_name", away.getString("name")).put("visitante_emblema", image(away.getString("emblem")))
                .put("cor_visitado", home.getString("color")).put("cor_visitante", away.getString("color"))
                .put("local", g.getString("local")).put("competicao", c.getString("name")).put("competicao_tid", c.getInt("tid"))
                .put("jornada", j.getString("name")).put("jornada_tid", j.getInt("tid"))
                .put("data_jogo_timestamp", g.getLong("_date"))
                .put("classificacao_visitado", score == null ? JSONObject.NULL : score.get(0))
                .put("classificacao_visitante", score == null ? JSONObject.NULL : score.get(1))
                .put("updated_date", score == null ? g.getLong("_date") - 7 * 86400L : g.getLong("_date") + 7200);
    }

    /** The competition's table, computed from its finished games (3 points a win, 1 a draw). */
    private List<JSONObject> standings(String competition) throws JSONException {
        Map<String, int[]> table = new LinkedHashMap<>(); // games, wins, draws, losses, scored, suffered, points
        for (JSONObject g : games) {
            if (!journeys.get(g.getString("journey")).getString("competition").equals(competition)) continue;
            String[] side = {g.getString("home"), g.getString("away")};
            for (String t : side) if (!table.containsKey(t)) table.put(t, new int[7]);
            JSONArray score = g.optJSONArray("score");
            if (score == null) continue;
            for (int i = 0; i < 2; i++) {
                int[] r = table.get(side[i]);
                int mine = score.getInt(i), theirs = score.getInt(1 - i);
                r[0]++;
                r[mine > theirs ? 1 : mine == theirs ? 2 : 3]++;
                r[4] += mine;
                r[5] += theirs;
                r[6] += mine > theirs ? 3 : mine == theirs ? 1 : 0;
            }
        }
        List<Map.Entry<String, int[]>> order = new ArrayList<>(table.entrySet());
        Collections.sort(order, new Comparator<Map.Entry<String, int[]>>() {
            @Override
            public int compare(Map.Entry<String, int[]> a, Map.Entry<String, int[]> b) {
                int[] x = a.getValue(), y = b.getValue();
                if (x[6] != y[6]) return y[6] - x[6];
                if (x[4] - x[5] != y[4] - y[5]) return (y[4] - y[5]) - (x[4] - x[5]);
                return y[4] - x[4];
            }
        });
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, int[]> e : order) {
            JSONObject t = teams.get(e.getKey());
            int[] r = e.getValue();
            rows.add(new JSONObject().put("cor", t.getString("color")).put("team", t.getString("name"))
                    .put("jogos", r[0]).put("vitorias", r[1]).put("empates", r[2]).put("derrotas", r[3])
                    .put("golos_marcados", r[4]).put("golos_sofridos", r[5]).put("pontos_totais", r[6])
                    .put("posicao", rows.size() + 1));
        }
        return rows;
    }

    // ---- users ----

    private JSONObject findUser(String mail) {
        for (JSONObject u : users) if (u.optString("mail").equalsIgnoreCase(mail == null ? "" : mail.trim())) return u;
        return null;
    }

    private JSONObject userById(String uid) {
        for (JSONObject u : users) if (u.optString("uid").equals(uid)) return u;
        return null;
    }

    private JSONObject newUser(String mail, String pass) throws JSONException {
        return new JSONObject().put("uid", String.valueOf(nextUid++)).put("mail", mail).put("pass", pass).put("name", "")
                .put("phone", "").put("institution", "").put("nif", "").put("cc", "")
                .put("birthday", JSONObject.NULL).put("image", JSONObject.NULL);
    }

    private static JSONObject drupalUser(JSONObject u) throws JSONException {
        return new JSONObject().put("uid", u.getString("uid")).put("name", u.getString("mail")).put("mail", u.getString("mail"));
    }

    private static JSONObject userRow(JSONObject u) {
        try {
            return new JSONObject().put("service_user_uid", u.getString("uid")).put("service_user_name", u.getString("name"))
                    .put("service_user_email", u.getString("mail")).put("service_user_institution", u.getString("institution"))
                    .put("service_user_birthday", u.get("birthday")).put("service_user_nif", u.getString("nif"))
                    .put("service_user_cc", u.getString("cc")).put("service_user_phone", u.getString("phone"))
                    .put("service_user_image", u.get("image"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply createUser(JSONObject body) throws JSONException {
        String mail = str(body, "mail").trim();
        JSONObject errors = new JSONObject();
        if (mail.isEmpty()) errors.put("mail", "E-mail address field is required.");
        else if (findUser(mail) != null) errors.put("mail", "The e-mail address <em class=\"placeholder\">" + mail
                + "</em> is already registered. <a href=\"/user/password\">Have you forgotten your password?</a>");
        if (str(body, "pass").isEmpty()) errors.put("pass", "Password field is required.");
        if (errors.length() > 0) return new Reply(406, new JSONObject().put("form_errors", errors));
        JSONObject u = newUser(mail, str(body, "pass"));
        applyFields(u, body);
        users.add(u);
        return new Reply(200, new JSONObject().put("uid", u.getString("uid")).put("uri", baseUrl + "/rest/user/" + u.getString("uid")));
    }

    private Reply editUser(String target, JSONObject body, String uid) throws JSONException {
        if (uid == null) return error(401, "Access denied for user anonymous");
        JSONObject u = userById(target);
        if (u == null) return error(404, "User " + target + " not found");
        if (!uid.equals(target)) return error(403, "Access denied for user " + uid);
        String mail = body.has("mail") ? str(body, "mail").trim() : u.getString("mail");
        boolean needsPass = body.has("current_pass") || body.has("pass") || !mail.equalsIgnoreCase(u.getString("mail"));
        if (needsPass && !str(body, "current_pass").equals(u.getString("pass")))
            return new Reply(406, new JSONObject().put("form_errors", new JSONObject().put("current_pass",
                    "Your current password is missing or incorrect; it's required to change the Password.")));
        JSONObject other = findUser(mail);
        if (mail.isEmpty() || (other != null && other != u))
            return new Reply(406, new JSONObject().put("form_errors", new JSONObject().put("mail",
                    "The e-mail address <em class=\"placeholder\">" + mail + "</em> is already taken.")));
        applyFields(u, body);
        return new Reply(200, drupalUser(u));
    }

    /** Copies the fields the app sends (user.json, PUT user/{uid}.json) into the stored user. */
    private void applyFields(JSONObject u, JSONObject body) throws JSONException {
        if (body.has("mail")) u.put("mail", str(body, "mail").trim());
        if (!str(body, "pass").isEmpty()) u.put("pass", str(body, "pass"));
        String[][] text = {{"field_user_name", "name"}, {"field_mobile_number", "phone"}, {"field_member_university", "institution"},
                {"field_nif", "nif"}, {"field_cc", "cc"}};
        for (String[] f : text) {
            Object v = field(body, f[0], "value");
            if (v != null) u.put(f[1], v.toString());
        }
        Object dob = field(body, "field_date_of_birth", "value");
        if (dob != null) {
            String s = dob instanceof JSONObject ? str((JSONObject) dob, "date") : dob.toString();
            u.put("birthday", s.isEmpty() ? JSONObject.NULL : s.contains("/")
                    ? LocalDate.parse(s, DateTimeFormatter.ofPattern("dd/MM/yyyy")).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
                    : Long.parseLong(s));
        }
        Object fid = field(body, "field_user_image", "fid");
        if (fid != null) u.put("image", fileUrls.containsKey(fid.toString()) ? fileUrls.get(fid.toString()) : JSONObject.NULL);
    }

    private List<String> registeredEvents(String uid) {
        List<String> nids = new ArrayList<>();
        for (JSONObject r : registrations) {
            Object event = field(r, "field_event", "target_id");
            if (uid != null && uid.equals(r.optString("uid")) && event != null) nids.add(event.toString());
        }
        return nids;
    }

    private Reply nodePage(String nid) {
        JSONObject n = news.containsKey(nid) ? news.get(nid) : events.get(nid);
        if (n == null) return new Reply(404, "text/html; charset=utf-8", "<h1>Not found</h1>".getBytes(StandardCharsets.UTF_8));
        String title = n.optString("title").replace("&", "&amp;").replace("<", "&lt;");
        String description = news.containsKey(nid) ? n.optString("description") : "<p>" + n.optString("description").replace("&", "&amp;").replace("<", "&lt;") + "</p>";
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + description + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** A Drupal field {"und":[{key: value}]}: null when the field is absent, "" when its value is. */
    private static Object field(JSONObject body, String name, String key) {
        JSONObject f = body.optJSONObject(name);
        if (f == null) return null;
        JSONArray und = f.optJSONArray("und");
        JSONObject item = und == null ? null : und.optJSONObject(0);
        return item == null || item.isNull(key) ? "" : item.opt(key);
    }

    private static JSONObject und(String key, String value) throws JSONException {
        return new JSONObject().put("und", new JSONArray().put(new JSONObject().put(key, value)));
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        try {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            pixels.write(0);
            for (int x = 0; x < width; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(deflated);
        z.write(pixels.toByteArray());
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
