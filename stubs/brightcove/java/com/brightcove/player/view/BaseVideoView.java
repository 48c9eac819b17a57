// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brightcove.player.captioning.ClosedCaptioningController;
import com.brightcove.player.display.VideoDisplayComponent;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.HashMap;
import java.util.Map;

/**
 * A video view that renders nothing but keeps a player's state and drives its
 * {@link EventEmitter}: add(video) sets the source (DID_SET_SOURCE, DID_SET_VIDEO,
 * READY_TO_PLAY); PLAY, PAUSE, SEEK_TO and STOP requests (from start, pause, seekTo, stopPlayback
 * or emitted by anyone) answer DID_PLAY, DID_PAUSE, DID_SEEK_TO and DID_STOP; while playing, the
 * playhead advances with the main looper's clock (times the display's playback speed) and
 * PROGRESS is emitted every {@value #PROGRESS_INTERVAL_MS} ms; at the video's duration it stops
 * with COMPLETED. Times are milliseconds.
 */
public class BaseVideoView extends FrameLayout {
    static final int PROGRESS_INTERVAL_MS = 500;

    private final EventEmitter eventEmitter = new EventEmitter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ClosedCaptioningController closedCaptioningController = new ClosedCaptioningController();
    private VideoDisplayComponent videoDisplay;
    private BrightcoveMediaController mediaController;

    private Video currentVideo;
    private boolean playing;
    private boolean playWhenReady;
    private int basePosition;
    private long baseUptime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            int position = getCurrentPosition();
            int duration = getDuration();
            if (duration > 0 && position >= duration) {
                basePosition = duration;
                playing = false;
                eventEmitter.emit(EventType.PROGRESS, props(duration));
                eventEmitter.emit(EventType.COMPLETED, props(duration));
            } else {
                eventEmitter.emit(EventType.PROGRESS, props(position));
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoDisplay = createVideoDisplay(context, eventEmitter);
        eventEmitter.on(EventType.PLAY, this::onPlay);
        eventEmitter.on(EventType.PAUSE, this::onPause);
        eventEmitter.on(EventType.SEEK_TO, this::onSeekTo);
        eventEmitter.on(EventType.STOP, this::onStop);
    }

    /** The display this view uses; subclasses give their own. */
    protected VideoDisplayComponent createVideoDisplay(Context context, EventEmitter eventEmitter) {
        return new VideoDisplayComponent(context, eventEmitter);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public VideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }

    public ClosedCaptioningController getClosedCaptioningController() {
        return closedCaptioningController;
    }

    public void setClosedCaptioningEnabled(boolean enabled) {
        closedCaptioningController.setCaptionsEnabled(enabled);
    }

    public void setMediaController(BrightcoveMediaController controller) {
        if (mediaController == controller) return;
        if (mediaController != null) mediaController.detach();
        mediaController = controller;
    }

    public BrightcoveMediaController getBrightcoveMediaController() {
        return mediaController;
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    /** Sets video as the source (the view holds one video at a time). */
    public void add(Video video) {
        // In the real SDK, add appends the video to the view's playlist; this stub holds one video
        // and replaces it. It pauses the clock first so that a pending tick stops, then rewinds
        // the playhead to 0.
        if (playing) pauseClock();
        currentVideo = video;
        basePosition = 0;
        Map<String, Object> properties = props(0);
        // The chosen Source only travels in the DID_SET_SOURCE properties, and its URL is never
        // opened. The real SDK loads the source into its player.
        properties.put(Event.SOURCE, pickSource(video));
        eventEmitter.emit(EventType.DID_SET_SOURCE, properties);
        eventEmitter.emit(EventType.DID_SET_VIDEO, props(0));
        eventEmitter.emit(EventType.READY_TO_PLAY, props(0));
        if (playWhenReady) {
            playWhenReady = false;
            start();
        }
    }

    /** Drops the video and resets the playhead, without events. */
    public void clear() {
        if (playing) pauseClock();
        playWhenReady = false;
        currentVideo = null;
        basePosition = 0;
    }

    public void start() {
        eventEmitter.emit(EventType.PLAY, props(getCurrentPosition()));
    }

    public void pause() {
        eventEmitter.emit(EventType.PAUSE, props(getCurrentPosition()));
    }

    public void seekTo(int positionMs) {
        Map<String, Object> properties = props(getCurrentPosition());
        properties.put(Event.SEEK_POSITION, positionMs);
        eventEmitter.emit(EventType.SEEK_TO, properties);
    }

    public void stopPlayback() {
        eventEmitter.emit(EventType.STOP, props(getCurrentPosition()));
    }

    public boolean canPause() {
        return playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getDuration() {
        return currentVideo == null ? 0 : currentVideo.getDuration();
    }

    public int getCurrentPosition() {
        if (!playing) return basePosition;
        // The real SDK reads the playhead from its underlying player. This stub plays no media: it
        // adds to basePosition the uptime since baseUptime, scaled by the display's playback
        // speed. For example, basePosition 2000 with 1500 ms elapsed at speed 2 gives 5000, capped
        // at the duration when one is known.
        long elapsed = (long) ((SystemClock.uptimeMillis() - baseUptime) * videoDisplay.getPlaybackSpeed());
        long position = basePosition + elapsed;
        int duration = getDuration();
        return (int) (duration > 0 ? Math.min(position, duration) : position);
    }

    private void onPlay(Event event) {
        if (currentVideo == null) {
            playWhenReady = true;
            return;
        }
        if (playing) return;
        if (getDuration() > 0 && basePosition >= getDuration()) basePosition = 0;
        playing = true;
        baseUptime = SystemClock.uptimeMillis();
        eventEmitter.emit(EventType.DID_PLAY, props(basePosition));
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PROGRESS_INTERVAL_MS);
    }

    private void onPause(Event event) {
        playWhenReady = false;
        if (!playing) return;
        pauseClock();
        eventEmitter.emit(EventType.DID_PAUSE, props(basePosition));
    }

    private void onSeekTo(Event event) {
        Object value = event.getProperties().get(Event.SEEK_POSITION);
        if (!(value instanceof Number)) return;
        int target = Math.max(0, ((Number) value).intValue());
        if (getDuration() > 0) target = Math.min(target, getDuration());
        basePosition = target;
        baseUptime = SystemClock.uptimeMillis();
        eventEmitter.emit(EventType.DID_SEEK_TO, props(target));
    }

    private void onStop(Event event) {
        playWhenReady = false;
        if (playing) pauseClock();
        basePosition = 0;
        eventEmitter.emit(EventType.DID_STOP, props(0));
    }

    private void pauseClock() {
        basePosition = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(tick);
    }

    private Map<String, Object> props(int position) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(Event.PLAYHEAD_POSITION, position);
        properties.put(Event.DURATION, getDuration());
        if (currentVideo != null) properties.put(Event.VIDEO, currentVideo);
        return properties;
    }

    private static Source pickSource(Video video) {
        for (DeliveryType type : new DeliveryType[]{DeliveryType.DASH, DeliveryType.HLS, DeliveryType.MP4, DeliveryType.UNKNOWN}) {
            SourceCollection collection = video.getSourceCollections().get(type);
            if (collection != null && !collection.getSources().isEmpty()) {
                return collection.getSources().iterator().next();
            }
        }
        return null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        eventEmitter.emit(EventType.CONFIGURATION_CHANGED);
    }

    /** When the hosting activity is going away, stops the clock and frees the display. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            if (playing) pauseClock();
            videoDisplay.release();
        }
    }
}
