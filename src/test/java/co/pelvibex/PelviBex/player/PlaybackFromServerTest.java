/*
 * Asks Brightcove's Catalog for videos by account, policy key and id, and checks the answer: the
 * lesson video's id, duration, still image, DASH source, three caption sources and one preview
 * thumbnail, or an HTTP 401 or 404 message for a bad policy or id. It also reads the video's DASH
 * manifest directly and fetches each text/vtt track's file to check that it is WebVTT with at
 * least one cue timing.
 */
package co.pelvibex.PelviBex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Video;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Brightcove stand-in's Catalog and the vertical player's caption list read the videos of the
 * backend stand-in (stubs/server) through the Playback API path and its DASH manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackFromServerTest {
    /**
     * Every Catalog here is built with this account; POLICY is the key the server accepts, and
     * aWrongPolicyOrVideoIsAnError swaps in another one to get an error.
     */
    private static final String ACCOUNT = "6000000000001", POLICY = "BCpkPublicPolicy001";

    /**
     * Returns the Video on success, the error message String on failure, or null if neither
     * arrived in time, which is why the return type is Object.
     */
    private static Object find(String policy, String videoId) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        new Catalog(new EventEmitter(), ACCOUNT, policy).findVideoByID(videoId, new VideoListener() {
            @Override public void onVideo(Video video) { result.set(video); }
            @Override public void onError(String message) { result.set(message); }
        });
        // At most 200 rounds of 25 ms, about 5 s of sleep in all: the sleep gives the request
        // time, and idling the main looper runs the callbacks it posted there.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void catalogFindsTheLessonVideo() throws Exception {
        Video video = (Video) find(POLICY, "6000000000002");
        assertEquals("6000000000002", video.getId());
        assertEquals(312000, video.getDuration());
        assertNotNull(video.getStillImageUri());
        assertTrue(video.getSourceCollections().containsKey(DeliveryType.DASH));
        assertEquals(3, ((List<?>) video.getProperties().get(Video.Fields.CAPTION_SOURCES)).size());
        assertEquals(1, video.getPreviewThumbnailSources().size());
    }

    @Test
    public void aWrongPolicyOrVideoIsAnError() throws Exception {
        // String.valueOf turns a timed-out null into "null", so a timeout fails the assertion
        // instead of throwing.
        assertTrue(String.valueOf(find("not-a-policy", "6000000000002")).startsWith("HTTP 401"));
        assertTrue(String.valueOf(find(POLICY, "no-such-video")).startsWith("HTTP 404"));
    }

    @Test
    public void theDashManifestNamesACaptionFilePerLanguage() throws Exception {
        Elements tracks = Jsoup.connect("https://files.example/static/dash/6000000000002.mpd").get()
                .getElementsByAttributeValue("mimeType", "text/vtt");
        assertEquals(3, tracks.size());
        for (Element track : tracks) {
            String url = track.getElementsByTag("BaseUrl").text();
            // ignoreContentType lets Jsoup read a body that is neither HTML nor XML; without it
            // Jsoup refuses the text/vtt response.
            String vtt = Jsoup.connect(url).ignoreContentType(true).execute().body();
            assertTrue(track.attr("lang") + ": " + vtt, vtt.startsWith("WEBVTT") && vtt.contains(" --> "));
        }
    }
}
