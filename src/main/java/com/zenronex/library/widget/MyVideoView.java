/*
 * Logs the video player's start, pause, resume and stopPlayback controls and forwards each to one
 * optional listener after the superclass has acted. Only calls made through these four methods are
 * reported; completion and errors are not passed to the listener.
 */
package com.zenronex.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class MyVideoView extends VideoView {
    String TAG = MyVideoView.class.getSimpleName();
    private VideoViewListener mVideoViewListener;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void start() {
        super.start();
        // isPlaying is read right after super.start(), so it can log false while the video is
        // still preparing.
        Log.i(TAG, "+ start(): " + isPlaying());
        if (mVideoViewListener != null) {
            mVideoViewListener.onStart();
        }
    }

    @Override
    public void pause() {
        super.pause();
        Log.i(TAG, "+ pause(): ");
        if (mVideoViewListener != null) {
            mVideoViewListener.onPause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        Log.i(TAG, "+ resume(): ");
        if (mVideoViewListener != null) {
            mVideoViewListener.onResume();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        Log.i(TAG, "+ stopPlayback(): ");
        if (mVideoViewListener != null) {
            mVideoViewListener.onStopPlayback();
        }
    }

    /**
     * Replaces any earlier listener; null stops the notifications.
     */
    public void setVideoViewListener(VideoViewListener mVideoViewListener) {
        this.mVideoViewListener = mVideoViewListener;
    }

    /**
     * Each callback runs on the thread that called the matching control method, after the
     * superclass call has returned.
     */
    public interface VideoViewListener {
        void onStart();

        void onPause();

        void onResume();

        void onStopPlayback();
    }
}
