/*
 * The replacement of the school's server, for development and tests (it stands in for the
 * school's real server, which cannot be had). Core and transport: every action is
 * POST /<action> (a few are GETs with a query string), the body is multipart/form-data or the
 * JSON text {} when there are no fields, and the answer is JSON. The data lives in memory, seeded
 * from seed.json beside this file. The areas' actions are in AccountApi, NoticeApi, HomeworkApi
 * and ClassApi.
 *
 * Alone:     java -cp <test class path> schoolserver.SchoolServer [port]   (keeps running)
 * In tests:  SchoolServer.start() (idempotent), reset(), data(), list(...), find(...), upload(...)
 * Port: 18080, or the system property schoolserver.port. Seed: the system property
 * schoolserver.seed if set, else stubs/server/schoolserver/seed.json under the working directory.
 */
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

public class SchoolServer {

    public static final int DEFAULT_PORT = 18080;
    public static final String SEED_PATH = "stubs/server/schoolserver/seed.json";
    /** Chat password of every chat account (the chat SDK stand-in accepts any). */
    static final String HX_PASSWORD = "123456";

    /** One server action: reads the request, answers a JSON object. */
    interface Action {
        JsonObject run(Req r) throws Exception;
    }

    /** A failure the app shows: answered as {"status":"n","info":...}. */
    static class Fail extends RuntimeException {
        Fail(String info) {
            super(info);
        }
    }

    /** An uploaded file: the name the client gave and its bytes. */
    public static class Upload {
        public final String name;
        public final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** One request: its form fields (or query) and uploaded files, by part name. */
    static class Req {
        final String action;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new TreeMap<>();

        Req(String action) {
            this.action = action;
        }

        String get(String key) {
            String v = params.get(key);
            return v == null ? null : v.trim();
        }

        String get(String key, String def) {
            String v = get(key);
            return v == null ? def : v;
        }

        /** A required field: missing or empty fails with the given message. */
        String need(String key, String info) {
            String v = get(key);
            if (v == null || v.isEmpty()) throw new Fail(info);
            return v;
        }

        int num(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (Exception e) {
                return def;
            }
        }

        /** Files whose part name is prefix plus a number, in number order. */
        List<Upload> numbered(String prefix) {
            TreeMap<Integer, Upload> m = new TreeMap<>();
            for (Map.Entry<String, Upload> e : files.entrySet()) {
                String k = e.getKey();
                if (k.startsWith(prefix) && k.length() > prefix.length() && k.substring(prefix.length()).matches("\\d+")) {
                    m.put(Integer.parseInt(k.substring(prefix.length())), e.getValue());
                }
            }
            return new ArrayList<>(m.values());
        }
    }

    private static SchoolServer running;
    static boolean log;

    final Map<String, Action> actions = new HashMap<>();
    /** Actions answered with the web server's error page instead of JSON, as a failing server does; reset clears them. */
    public final Set<String> failing = new LinkedHashSet<>();
    private JsonObject db;
    private final Map<String, Upload> uploads = new HashMap<>();

    private final NanoHTTPD http;

