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
        String host = String.valueOf(d.getOrDefault("filesHost", "https://files.example"));
        Map<String, Object> captions = (Map<String, Object>) d.getOrDefault("captions", new LinkedHashMap<>());
        for (Object o : list(d.get("videos"))) addVideo((Map<String, Object>) o, host, captions);
        Map<String, Object> t = (Map<String, Object>) d.get("texts");
        if (t != null) for (Map.Entry<String, Object> e : t.entrySet()) texts.put(e.getKey(), (String) e.getValue());
        // every file id the docs name is served as a small placeholder image, made here
        Map<String, Object> imgs = (Map<String, Object>) d.get("images");
        if (imgs != null) for (Map.Entry<String, Object> e : imgs.entrySet()) {
            files.put(e.getKey(), Placeholder.png(((Number) e.getValue()).intValue()));
            fileTypes.put(e.getKey(), "image/png");
        }
    }

    /**
     * A video of the Playback API from its seed (id, name, duration in ms): poster, sources (a DASH
     * manifest whose text/vtt adaptation sets name the captions, and an MP4), a caption track per
     * language of "captions" and the "thumbnails" track; the files they name are made here too.
     */
    private void addVideo(Map<String, Object> seed, String host, Map<String, Object> captions) {
        String id = (String) seed.get("id"), name = (String) seed.get("name");
        long duration = ((Number) seed.get("duration")).longValue();
        String base = host + "/static/";
        Map<String, Object> v = new LinkedHashMap<>(seed);
        v.put("description", name);
        v.put("long_description", name);
        v.put("poster", base + "poster_" + id + ".png");
        v.put("thumbnail", base + "poster_" + id + ".png");
        StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT" + duration / 1000
                + "S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n <Period id=\"0\">\n"
                + "  <AdaptationSet mimeType=\"video/mp4\" contentType=\"video\"><Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.4d401e\"><BaseURL>"
                + base + "video/" + id + ".mp4</BaseURL></Representation></AdaptationSet>\n");
        List<Object> tracks = new ArrayList<>();
        for (Map.Entry<String, Object> c : captions.entrySet()) {
            String lang = c.getKey(), file = "captions/" + id + "_" + lang + ".vtt";
            StringBuilder vtt = new StringBuilder("WEBVTT\n");
            int i = 0;
            for (Object line : list(c.getValue()))
                vtt.append(String.format("%n00:00:%02d.000 --> 00:00:%02d.000%n%s%n", i * 5, ++i * 5, String.valueOf(line).replace("{name}", name)));
            texts.put(file, vtt.toString());
            mpd.append("  <AdaptationSet mimeType=\"text/vtt\" lang=\"").append(lang).append("\"><Representation id=\"t_").append(lang)
                    .append("\" bandwidth=\"256\"><BaseURL>").append(base).append(file).append("</BaseURL></Representation></AdaptationSet>\n");
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("id", "tt_" + id + "_" + lang); t.put("src", base + file); t.put("srclang", lang); t.put("label", lang);
            t.put("kind", "captions"); t.put("mime_type", "text/vtt"); t.put("default", tracks.isEmpty());
            tracks.add(t);
        }
        StringBuilder thumbs = new StringBuilder("WEBVTT\n");
        // At most 60 cues of 5 s each are made, so a video longer than 300 s has thumbnails only
        // for its start; with a duration of 12000 ms the loop runs for i = 0, 1 and 2 (10000 <
        // 12000) and stops at i = 3, giving three cues.
        for (int i = 0; i * 5000L < duration && i < 60; i++)
            thumbs.append(String.format("%n00:%02d:%02d.000 --> 00:%02d:%02d.000%n%sthumbs_%s.png#xywh=0,0,16,16%n", i * 5 / 60, i * 5 % 60, (i + 1) * 5 / 60, (i + 1) * 5 % 60, base, id));
        texts.put("thumbnails/" + id + ".vtt", thumbs.toString());
        Map<String, Object> th = new LinkedHashMap<>();
        th.put("id", "tt_" + id + "_thumbnails"); th.put("src", base + "thumbnails/" + id + ".vtt"); th.put("label", "thumbnails");
        th.put("kind", "metadata"); th.put("mime_type", "text/vtt");
        tracks.add(th);
        texts.put("dash/" + id + ".mpd", mpd.append(" </Period>\n</MPD>\n").toString());
        // The MP4 that the sources and the DASH manifest name is stored as an empty string, so a
        // request for it serves no media bytes.
        texts.put("video/" + id + ".mp4", "");
        List<Object> sources = new ArrayList<>();
        Map<String, Object> dash = new LinkedHashMap<>();
        dash.put("src", base + "dash/" + id + ".mpd"); dash.put("type", "application/dash+xml");
        Map<String, Object> mp4 = new LinkedHashMap<>();
        mp4.put("src", base + "video/" + id + ".mp4"); mp4.put("container", "MP4"); mp4.put("type", "video/mp4");
        sources.add(dash); sources.add(mp4);
        v.put("sources", sources);
        v.put("text_tracks", tracks);
        videos.put(id, v);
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
        // The payload is decoded and accepted without checking the signature, expiry, issuer or
        // audience, all of which Firebase's ID-token verification checks; any token whose second
        // dot-separated part decodes to an object with "sub" or "user_id" passes.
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
