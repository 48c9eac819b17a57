/*
 * STAND-IN for the app's backend (not the real service): the in-memory store of the backend
 * stand-in, seeded at start from stubs/server/data.json. Docs (every typed item: masters, classes,
 * lessons, banners, notes, inquiries, receipts ...), categories, collections, preferences, users,
 * sessions, files and logs live here; BackendServer reads and changes them.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unchecked")
final class Store {
    /** Types a user makes: only their owner reads them. */
    static final List<String> PRIVATE_TYPES = List.of("MEMO", "HIGHLIGHT", "INQUIRY", "RECEIPT");

    final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();
    final List<Map<String, Object>> categories = new ArrayList<>();
    final Map<String, Map<String, Object>> collections = new LinkedHashMap<>();
    final List<Map<String, Object>> preferences = new ArrayList<>();
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileTypes = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    final List<Map<String, Object>> logs = new ArrayList<>();
    final List<Map<String, Object>> devices = new ArrayList<>();
    final List<Map<String, Object>> brightcoveConfig = new ArrayList<>();
    final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
    final Map<String, String> texts = new LinkedHashMap<>();
    private final AtomicLong seq = new AtomicLong(900000000000000L);

    Store(Path data) throws Exception {
        Map<String, Object> d = Json.obj(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        for (Object o : list(d.get("docs"))) {
            Map<String, Object> doc = (Map<String, Object>) o;
            doc.putIfAbsent("created", now);
            doc.putIfAbsent("updated", now);
            doc.putIfAbsent("published", true);
            List<Object> parents = list(doc.get("parentIds"));
            if (!parents.isEmpty()) doc.putIfAbsent("parentId", parents.get(0));
            docs.put((String) doc.get("id"), doc);
        }
        for (Object o : list(d.get("categories"))) categories.add((Map<String, Object>) o);
        for (Object o : list(d.get("collections"))) collections.put((String) ((Map<String, Object>) o).get("id"), (Map<String, Object>) o);
        for (Object o : list(d.get("brightcove"))) brightcoveConfig.add((Map<String, Object>) o);
        for (Object o : list(d.get("videos"))) videos.put((String) ((Map<String, Object>) o).get("id"), (Map<String, Object>) o);
        Map<String, Object> t = (Map<String, Object>) d.get("texts");
        if (t != null) for (Map.Entry<String, Object> e : t.entrySet()) texts.put(e.getKey(), (String) e.getValue());
        // every file id the docs name is served as a small placeholder image, made here
        Map<String, Object> imgs = (Map<String, Object>) d.get("images");
        if (imgs != null) for (Map.Entry<String, Object> e : imgs.entrySet()) {
            files.put(e.getKey(), Placeholder.png(((Number) e.getValue()).intValue()));
            fileTypes.put(e.getKey(), "image/png");
        }
    }

    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    String newId(String prefix) { return prefix + seq.incrementAndGet(); }

    synchronized Map<String, Object> userOfToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String uid = sessions.get(authorization.substring(7).trim());
        return uid == null ? null : users.get(uid);
    }

    /** The payload of the Firebase Auth stand-in's unsigned JWT (header.payload.), or null. */
    static Map<String, Object> idTokenClaims(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Map<String, Object> claims = Json.obj(json);
            return claims.get("sub") != null || claims.get("user_id") != null ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    synchronized String openSession(String uid) {
        String token = "at-" + UUID.randomUUID();
        sessions.put(token, uid);
        return token;
    }

    synchronized void closeSessions(String uid) { sessions.values().removeIf(uid::equals); }

    synchronized Map<String, Object> preference(String uid, String docId, String type) {
        for (Map<String, Object> p : preferences)
            if (uid.equals(p.get("userId")) && docId.equals(p.get("parentId")) && type.equals(p.get("type"))) return p;
        return null;
    }
}
