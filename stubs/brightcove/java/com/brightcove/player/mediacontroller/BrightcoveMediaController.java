// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.view.BaseVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Inflates a controller layout into the video view (the view then uses this controller) and keeps
 * its seek bar (the first {@link BrightcoveSeekBar}) and the current_time / end_time texts in step
 * with the playhead. Shown at first and on "showMediaControls"; hidden on "hideMediaControls" and
 * {@value #HIDE_DELAY_MS} ms after a show while playing.
 */
public class BrightcoveMediaController {
    static final int HIDE_DELAY_MS = 3000;

    private final BaseVideoView videoView;
    private final View root;
    private final BrightcoveSeekBar seekBar;
    private final BrightcoveControlBar controlBar;
    private final TextView currentTime;
    private final TextView endTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> types = new ArrayList<>();
    private final List<Integer> tokens = new ArrayList<>();
    private final Runnable autoHide = this::hide;
    private boolean showing = true;

    public BrightcoveMediaController(BaseVideoView videoView, int layoutId) {
        this.videoView = videoView;
        root = LayoutInflater.from(videoView.getContext()).inflate(layoutId, videoView, false);
        videoView.addView(root);
        seekBar = find(root, BrightcoveSeekBar.class);
        controlBar = find(root, BrightcoveControlBar.class);
        currentTime = root.findViewById(R.id.current_time);
        endTime = root.findViewById(R.id.end_time);
        if (seekBar != null) seekBar.eventEmitter = videoView.getEventEmitter();

        EventListener update = event -> update(event);
        listen(EventType.DID_SET_SOURCE, update);
        listen(EventType.PROGRESS, update);
        listen(EventType.DID_SEEK_TO, update);
        listen(EventType.DID_STOP, update);
        listen(EventType.COMPLETED, update);
        listen(EventType.DID_PLAY, event -> scheduleHide());
        listen(EventType.DID_PAUSE, event -> show());
        listen(EventType.SHOW_MEDIA_CONTROLS, event -> show());
        listen(EventType.HIDE_MEDIA_CONTROLS, event -> hide());
        videoView.setMediaController(this);
    }

    public BrightcoveSeekBar getBrightcoveSeekBar() {
        return seekBar;
    }

    public BrightcoveControlBar getBrightcoveControlBar() {
        return controlBar;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        showing = true;
        root.setVisibility(View.VISIBLE);
        scheduleHide();
    }

    public void hide() {
        handler.removeCallbacks(autoHide);
        showing = false;
        root.setVisibility(View.INVISIBLE);
    }

    /** True on a television (leanback) device. */
    public static boolean checkTvMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Called by the video view when another controller replaces this one. */
    public void detach() {
        handler.removeCallbacks(autoHide);
        for (int i = 0; i < tokens.size(); i++) {
            videoView.getEventEmitter().off(types.get(i), tokens.get(i));
        }
        tokens.clear();
        types.clear();
        videoView.removeView(root);
        if (seekBar != null) seekBar.eventEmitter = null;
    }

    private void listen(String type, EventListener listener) {
        types.add(type);
        tokens.add(videoView.getEventEmitter().on(type, listener));
    }

    private void scheduleHide() {
        handler.removeCallbacks(autoHide);
        if (videoView.isPlaying()) handler.postDelayed(autoHide, HIDE_DELAY_MS);
    }

    private void update(Event event) {
        Object position = event.getProperties().get(Event.PLAYHEAD_POSITION);
        int playhead = position instanceof Integer ? (Integer) position : videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        if (seekBar != null && !seekBar.dragging) {
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(playhead);
        }
        if (currentTime != null) currentTime.setText(format(playhead));
        if (endTime != null) endTime.setText(format(duration));
    }

    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
