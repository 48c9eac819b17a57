/*
 * STAND-IN for the app's backend (not the real service): a small working replacement of the
 * REST backend and of Brightcove's Playback API, on the JDK's com.sun.net.httpserver. It serves by
 * path whatever the host (the hosts file of the build maps every host the code names to
 * 127.0.0.1, or the -Dstubs.server.address given), HTTPS on 443 with the build's certificate (target/server/server.p12) and HTTP on 80.
 * Reads answer from the Store, writes change it. Started in-process by ServerRunListener for the
 * tests and the start command; alone: java -cp target/test-classes standin.server.BackendServer
 * POST /stand-in/reset (any host) brings the store back to the seed data.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public final class BackendServer {
    private static BackendServer running;

    /** Replaced as a whole by POST /stand-in/reset (a test's way back to the seed data). */
    volatile Store store;
    private final Path data;
    private final List<com.sun.net.httpserver.HttpServer> servers = new ArrayList<>();

    private BackendServer(Path data) throws Exception {
        this.data = data;
        this.store = new Store(data);
    }

    /** The loopback address listened on (-Dstubs.server.address, the hosts file's address). */
    private static final String ADDRESS = System.getProperty("stubs.server.address", "127.0.0.1");

    /** Starts the server once per JVM (443 and 80, or the ports -Dstubs.server.httpsPort/httpPort give). */
    public static synchronized BackendServer start() throws Exception {
        if (running != null) return running;
        String dir = System.getProperty("stubs.server.dir", "stubs/server");
        BackendServer s = new BackendServer(Paths.get(dir, "data.json"));
        String ks = System.getProperty("stubs.server.keystore", "target/server/server.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { keyStore.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https;
        HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress(ADDRESS, Integer.getInteger("stubs.server.httpsPort", 443)), 50);
            http = HttpServer.create(new InetSocketAddress(ADDRESS, Integer.getInteger("stubs.server.httpPort", 80)), 50);
        } catch (java.net.BindException e) {
            // another stand-in (e.g. one started alone) already serves these ports: use it
            System.err.println("backend stand-in: ports taken (" + e.getMessage() + "), the one serving them is used");
            running = s;
            return s;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer srv : Arrays.asList(https, http)) {
            srv.createContext("/", s::handle);
            srv.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; }));
            srv.start();
            s.servers.add(srv);
        }
        running = s;
        return s;
    }

    public static synchronized void stop() {
        if (running == null) return;
        for (HttpServer srv : running.servers) srv.stop(0);
        running = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in: https on 443, http on 80 (Ctrl-C ends it)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- the request

    private static final class Req {
        String method, path;
        Map<String, String> q = new LinkedHashMap<>();
        byte[] body;
        HttpExchange ex;
        Map<String, Object> user;

        String q(String k) { return q.get(k); }
        boolean flag(String k) { return "true".equalsIgnoreCase(q.get(k)); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        /** A JSON body: an array's items, or the one object. */
        List<Map<String, Object>> items() {
            Object o = body.length == 0 ? null : Json.parse(text().trim());
            List<Map<String, Object>> l = new ArrayList<>();
            if (o instanceof Map) l.add((Map<String, Object>) o);
            else for (Object i : Store.list(o)) l.add((Map<String, Object>) i);
            return l;
        }
        Map<String, Object> obj() { List<Map<String, Object>> l = items(); return l.isEmpty() ? new LinkedHashMap<>() : l.get(0); }
    }

    private static final class Answer extends RuntimeException {
        final int status; final Map<String, Object> body;
        Answer(int status, int code, String message) {
            super(message, null, false, false);
            this.status = status;
            this.body = env(code, message);
        }
    }

    static Map<String, Object> env(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("code", code); h.put("message", message); h.put("version", "2.0.0-stand-in");
        m.put("header", h);
        return m;
    }

    static Map<String, Object> ok() { return env(200, "OK"); }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i < 0) r.q.put(dec(kv), "");
                else r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
            try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
            if (r.method.equals("POST") && r.path.equals("/stand-in/reset")) {
                store = new Store(data);
                sendJson(ex, 200, ok());
                return;
            }
            r.user = store.userOfToken(ex.getRequestHeaders().getFirst("Authorization"));
            Object res;
            try {
                res = route(r);
            } catch (Answer a) {
                sendJson(ex, a.status, a.body);
                return;
            }
            if (res instanceof byte[]) return; // already sent
            sendJson(ex, 200, res);
        } catch (Throwable t) {
            t.printStackTrace();
            try { sendJson(ex, 500, env(500, String.valueOf(t))); } catch (Exception ignore) { }
        } finally {
            ex.close();
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static final boolean LOG = Boolean.getBoolean("stubs.server.log");

    private static void sendJson(HttpExchange ex, int status, Object body) throws Exception {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] send(HttpExchange ex, int status, String type, byte[] bytes) throws java.io.IOException {
        if (LOG) System.out.println("[backend stand-in] " + ex.getRequestMethod() + " https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        return bytes;
    }

    private Map<String, Object> needUser(Req r) {
        if (r.user == null) throw new Answer(401, 401, "Unauthorized: a valid access token is needed");
        return r.user;
    }

    private static String[] m(Matcher mt) {
        String[] g = new String[mt.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = mt.group(i + 1);
        return g;
    }

    private static final Pattern
            PLAYBACK = Pattern.compile("/playback/v1/accounts/([^/]+)/videos/([^/]+)"),
            BUCKET = Pattern.compile("/v2/buckets/([^/]+)/(docs|categories|collections|preferences|receipts|logs)"),
            COLLECTION_DOCS = Pattern.compile("/v2/collections/([^/]+)/docs"),
            DOC = Pattern.compile("/v2/docs/([^/]+)"),
            DOC_PREFS = Pattern.compile("/v2/docs/([^/]+)/preferences"),
            DOC_FILE = Pattern.compile("/v2/docs/([^/]+)/files/([^/]+)"),
            FILE = Pattern.compile("/v2/files/([^/]+)"),
            USER_FILES = Pattern.compile("/v2/users/([^/]+)/files"),
            STATIC = Pattern.compile("/static/(.+)");

    // ---------------------------------------------------------------- the routes

    private Object route(Req r) throws Exception {
        String p = r.path.replaceAll("/+$", "");
        Matcher mt;
        synchronized (store) {
            if ((mt = PLAYBACK.matcher(p)).matches()) return playback(r, m(mt));
            if ((mt = STATIC.matcher(p)).matches()) return staticFile(r, mt.group(1));
            if ((mt = DOC_FILE.matcher(p)).matches()) return file(r, mt.group(2));
            if ((mt = FILE.matcher(p)).matches()) return file(r, mt.group(1));
            if ((mt = USER_FILES.matcher(p)).matches()) return userFiles(r, mt.group(1));
            if ((mt = DOC_PREFS.matcher(p)).matches()) return docPreferences(r, mt.group(1));
            if ((mt = DOC.matcher(p)).matches()) return doc(r, mt.group(1));
            if ((mt = COLLECTION_DOCS.matcher(p)).matches()) return collectionDocs(r, mt.group(1));
            if ((mt = BUCKET.matcher(p)).matches()) {
                switch (mt.group(2)) {
                    case "docs": return r.method.equals("POST") ? createDocs(r) : queryDocs(r);
                    case "categories": return categories(r);
                    case "collections": return collections(r);
                    case "preferences": return bucketPreferences(r);
                    case "receipts": return receipts(r);
                    default: return logs(r);
                }
            }
            switch (p) {
                case "/v2/brightcove/noauthconfig": return brightcove(false);
                case "/v2/brightcove/config": needUser(r); return brightcove(true);
                case "/v2/firebase/auth": return firebaseAuth(r);
                case "/v2/firebase/signup": return firebaseSignup(r);
                case "/v2/firebase/signout": case "/v2/signout": case "/v2/my/signout": return signOut(r);
                case "/v2/my": return my(r);
                case "/v2/my/files": return uploadMyFile(r);
                case "/v2/devices": return devices(r);
                case "/v2/users/marketing": return marketing(r);
                case "/v2/orders/eximbay/prepare": return orderPrepare(r);
                case "/v2/orders/google/receipt": return googleReceipt(r);
                default:
                    if (p.equals("/PG/eximbay/index.php")) return send(r.ex, 200, "text/html; charset=utf-8", "<html><body>payment stand-in</body></html>".getBytes(StandardCharsets.UTF_8));
                    throw new Answer(404, 404, "Not found: " + r.method + " " + p);
            }
        }
    }

    // ------------------------------------------------ Brightcove

    private Object playback(Req r, String[] g) throws Exception {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        boolean policyKnown = false;
        for (Map<String, Object> c : store.brightcoveConfig) {
            Map<String, Object> u = (Map<String, Object>) c.get("userData");
            if (g[0].equals(u.get("accountId")) && ("BCOV-Policy " + u.get("policyId")).equals(auth)) policyKnown = true;
        }
        if (!policyKnown) return send(r.ex, 401, "application/json", "[{\"error_code\":\"INVALID_POLICY_KEY\",\"message\":\"policy key does not match the account\"}]".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> v = store.videos.get(g[1]);
        if (v == null) return send(r.ex, 404, "application/json", "[{\"error_code\":\"VIDEO_NOT_FOUND\",\"message\":\"no such video\"}]".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> out = Json.copy(v);
        out.put("account_id", g[0]);
        return out;
    }

    private Object brightcove(boolean withPrivate) {
        Map<String, Object> res = ok();
        List<Object> config = new ArrayList<>();
        for (Map<String, Object> c : store.brightcoveConfig)
            if (withPrivate || "PUBLIC".equals(c.get("mode"))) config.add(Json.copy(c));
        res.put("config", config);
        return res;
    }

    private Object staticFile(Req r, String name) throws Exception {
        String text = store.texts.get(name);
        if (text != null) {
            String type = name.endsWith(".vtt") ? "text/vtt; charset=utf-8" : name.endsWith(".mpd") ? "application/dash+xml" : name.endsWith(".mp4") ? "video/mp4" : "text/plain; charset=utf-8";
            return send(r.ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
        }
        return file(r, name.replaceAll("\\.png$", ""));
    }

    private Object file(Req r, String id) throws Exception {
        byte[] b = store.files.get(id);
        if (b == null && store.texts.containsKey("video/" + id)) return send(r.ex, 200, "video/mp4", new byte[0]);
        if (b == null) throw new Answer(404, 404, "No file " + id);
        return send(r.ex, 200, store.fileTypes.getOrDefault(id, "application/octet-stream"), b);
    }

    // ------------------------------------------------ users and sessions

    private Map<String, Object> sessionAnswer(int code, String message, Map<String, Object> user) {
        Map<String, Object> res = env(code, message);
        res.put("accessToken", store.openSession((String) user.get("id")));
        res.put("accessTokenExpiredAt", System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        res.put("user", Json.copy(user));
        return res;
    }

    private Map<String, Object> claims(Req r, Map<String, Object> body) {
        Object tok = body.get("idToken");
        Map<String, Object> c = tok == null ? null : Store.idTokenClaims(tok.toString());
        if (c == null) throw new Answer(400, 1001, "Invalid id token");
        return c;
    }

    private static String uid(Map<String, Object> claims) {
        Object u = claims.get("user_id");
        return String.valueOf(u != null ? u : claims.get("sub"));
    }

    /** Code 1010 and a session for a registered user, 200 (not registered: sign up) otherwise. */
    private Object firebaseAuth(Req r) {
        Map<String, Object> body = r.obj();
        Map<String, Object> c = claims(r, body);
        Map<String, Object> user = store.users.get(uid(c));
        if (user == null) return env(200, "Not registered: sign up first");
        if ("false".equals(r.q("signupFlag"))) { // SettingActivity's sign-out: the user's sessions end
            store.closeSessions((String) user.get("id"));
            return env(200, "Signed out");
        }
        if (body.get("fcmToken") != null) user.put("fcmToken", body.get("fcmToken"));
        return sessionAnswer(1010, "Registered user", user);
    }

    private Object firebaseSignup(Req r) {
        Map<String, Object> body = r.obj();
        Map<String, Object> c = claims(r, body);
        String id = uid(c);
        Map<String, Object> user = store.users.get(id);
        if (user != null) return sessionAnswer(1010, "Registered user", user);
        user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("email", c.get("email"));
        Map<String, Object> fb = (Map<String, Object>) c.get("firebase");
        user.put("providerId", fb == null ? "password" : fb.get("sign_in_provider"));
        Map<String, Object> names = body.get("names") instanceof Map ? (Map<String, Object>) body.get("names") : new LinkedHashMap<>();
        Object fullname = names.get("fullname") != null ? names.get("fullname") : c.get("name");
        user.put("name", fullname);
        user.put("fullname", fullname);
        user.put("names", names);
        user.put("acceptMarketing", Boolean.TRUE.equals(body.get("acceptMarketing")));
        user.put("platform", body.get("platform"));
        user.put("fcmToken", body.get("fcmToken"));
        user.put("files", new LinkedHashMap<>());
        user.put("created", System.currentTimeMillis());
        user.put("updated", System.currentTimeMillis());
        store.users.put(id, user);
        return sessionAnswer(200, "Signed up", user);
    }

    private Object signOut(Req r) {
        Map<String, Object> u = needUser(r);
        store.closeSessions((String) u.get("id"));
        return ok();
    }

    private Object my(Req r) {
        Map<String, Object> u = needUser(r);
        if (r.method.equals("PUT") || r.method.equals("POST")) {
            for (Map.Entry<String, Object> e : r.obj().entrySet())
                if (!e.getKey().equals("header") && !e.getKey().equals("id")) u.put(e.getKey(), e.getValue());
            if (u.get("names") instanceof Map && ((Map<?, ?>) u.get("names")).get("fullname") != null) u.put("fullname", ((Map<?, ?>) u.get("names")).get("fullname"));
            u.put("updated", System.currentTimeMillis());
        }
        Map<String, Object> res = ok();
        res.put("my", Json.copy(u));
        res.put("user", Json.copy(u));
        return res;
    }

    private Object marketing(Req r) {
        Map<String, Object> u = needUser(r);
        Map<String, Object> b = r.obj();
        Object v = b.containsKey("acceptMarketing") ? b.get("acceptMarketing") : b.get("agreement");
        if (v == null && r.q("acceptMarketing") != null) v = r.flag("acceptMarketing");
        if (v == null) v = path(b, "userData.notification.enabled"); // SettingActivity's switch
        if (v != null) u.put("acceptMarketing", Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)));
        Map<String, Object> res = ok();
        res.put("user", Json.copy(u));
        return res;
    }

    /** multipart/form-data: the first part's bytes become a file; tag (query) names the user's list. */
    private Object uploadMyFile(Req r) {
        Map<String, Object> u = needUser(r);
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        byte[] data = r.body;
        String type = "application/octet-stream";
        if (ct != null && ct.contains("boundary=")) {
            String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
            String s = new String(r.body, StandardCharsets.ISO_8859_1);
            int start = s.indexOf(boundary);
            int headEnd = s.indexOf("\r\n\r\n", start);
            int end = s.indexOf("\r\n" + boundary, headEnd);
            if (start >= 0 && headEnd > 0 && end > headEnd) {
                Matcher t = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(s.substring(start, headEnd));
                if (t.find()) type = t.group(1).trim();
                data = Arrays.copyOfRange(r.body, headEnd + 4, end);
            }
        }
        if (data.length == 0) throw new Answer(400, 400, "No file in the request");
        String id = store.newId("File_");
        store.files.put(id, data);
        store.fileTypes.put(id, type);
        String tag = r.q("tag") == null ? "file" : r.q("tag");
        Map<String, Object> files = (Map<String, Object>) u.computeIfAbsent("files", k -> new LinkedHashMap<>());
        List<Object> l = new ArrayList<>();
        l.add(id);
        files.put(tag, l);
        Map<String, Object> res = ok();
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", id); f.put("tag", tag); f.put("contentType", type); f.put("size", data.length);
        res.put("file", f);
        res.put("files", List.of(f));
        res.put("user", Json.copy(u));
        return res;
    }

    private Object userFiles(Req r, String userId) {
        Map<String, Object> u = store.users.get(userId);
        if (u == null) throw new Answer(404, 404, "No user " + userId);
        Map<String, Object> files = (Map<String, Object>) u.getOrDefault("files", new LinkedHashMap<>());
        List<Object> out = new ArrayList<>();
        String tag = r.q("tag");
        for (Map.Entry<String, Object> e : files.entrySet()) {
            if (tag != null && !tag.equals(e.getKey())) continue;
            for (Object id : Store.list(e.getValue())) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("id", id); f.put("tag", e.getKey()); f.put("contentType", store.fileTypes.get(id));
                out.add(f);
            }
        }
        Map<String, Object> res = ok();
        res.put("files", out);
        return res;
    }

    /**
     * POST registers this device's push token (one entry a token); GET lists the caller's devices:
     * those posted with the caller's session and the one whose token /firebase/auth was given.
     */
    private Object devices(Req r) {
        Map<String, Object> res = ok();
        List<Object> mine = new ArrayList<>();
        if (r.method.equals("GET")) {
            needUser(r);
            for (Map<String, Object> x : store.devices)
                if (r.user.get("id").equals(x.get("userId")) || (x.get("token") != null && x.get("token").equals(r.user.get("fcmToken"))))
                    mine.add(Json.copy(x));
            res.put("devices", mine);
            return res;
        }
        Map<String, Object> d = r.obj();
        d.remove("header");
        if (r.user != null) d.put("userId", r.user.get("id"));
        d.put("created", System.currentTimeMillis());
        store.devices.removeIf(x -> x.get("token") != null && x.get("token").equals(d.get("token")));
        d.put("id", "SVCDevice_" + d.get("created") + "_" + store.devices.size());
        store.devices.add(d);
        mine.add(Json.copy(d));
        res.put("devices", mine);
        return res;
    }

    // ------------------------------------------------ docs

    private boolean visible(Map<String, Object> d, Req r) {
        if (Store.PRIVATE_TYPES.contains(String.valueOf(d.get("type"))) || d.get("ownerId") != null)
            return r.user != null && r.user.get("id").equals(d.get("ownerId"));
        return true;
    }

    private static Set<String> csv(String s) {
        Set<String> out = new LinkedHashSet<>();
        if (s == null) return out;
        s = s.trim();
        if (s.startsWith("[")) for (Object o : Store.list(Json.parse(s))) out.add(String.valueOf(o));
        else for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    private static List<String> parentIds(Map<String, Object> d) {
        List<String> l = new ArrayList<>();
        for (Object o : Store.list(d.get("parentIds"))) l.add(String.valueOf(o));
        if (d.get("parentId") != null && !l.contains(d.get("parentId").toString())) l.add(d.get("parentId").toString());
        return l;
    }

    private static Object path(Map<String, Object> d, String path) {
        Object cur = d;
        for (String k : path.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(k);
        }
        return cur;
    }

    private static int cmp(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        try { return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString())); }
        catch (NumberFormatException e) { return a.toString().compareTo(b.toString()); }
    }

    /** The doc query: filters, order, page, as one map of fields (the query string, or a fetchChildrenJson item). */
    private List<Map<String, Object>> select(Map<String, String> q, Req r, List<Map<String, Object>> from) {
        Set<String> types = csv(q.get("types")), subtypes = csv(q.get("subtypes")), parents = csv(q.get("parentIds")), ids = csv(q.get("ids"));
        if (types.remove("ALLFAQ")) types.add("FAQ");
        boolean forMe = "me".equals(q.get("for"));
        if (forMe && r.user == null) needUser(r);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : from) {
            if (!visible(d, r)) continue;
            if (!types.isEmpty() && !types.contains(String.valueOf(d.get("type")))) continue;
            if (!subtypes.isEmpty() && !subtypes.contains(String.valueOf(d.get("subtype")))) continue;
            if (!ids.isEmpty() && !ids.contains(String.valueOf(d.get("id")))) continue;
            if (!parents.isEmpty() && parentIds(d).stream().noneMatch(parents::contains)) continue;
            if (forMe && !r.user.get("id").equals(d.get("ownerId"))) continue;
            if ("true".equals(q.get("published")) && Boolean.FALSE.equals(d.get("published"))) continue;
            out.add(d);
        }
        String orderBy = q.get("orderBy");
        if (orderBy != null && !orderBy.isEmpty()) {
            String key = orderBy.replaceAll("[`\"']", "");
            Comparator<Map<String, Object>> c = (a, b) -> cmp(path(a, key), path(b, key));
            if ("DESC".equalsIgnoreCase(q.get("orderDirection"))) c = c.reversed();
            out.sort(c);
        }
        return out;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> l, Map<String, String> q, Map<String, Object> res) {
        int page = q.get("page") == null ? 0 : Integer.parseInt(q.get("page"));
        int size = q.get("pageSize") == null ? 100 : Integer.parseInt(q.get("pageSize"));
        res.put("total", l.size()); res.put("page", page); res.put("pageSize", size);
        int from = Math.min(l.size(), page * size), to = Math.min(l.size(), from + size);
        return new ArrayList<>(l.subList(from, to));
    }

    /** docs, and what the fetch* fields ask for beside them. */
    private Map<String, Object> docsAnswer(Req r, List<Map<String, Object>> docs) {
        Map<String, Object> res = ok();
        res.put("docs", Json.copy(docs));
        if (r.flag("fetchParents")) res.put("parents", parentsOf(docs, r));
        if (r.flag("fetchLinkedIds")) {
            List<Map<String, Object>> linked = new ArrayList<>();
            for (Map<String, Object> d : docs) for (Object id : Store.list(d.get("linkedIds"))) {
                Map<String, Object> l = store.docs.get(String.valueOf(id));
                if (l != null && !linked.contains(l)) linked.add(l);
            }
            res.put("linkedDocs", Json.copy(linked));
        }
        if (r.q("fetchPreferenceTypes") != null) res.put("preferences", prefsOf(r, docs, csv(r.q("fetchPreferenceTypes"))));
        if (r.q("countGroupByList") != null) {
            List<String> keys = new ArrayList<>(csv(r.q("countGroupByList")));
            Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> d : select(withoutPage(r.q), r, new ArrayList<>(store.docs.values()))) {
                StringBuilder k = new StringBuilder();
                Map<String, Object> g = new LinkedHashMap<>();
                for (String key : keys) {
                    Object v = key.equals("parentId") ? (parentIds(d).isEmpty() ? null : parentIds(d).get(0)) : d.get(key);
                    g.put(key, v);
                    k.append(v).append('|');
                }
                groups.computeIfAbsent(k.toString(), x -> { g.put("count", 0L); return g; });
                groups.get(k.toString()).put("count", (Long) groups.get(k.toString()).get("count") + 1);
            }
            res.put("countGroup", new ArrayList<>(groups.values()));
        }
        return res;
    }

    private static Map<String, String> withoutPage(Map<String, String> q) {
        Map<String, String> m = new LinkedHashMap<>(q);
        m.remove("page"); m.remove("pageSize");
        return m;
    }

    private List<Object> parentsOf(List<Map<String, Object>> docs, Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : docs) for (String id : parentIds(d)) {
            Map<String, Object> p = store.docs.get(id);
            if (p != null && visible(p, r) && !out.contains(p)) out.add(p);
        }
        return Json.copy(new ArrayList<>(out));
    }

    private List<Object> prefsOf(Req r, List<Map<String, Object>> docs, Set<String> types) {
        List<Object> out = new ArrayList<>();
        if (r.user == null) return out;
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> d : docs) ids.add(String.valueOf(d.get("id")));
        for (Map<String, Object> p : store.preferences)
            if (r.user.get("id").equals(p.get("userId")) && ids.contains(p.get("parentId")) && (types.isEmpty() || types.contains(p.get("type"))))
                out.add(Json.copy(p));
        return out;
    }

    private Object queryDocs(Req r) {
        Map<String, Object> res = new LinkedHashMap<>();
        List<Map<String, Object>> l = page(select(r.q, r, new ArrayList<>(store.docs.values())), r.q, res);
        Map<String, Object> out = docsAnswer(r, l);
        out.putAll(res);
        return out;
    }

    /** POST docs: notes (MEMO, HIGHLIGHT), inquiries, any typed doc; the caller owns them. */
    private Object createDocs(Req r) {
        Map<String, Object> u = needUser(r);
        List<Object> made = new ArrayList<>();
        for (Map<String, Object> in : r.items()) {
            in.remove("header");
            if (in.get("type") == null) throw new Answer(400, 400, "A doc needs a type");
            Map<String, Object> d = new LinkedHashMap<>(in);
            d.put("id", store.newId("SVCDoc_"));
            d.put("ownerId", u.get("id"));
            if (d.get("parentId") != null && d.get("parentIds") == null) d.put("parentIds", new ArrayList<>(List.of(d.get("parentId"))));
            d.putIfAbsent("userData", new LinkedHashMap<>());
            d.putIfAbsent("published", false);
            d.put("created", System.currentTimeMillis());
            d.put("updated", System.currentTimeMillis());
            store.docs.put((String) d.get("id"), d);
            made.add(Json.copy(d));
        }
        Map<String, Object> res = ok();
        res.put("docs", made);
        if (made.size() == 1) res.put("doc", made.get(0));
        return res;
    }

    private Object doc(Req r, String id) {
        Map<String, Object> d = store.docs.get(id);
        if (d == null || !visible(d, r)) throw new Answer(404, 404, "No doc " + id);
        Map<String, Object> res = ok();
        switch (r.method) {
            case "DELETE":
                if (d.get("ownerId") == null || !d.get("ownerId").equals(needUser(r).get("id"))) throw new Answer(403, 403, "Not the owner");
                store.docs.remove(id);
                store.preferences.removeIf(p -> id.equals(p.get("parentId")));
                res.put("doc", Json.copy(d));
                return res;
            case "PUT":
                if (d.get("ownerId") == null || !d.get("ownerId").equals(needUser(r).get("id"))) throw new Answer(403, 403, "Not the owner");
                for (Map.Entry<String, Object> e : r.obj().entrySet())
                    if (!List.of("id", "ownerId", "header", "created").contains(e.getKey())) d.put(e.getKey(), e.getValue());
                d.put("updated", System.currentTimeMillis());
                res.put("doc", Json.copy(d));
                return res;
            default:
                res.put("doc", Json.copy(d));
                if (r.flag("fetchParents")) res.put("parents", parentsOf(List.of(d), r));
                if (r.q("fetchPreferenceTypes") != null) res.put("preferences", prefsOf(r, List.of(d), csv(r.q("fetchPreferenceTypes"))));
                if (r.q("fetchChildrenJson") != null) {
                    List<Object> children = new ArrayList<>();
                    for (Object o : Store.list(Json.parse(r.q("fetchChildrenJson")))) {
                        Map<String, String> cq = new LinkedHashMap<>();
                        for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) cq.put(e.getKey(), String.valueOf(e.getValue()));
                        cq.put("parentIds", id);
                        children.addAll(Json.copy(page(select(cq, r, new ArrayList<>(store.docs.values())), cq, new LinkedHashMap<>())));
                    }
                    res.put("children", children);
                }
                return res;
        }
    }

    private Object categories(Req r) {
        Set<String> totalTypes = csv(r.q("fetchDocTotalsWithTypes"));
        List<Map<String, Object>> cats = new ArrayList<>();
        for (Map<String, Object> c : store.categories) {
            Map<String, Object> cc = Json.copy(c);
            if (!totalTypes.isEmpty()) {
                long n = store.docs.values().stream().filter(d -> totalTypes.contains(String.valueOf(d.get("type")))
                        || (totalTypes.contains("CLASS") && "CLASS_INFO".equals(d.get("type"))))
                        .filter(d -> d.get("ownerId") == null
                        && Store.list(d.get("categoryIds")).contains(c.get("id"))).count();
                cc.put("docTotal", n);
                cc.put("docTotals", n);
            }
            cats.add(cc);
        }
        Map<String, String> q = new LinkedHashMap<>(r.q);
        q.remove("types");
        Map<String, Object> res = ok();
        List<Map<String, Object>> sorted = select(q, r, cats);
        res.put("categories", page(sorted, r.q, res));
        return res;
    }

    private Object collections(Req r) {
        Map<String, String> q = new LinkedHashMap<>(r.q);
        Map<String, Object> res = ok();
        List<Map<String, Object>> cols = page(select(q, r, new ArrayList<>(store.collections.values())), q, res);
        res.put("collections", Json.copy(cols));
        if (r.flag("fetchDocs")) {
            List<Map<String, Object>> docs = new ArrayList<>();
            for (Map<String, Object> c : cols) for (Object id : Store.list(c.get("idList"))) {
                Map<String, Object> d = store.docs.get(String.valueOf(id));
                if (d != null && visible(d, r) && !docs.contains(d)) docs.add(d);
            }
            res.put("docs", Json.copy(docs));
        }
        return res;
    }

    private Object collectionDocs(Req r, String id) {
        Map<String, Object> c = store.collections.get(id);
        if (c == null) throw new Answer(404, 404, "No collection " + id);
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Object i : Store.list(c.get("idList"))) {
            Map<String, Object> d = store.docs.get(String.valueOf(i));
            if (d != null && visible(d, r)) docs.add(d);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        List<Map<String, Object>> l = page(select(r.q, r, docs), r.q, res);
        Map<String, Object> out = docsAnswer(r, l);
        out.putAll(res);
        out.put("collection", Json.copy(c));
        return out;
    }

    // ------------------------------------------------ preferences

    /** POST [{type, userData}] sets the caller's preferences of the doc; DELETE ?types= removes them; GET lists them. */
    private Object docPreferences(Req r, String docId) {
        Map<String, Object> u = needUser(r);
        if (!store.docs.containsKey(docId)) throw new Answer(404, 404, "No doc " + docId);
        String uid = (String) u.get("id");
        Map<String, Object> res = ok();
        List<Object> out = new ArrayList<>();
        if (r.method.equals("DELETE")) {
            Set<String> types = csv(r.q("types"));
            for (Map<String, Object> in : r.items()) if (in.get("type") != null) types.add(in.get("type").toString());
            store.preferences.removeIf(p -> {
                boolean hit = uid.equals(p.get("userId")) && docId.equals(p.get("parentId")) && (types.isEmpty() || types.contains(p.get("type")));
                if (hit) out.add(Json.copy(p));
                return hit;
            });
        } else if (r.method.equals("POST") || r.method.equals("PUT")) {
            for (Map<String, Object> in : r.items()) {
                String type = String.valueOf(in.get("type"));
                if (!List.of("SEELATER", "PAUSED", "ALARM", "LESSONPLAYED").contains(type)) throw new Answer(400, 400, "Unknown preference type " + type);
                Map<String, Object> p = store.preference(uid, docId, type);
                if (p == null) {
                    p = new LinkedHashMap<>();
                    p.put("id", store.newId("SVCPref_"));
                    p.put("type", type);
                    p.put("parentId", docId);
                    p.put("userId", uid);
                    p.put("created", System.currentTimeMillis());
                    store.preferences.add(p);
                }
                Map<String, Object> ud = (Map<String, Object>) p.computeIfAbsent("userData", k -> new LinkedHashMap<>());
                if (in.get("userData") instanceof Map) ud.putAll((Map<String, Object>) in.get("userData"));
                p.put("updated", System.currentTimeMillis());
                out.add(Json.copy(p));
            }
        } else {
            for (Map<String, Object> p : store.preferences)
                if (uid.equals(p.get("userId")) && docId.equals(p.get("parentId")) && (r.q("types") == null || csv(r.q("types")).contains(p.get("type")))) out.add(Json.copy(p));
        }
        res.put("preferences", out);
        if (out.size() == 1) res.put("preference", out.get(0));
        return res;
    }

    private Object bucketPreferences(Req r) {
        Map<String, Object> u = needUser(r);
        Set<String> types = csv(r.q("types"));
        List<Map<String, Object>> prefs = new ArrayList<>();
        for (Map<String, Object> p : store.preferences)
            if (u.get("id").equals(p.get("userId")) && (types.isEmpty() || types.contains(p.get("type")))) prefs.add(p);
        Map<String, String> q = new LinkedHashMap<>(r.q);
        q.putIfAbsent("orderBy", "updated");
        q.putIfAbsent("orderDirection", "DESC");
        q.remove("types");
        Map<String, Object> res = ok();
        List<Map<String, Object>> l = page(select(q, r, prefs), q, res);
        res.put("preferences", Json.copy(l));
        if (r.flag("fetchParents")) {
            List<Map<String, Object>> parents = new ArrayList<>();
            for (Map<String, Object> p : l) {
                Map<String, Object> d = store.docs.get(String.valueOf(p.get("parentId")));
                if (d != null && !parents.contains(d)) parents.add(d);
            }
            res.put("parents", Json.copy(parents));
        }
        return res;
    }

    // ------------------------------------------------ logs, receipts, orders

    private Object logs(Req r) {
        if (r.method.equals("POST")) {
            List<Object> made = new ArrayList<>();
            for (Map<String, Object> in : r.items()) {
                in.remove("header");
                in.put("id", store.newId("SVCLog_"));
                if (r.user != null) in.put("userId", r.user.get("id"));
                in.put("created", System.currentTimeMillis());
                store.logs.add(in);
                made.add(Json.copy(in));
            }
            Map<String, Object> res = ok();
            res.put("logs", made);
            return res;
        }
        Map<String, Object> u = needUser(r);
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> l : store.logs) if (u.get("id").equals(l.get("userId"))) mine.add(l);
        Map<String, Object> res = ok();
        res.put("logs", Json.copy(page(mine, r.q, res)));
        return res;
    }

    private List<Map<String, Object>> receiptsOf(Map<String, Object> u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> d : store.docs.values())
            if ("RECEIPT".equals(d.get("type")) && u.get("id").equals(d.get("ownerId"))) l.add(d);
        return l;
    }

    private Object receipts(Req r) {
        Map<String, Object> u = needUser(r);
        Map<String, Object> res = ok();
        List<Map<String, Object>> l = receiptsOf(u);
        l.sort((a, b) -> cmp(b.get("created"), a.get("created")));
        l = page(l, r.q, res);
        res.put("receipts", Json.copy(l));
        if (r.flag("fetchParents")) res.put("parents", parentsOf(l, r));
        if (r.flag("fetchProducts")) {
            List<Map<String, Object>> products = new ArrayList<>();
            for (Map<String, Object> rc : l) {
                Map<String, Object> p = store.docs.get(String.valueOf(rc.get("productId")));
                if (p != null && !products.contains(p)) products.add(p);
            }
            res.put("products", Json.copy(products));
        }
        return res;
    }

    private Map<String, Object> product(Map<String, Object> body) {
        for (String k : List.of("productId", "sku", "id")) {
            Object v = body.get(k);
            if (v == null) continue;
            Map<String, Object> p = store.docs.get(v.toString());
            if (p != null && "PRODUCT".equals(p.get("type"))) return p;
            for (Map<String, Object> d : store.docs.values())
                if ("PRODUCT".equals(d.get("type")) && (v.toString().equals(path(d, "userData.productId")) || v.toString().equals(path(d, "userData.androidId")))) return d;
        }
        return null;
    }

    /**
     * A Google Play purchase (productId: the PRODUCT doc, classId, receiptCode: the order id,
     * userData.purchaseToken) becomes a RECEIPT doc of the user: ALL or CLASS (its class as
     * parentId) until its expiry. The answer's receipts list starts with it.
     */
    private Object googleReceipt(Req r) {
        Map<String, Object> u = needUser(r);
        Map<String, Object> body = r.obj();
        Map<String, Object> prod = product(body);
        if (prod == null) throw new Answer(400, 400, "Unknown product");
        Map<String, Object> in = body.get("userData") instanceof Map ? (Map<String, Object>) body.get("userData") : new LinkedHashMap<>();
        Map<String, Object> d = new LinkedHashMap<>();
        String id = store.newId("SVCReceipt_");
        long now = System.currentTimeMillis();
        d.put("id", id);
        d.put("type", "RECEIPT");
        d.put("subtype", prod.get("subtype"));
        d.put("ownerId", u.get("id"));
        d.put("productId", prod.get("id"));
        d.put("productName", prod.get("productName"));
        List<String> parents = parentIds(prod);
        Object classId = body.get("classId") != null ? body.get("classId") : parents.isEmpty() ? null : parents.get(0);
        if (classId != null) { d.put("parentId", classId); d.put("parentIds", new ArrayList<>(List.of(classId))); }
        Map<String, Object> ud = new LinkedHashMap<>(in);
        ud.put("productId", prod.get("id"));
        ud.put("price", path(prod, "userData.price"));
        ud.put("currency", path(prod, "userData.currency"));
        d.put("userData", ud);
        // the product's price is text in thousandths (as PurchaseActivity shows it); the receipt's a number
        Object price = path(prod, "userData.price");
        try { d.put("price", Double.parseDouble(String.valueOf(price)) / 1000); } catch (NumberFormatException e) { d.put("price", 0.0); }
        d.put("currency", path(prod, "userData.currency"));
        d.put("receiptCode", body.get("receiptCode"));
        d.put("bucketId", body.get("bucketId"));
        d.put("status", "PAID");
        d.put("orderDate", now);
        Object days = path(prod, "userData.days");
        d.put("expireDate", now + (days instanceof Number ? ((Number) days).longValue() : 30L) * 24 * 3600 * 1000);
        d.put("created", now);
        d.put("updated", now);
        store.docs.put(id, d);
        Map<String, Object> res = ok();
        List<Object> receipts = new ArrayList<>();
        receipts.add(Json.copy(d));
        for (Map<String, Object> other : receiptsOf(u)) if (other != d) receipts.add(Json.copy(other));
        res.put("receipts", receipts);
        res.put("receipt", Json.copy(d));
        return res;
    }

    /**
     * The web payment's prepare step: an order (status READY) for the products, answered as the
     * first of "receipts". It is kept apart from the receipts, so it makes no member paid.
     */
    private Object orderPrepare(Req r) {
        Map<String, Object> u = needUser(r);
        Map<String, Object> body = r.obj();
        List<Object> productIds = Store.list(body.get("productIds"));
        Map<String, Object> prod = product(productIds.isEmpty() ? body : Map.of("productId", productIds.get(0)));
        if (prod == null) throw new Answer(400, 400, "Unknown product");
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("id", store.newId("SVCOrder_"));
        order.put("type", "RECEIPT");
        order.put("subtype", prod.get("subtype"));
        order.put("status", "READY");
        order.put("ownerId", u.get("id"));
        order.put("productId", prod.get("id"));
        order.put("productName", prod.get("productName"));
        if (prod.get("parentId") != null) order.put("parentId", prod.get("parentId"));
        order.put("amount", body.get("amount"));
        order.put("currency", body.get("currency"));
        order.put("created", System.currentTimeMillis());
        store.orders.put((String) order.get("id"), order);
        Map<String, Object> res = ok();
        res.put("receipts", List.of(Json.copy(order)));
        return res;
    }
}
