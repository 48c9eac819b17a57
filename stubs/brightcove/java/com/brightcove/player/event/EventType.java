// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.event;

/** The event type names the project listens for or emits. */
public final class EventType {
    private EventType() {
    }

    public static final String CONFIGURATION_CHANGED = "configurationChanged";
    public static final String DID_SET_SOURCE = "didSetSource";
    public static final String DID_SET_VIDEO = "didSetVideo";
    public static final String READY_TO_PLAY = "readyToPlay";
    public static final String PLAY = "play";
    public static final String DID_PLAY = "didPlay";
    public static final String PAUSE = "pause";
    public static final String DID_PAUSE = "didPause";
    public static final String SEEK_TO = "seekTo";
    public static final String DID_SEEK_TO = "didSeekTo";
    public static final String STOP = "stop";
    public static final String DID_STOP = "didStop";
    public static final String PROGRESS = "progress";
    public static final String COMPLETED = "completed";
    public static final String BUFFERING_STARTED = "bufferingStarted";
    public static final String BUFFERING_COMPLETED = "bufferingCompleted";
    public static final String SELECT_CLOSED_CAPTION_TRACK = "selectClosedCaptionTrack";
    public static final String SHOW_MEDIA_CONTROLS = "showMediaControls";
    public static final String HIDE_MEDIA_CONTROLS = "hideMediaControls";
}
