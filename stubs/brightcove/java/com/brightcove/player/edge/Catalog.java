// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.edge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.captioning.PreviewThumbnailFormat;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks videos up in the Playback API: GET
 * https://edge.api.brightcove.com/playback/v1/accounts/{account}/videos/{id} with the header
 * "Authorization: BCOV-Policy {policy}", off the main thread; the listener is called on the main
 * thread.
 */
public class Catalog {
    static final String BASE_URL = "https://edge.api.brightcove.com/playback/v1";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "catalog");
        t.setDaemon(true);
        return t;
    });

    private final EventEmitter eventEmitter;
    private final String account;
    private final String policy;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Catalog(EventEmitter eventEmitter, String account, String policy) {
        this.eventEmitter = eventEmitter;
        this.account = account;
        this.policy = policy;
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        EXECUTOR.execute(() -> {
            Video video = null;
            String error;
            try {
                String url = BASE_URL + "/accounts/" + Uri.encode(account) + "/videos/" + Uri.encode(videoId);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Authorization", "BCOV-Policy " + policy);
                connection.setRequestProperty("Accept", "application/json");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : readAll(in);
                connection.disconnect();
                if (code == 200) {
                    video = toVideo(new JSONObject(body));
                    error = null;
                } else {
                    error = "HTTP " + code + ": " + errorMessage(body);
                }
            } catch (Exception e) {
                error = e.toString();
            }
            final Video found = video;
            final String message = error;
            mainHandler.post(() -> {
                if (found != null) {
                    listener.onVideo(found);
                } else {
                    listener.onError(message);
                }
            });
        });
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The Playback API answers errors as [{"error_code": ..., "message": ...}]. */
    private static String errorMessage(String body) {
        try {
            JSONArray errors = new JSONArray(body);
            JSONObject first = errors.getJSONObject(0);
            return first.optString("error_code") + " " + first.optString("message");
        } catch (Exception e) {
            return body;
        }
    }

    /**
     * This stub reads only id, name, description, long_description, duration, poster, sources and
     * text tracks. Other Playback API fields, such as cue_points and custom_fields, are dropped,
     * whereas the Brightcove SDK's own parsing carries them into the Video.
     */
    static Video toVideo(JSONObject json) {
        String poster = json.optString("poster", null);
        URI posterUri = null;
        try {
            posterUri = poster == null || poster.isEmpty() ? null : new URI(poster);
        } catch (Exception ignored) {
            // an unreadable poster URL is left out
        }
        Video video = new Video(json.optString("id"), json.optString("name", null),
                json.optString("description", null), json.optString("long_description", null),
                json.optInt("duration", 0), posterUri);

        JSONArray sources = json.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null || source.optString("src", "").isEmpty()) continue;
            video.addSource(new Source(source.optString("src"),
                    DeliveryType.fromMimeType(source.optString("type", null), source.optString("container", null))));
        }

        JSONArray tracks = json.optJSONArray("text_tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track == null) continue;
            String src = trackSource(track);
            if (src == null) continue;
            String kind = track.optString("kind", "");
            if ("thumbnails".equals(track.optString("label", ""))) {
                video.addPreviewThumbnailSource(new PreviewThumbnailFormat(Uri.parse(src)));
            } else if ("captions".equals(kind) || "subtitles".equals(kind)) {
                video.addCaptionSource(Uri.parse(src), new BrightcoveCaptionFormat(
                        track.optString("mime_type", "text/vtt"), track.optString("srclang", null)));
            }
        }
        return video;
    }

    /** A text track's own src, else the first of its sources (https preferred). */
    private static String trackSource(JSONObject track) {
        String src = track.optString("src", "");
        JSONArray sources = track.optJSONArray("sources");
        if (src.isEmpty() && sources != null) {
            for (int i = 0; i < sources.length(); i++) {
                String candidate = sources.optJSONObject(i) == null ? "" : sources.optJSONObject(i).optString("src", "");
                if (!candidate.isEmpty() && (src.isEmpty() || candidate.startsWith("https"))) {
                    src = candidate;
                }
            }
        }
        return src.isEmpty() ? null : src;
    }

    /** Builds a {@link Catalog} for an account and policy key. */
    public static class Builder {
        private final EventEmitter eventEmitter;
        private final String account;
        private String policy;

        public Builder(EventEmitter eventEmitter, String account) {
            this.eventEmitter = eventEmitter;
            this.account = account;
        }

        public Builder setPolicy(String policy) {
            this.policy = policy;
            return this;
        }

        public Catalog build() {
            return new Catalog(eventEmitter, account, policy);
        }
    }
}
