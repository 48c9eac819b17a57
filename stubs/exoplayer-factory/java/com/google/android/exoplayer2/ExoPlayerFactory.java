// A stand-in for ExoPlayer's ExoPlayerFactory (gone from the served ExoPlayer 2.14.2; not the real class).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/** Makes a SimpleExoPlayer through the served SimpleExoPlayer.Builder. */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
