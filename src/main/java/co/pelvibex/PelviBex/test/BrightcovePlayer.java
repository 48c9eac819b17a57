/*
 * Landscape lesson-player screen that asks the Brightcove catalog for one video by ID, using
 * account and policy IDs read from Setting. When the catalog callback delivers the video, it plays
 * in the inherited video view.
 */
package co.pelvibex.PelviBex.test;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import co.pelvibex.PelviBex.R;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.zenronex.library.util.Setting;

public class BrightcovePlayer extends com.brightcove.player.view.BrightcovePlayer {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.lesson_player_landscape_activity);
        // The inherited brightcoveVideoView field is filled before super.onCreate so the base
        // activity already has the view when it runs.
        brightcoveVideoView = (BrightcoveExoPlayerVideoView) findViewById(R.id.brightcove_video_view);

        super.onCreate(savedInstanceState);

        EventEmitter eventEmitter = brightcoveVideoView.getEventEmitter();
        String accountId = Setting.getString("accountId_private");
        String policyId = Setting.getString("policyId_private");
        // The catalog reports through the view's event emitter, and findVideoByID answers later
        // through the listener rather than returning the video.
        Catalog catalog = new Catalog(eventEmitter, accountId, policyId);
        catalog.findVideoByID("6164149885001", new VideoListener() {
            @Override
            public void onVideo(Video video) {
                Log.v(TAG, "onVideo: video = " + video);
                // Playback starts only after the video is added; nothing plays if the lookup never
                // reaches onVideo.
                brightcoveVideoView.add(video);
                brightcoveVideoView.start();
            }
        });
    }

    /** The layout's title buttons call onClick (android:onClick); the close button closes this screen. */
    public void onClick(View v) {
        if (v.getId() == R.id.titleLeftBtn0) finish();
    }
}
