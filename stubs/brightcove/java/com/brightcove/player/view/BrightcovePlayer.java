// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.view;

import android.app.Activity;

/**
 * An activity around one video view: a subclass sets {@link #brightcoveVideoView} before
 * super.onCreate; the view is paused with the activity and stopped when it is destroyed.
 */
public class BrightcovePlayer extends Activity {
    protected BaseVideoView brightcoveVideoView;

    @Override
    protected void onPause() {
        super.onPause();
        if (brightcoveVideoView != null && brightcoveVideoView.isPlaying()) {
            brightcoveVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (brightcoveVideoView != null) {
            brightcoveVideoView.stopPlayback();
            brightcoveVideoView.getVideoDisplay().release();
        }
        super.onDestroy();
    }
}