    public SchoolServer(int port) {
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return SchoolServer.this.serve(session);
            }
        };
        AccountApi.register(this);
        NoticeApi.register(this);
        HomeworkApi.register(this);
        ClassApi.register(this);
        reset();
    }

    // ------------------------------------------------------------------ in-process API

    /** Starts the server on the configured port, or returns the one already running. */
    public static SchoolServer start() {
        return start(Integer.getInteger("schoolserver.port", DEFAULT_PORT));
    }

    public static synchronized SchoolServer start(int port) {
        if (running != null && running.http.isAlive()) return running;
        // A server started by another class loader (another Robolectric sandbox) holds the port:
        // it left its stop action here, a type every loader shares.
        Object other = System.getProperties().get("schoolserver.stop");
        if (other instanceof Runnable) ((Runnable) other).run();
        SchoolServer s = new SchoolServer(port);
        try {
            s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (Exception e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
        running = s;
        System.getProperties().put("schoolserver.stop", (Runnable) s.http::stop);
        return s;
    }

    /** The running server, or null. */
    public static synchronized SchoolServer get() {
        return running;
    }

    public static synchronized void shutdown() {
        if (running != null) running.http.stop();
        running = null;
        System.getProperties().remove("schoolserver.stop");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getListeningPort() + "/";
    }

    /** Throws away everything stored and reads the seed again. */
    public synchronized void reset() {
        uploads.clear();
        failing.clear();
        File f = seedFile();
        try (Reader in = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(in).getAsJsonObject(); // lenient: the seed starts with a comment
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the seed " + f.getAbsolutePath(), e);
        }
    }

    static File seedFile() {
        String p = System.getProperty("schoolserver.seed");
        return p != null && !p.isEmpty() ? new File(p) : new File(SEED_PATH);
    }

    /** All stored data (the live object): seed collections plus what the app has sent. */
    public synchronized JsonObject data() {
        return db;
    }

    /** One stored collection, e.g. "notices", "homeworks", "leaves", "votes", "photos". */
    public synchronized JsonArray list(String name) {
        return arr(name);
    }

    /** The first record of a collection whose field equals the value (compared as text). */
    public synchronized JsonObject find(String collection, String field, Object value) {
        return first(collection, field, String.valueOf(value));
    }

    /** An uploaded file by the url the server answered for it. */
    public synchronized Upload upload(String url) {
        return uploads.get(url);
    }

    public static void main(String[] args) throws Exception {
        log = true;
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("schoolserver.port", DEFAULT_PORT);
        SchoolServer s = new SchoolServer(port);
        s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("school server on " + s.baseUrl() + " (seed " + seedFile().getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ transport

    private Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String name = uri.replaceAll("^/+|/+$", "");
        if (session.getMethod() == Method.GET && name.startsWith("upload/")) {
            Upload u;
            synchronized (this) {
                u = uploads.get("/" + name);
            }
            if (u == null) return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                    new ByteArrayInputStream(u.bytes), u.bytes.length);
        }
        Req r = new Req(name);
        // OkHttp names no charset on multipart bodies; NanoHTTPD would read the text parts as ASCII.
        String ct = session.getHeaders().get("content-type");
        if (ct != null && ct.startsWith("multipart/") && !ct.toLowerCase().contains("charset")) {
            session.getHeaders().put("content-type", ct + "; charset=UTF-8");
        }
        try {
            Map<String, String> tmp = new HashMap<>();
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) session.parseBody(tmp);
            r.params.putAll(session.getParms());
            for (Map.Entry<String, String> e : tmp.entrySet()) {
                if (e.getKey().equals("postData")) continue; // the JSON body {} of a call without fields
                String fileName = r.params.remove(e.getKey());
                r.files.put(e.getKey(), new Upload(fileName, Files.readAllBytes(new File(e.getValue()).toPath())));
            }
        } catch (Exception e) {
            return json(fail("请求无法解析: " + e.getMessage()));
        }
        if (failing.contains(name)) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "<html><body><h1>500 Internal Server Error</h1></body></html>");
        }
        Action a = actions.get(name);
        JsonObject answer;
        if (a == null) {
            answer = fail("没有这个接口: " + name);
        } else {
            synchronized (this) {
                try {
                    answer = a.run(r);
                } catch (Fail f) {
                    answer = fail(f.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    answer = fail("服务器错误: " + e);
                }
            }
        }
        if (log) System.out.println(session.getMethod() + " /" + name + " " + r.params.keySet() + r.files.keySet() + " -> " + answer);
        return json(answer);
    }

    private static Response json(JsonObject o) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", o.toString());
    }

    // ------------------------------------------------------------------ answers

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "y");
        return o;
    }

    static JsonObject fail(String info) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "n");
        o.addProperty("info", info);
        return o;
    }

    // ------------------------------------------------------------------ stored data

    JsonArray arr(String name) {
        JsonElement e = db.get(name);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            db.add(name, e);
        }
        return e.getAsJsonArray();
    }

    public JsonObject obj(String name) {
        JsonElement e = db.get(name);
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            db.add(name, e);
        }
        return e.getAsJsonObject();
    }

    List<JsonObject> all(String name) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr(name)) l.add(e.getAsJsonObject());
        return l;
    }

    JsonObject first(String collection, String field, String value) {
        if (value == null) return null;
        for (JsonObject o : all(collection)) {
            if (value.equals(str(o, field))) return o;
        }
        return null;
    }

    /** The next id of a stored item; one sequence for all kinds, so ids never collide across them. */
    int newId() {
        int id = db.has("nextId") ? db.get("nextId").getAsInt() : 1000;
        db.addProperty("nextId", id + 1);
        return id;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject o, String k) {
        try {
            return o.get(k).getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean flag(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static boolean has(JsonArray a, String v) {
        for (JsonElement e : a) if (e.getAsString().equals(v)) return true;
        return false;
    }

    static JsonArray strings(Iterable<String> l) {
        JsonArray a = new JsonArray();
        for (String s : l) a.add(s);
        return a;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Newest first (highest id first), then page pi (from 1) of size ps as the app sends them. */
    static List<JsonObject> page(List<JsonObject> items, Req r) {
        List<JsonObject> l = new ArrayList<>(items);
        l.sort((a, b) -> Integer.compare(num(b, "id"), num(a, "id")));
        int pi = Math.max(1, r.num("pi", 1)), ps = Math.max(1, r.num("ps", 15));
        int from = Math.min(l.size(), (pi - 1) * ps);
        return l.subList(from, Math.min(l.size(), from + ps));
    }

    // ------------------------------------------------------------------ people

    JsonObject student(int id) {
        return first("students", "id", String.valueOf(id));
    }

    JsonObject teacher(int id) {
        return first("teachers", "id", String.valueOf(id));
    }

    JsonObject cls(String id) {
        return first("classes", "id", id);
    }

    /** The parent accounts a child is bound to. */
    List<JsonObject> parentsOf(JsonObject student) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : all("parents")) if (has(p.getAsJsonArray("children"), str(student, "id"))) l.add(p);
        return l;
    }

    /** The mobile a child's chat name is made of: its first bound parent's, else the one the school has. */
    String childMobile(JsonObject student) {
        List<JsonObject> ps = parentsOf(student);
        String m = ps.isEmpty() ? str(student, "guardian") : str(ps.get(0), "mobile");
        return m.length() == 11 ? m : "00000000000";
    }

    /** Chat name: 11-char mobile, role digit, id (the app reads it back with substring(11,12) / (12)). */
    String hxStudent(JsonObject s) {
        return childMobile(s) + "1" + str(s, "id");
    }

    static String hxTeacher(JsonObject t) {
        return str(t, "mobile") + str(t, "role") + str(t, "id");
    }

    /** The key a receiver is stored under: S<student id> for role 1, T<teacher id> otherwise. */
    static String userKey(String type, String userid) {
        return ("1".equals(type) ? "S" : "T") + userid;
    }

    /** The picker's JSON text {"students":"3, 7", "teachers":"12"} as receiver keys. */
    static List<String> receivers(String json) {
        Set<String> keys = new LinkedHashSet<>();
        if (json == null || json.isEmpty()) return new ArrayList<>();
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new Fail("接收人格式不正确");
        }
        for (String id : str(o, "students").split(",")) if (!id.trim().isEmpty()) keys.add("S" + id.trim());
        for (String id : str(o, "teachers").split(",")) if (!id.trim().isEmpty()) keys.add("T" + id.trim());
        return new ArrayList<>(keys);
    }

    /**
     * The common part of what a teacher sends to receivers (notice, homework, menu, behaviour
     * note, vote): a new id, the sender, the date, every receiver's key and the names label.
     */
    JsonObject newSend(JsonObject teacher, Req r, String namesParam) {
        List<String> to = receivers(r.get("receivers"));
        if (to.isEmpty()) throw new Fail("请选择接收人");
        JsonObject o = new JsonObject();
        o.addProperty("id", newId());
        o.addProperty("senduserid", num(teacher, "id"));
        o.addProperty("sender", str(teacher, "name"));
        o.addProperty("senddate", now());
        o.add("receivers", strings(to));
        o.addProperty("receiver", r.get(namesParam, ""));
        o.add("returns", new JsonObject());
        return o;
    }

    /** Whether the user (type = role, userid) sees a sent item: a receiver, or for a teacher also its sender. */
    static boolean visible(JsonObject item, String type, String userid) {
        return has(item.getAsJsonArray("receivers"), userKey(type, userid))
                || !"1".equals(type) && userid.equals(str(item, "senduserid"));
    }

    // ------------------------------------------------------------------ sessions

    String issueToken(String kind, int id) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject s = new JsonObject();
        s.addProperty("kind", kind);
        s.addProperty("id", id);
        obj("sessions").add(token, s);
        return token;
    }

    /** The session of the token the app sends (access_token, or token for the contacts). */
    JsonObject session(Req r) {
        String t = r.get("access_token", r.get("token"));
        JsonElement s = t == null ? null : obj("sessions").get(t);
        if (s == null) throw new Fail("登录已失效，请重新登录");
        return s.getAsJsonObject();
    }

    /** The account record behind a session: a parent (kind P) or a teacher/staff (kind T). */
    JsonObject account(Req r) {
        JsonObject s = session(r);
        JsonObject a = "P".equals(str(s, "kind")) ? first("parents", "userid", str(s, "id")) : teacher(num(s, "id"));
        if (a == null) throw new Fail("账号不存在");
        return a;
    }

    JsonObject parentOf(Req r) {
        JsonObject s = session(r);
        if (!"P".equals(str(s, "kind"))) throw new Fail("请使用家长账号");
        return account(r);
    }

    JsonObject teacherOf(Req r) {
        JsonObject s = session(r);
        if (!"T".equals(str(s, "kind"))) throw new Fail("请使用教师账号");
        return account(r);
    }

    /** Owner key of what an account saves (templates): P<userid> or T<teacher id>. */
    String ownerKey(Req r) {
        JsonObject s = session(r);
        return str(s, "kind") + str(s, "id");
    }

    // ------------------------------------------------------------------ uploads

    /** Stores an uploaded file and answers the path it is served under. */
    String store(Upload u, String dir) {
        String ext = "";
        if (u.name != null && u.name.lastIndexOf('.') >= 0) ext = u.name.substring(u.name.lastIndexOf('.'));
        String url = "/upload/" + dir + "/" + newId() + ext;
        uploads.put(url, u);
        JsonObject meta = new JsonObject();
        meta.addProperty("url", url);
        meta.addProperty("name", u.name);
        meta.addProperty("size", u.bytes.length);
        arr("uploads").add(meta);
        return url;
    }

    /** The attachments of a send: video (voice, type 2), image0.. (type 1), files0.. (type 3). */
    JsonArray attachments(Req r, String dir) {
        JsonArray a = new JsonArray();
        Upload v = r.files.get("video");
        if (v != null) a.add(attachment(2, amrSeconds(v.bytes), store(v, dir)));
        for (Upload u : r.numbered("image")) a.add(attachment(1, 0, store(u, dir)));
        for (Upload u : r.numbered("files")) a.add(attachment(3, 0, store(u, dir)));
        return a;
    }

    static JsonObject attachment(int type, double length, String url) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("length", length);
        o.addProperty("url", url);
        return o;
    }

    /** Length in whole seconds of an AMR-NB recording: 20 ms a frame, frame size by its mode. */
    static int amrSeconds(byte[] b) {
        final int[] sizes = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        byte[] magic = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
        if (b.length < magic.length) return 0;
        for (int i = 0; i < magic.length; i++) if (b[i] != magic[i]) return 0;
        int frames = 0;
        for (int pos = magic.length; pos < b.length; frames++) pos += sizes[(b[pos] >> 3) & 0x0f] + 1;
        return frames == 0 ? 0 : Math.max(1, Math.round(frames * 0.02f));
    }
}
