package co.pelvibex.PelviBex.player.brightcove

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log

import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.brightcove.player.event.EventType
import com.brightcove.player.view.BaseVideoView

/**
 * Base of the lesson and teaser players: a PelviBexActivity around one Brightcove video view.
 * The subclass sets its layout and brightcoveVideoView before super.onCreate; from then on the
 * activity's lifecycle reaches the view's EventEmitter the way a Brightcove player activity
 * forwards it: a pause pauses the video (and a resume plays it again if it was playing), a
 * configuration change is emitted as CONFIGURATION_CHANGED, and the display is released with the
 * activity.
 */
open class BrightcovePlayerActivity : PelviBexActivity() {

    lateinit var brightcoveVideoView: BaseVideoView

    // Set when onPause paused a playing video, so onResume starts it again.
    private var resumeOnStart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Every lifecycle callback below works on the view, so it has to exist from here on.
        check(::brightcoveVideoView.isInitialized) {
            "${javaClass.simpleName}: brightcoveVideoView must be set before super.onCreate"
        }
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (resumeOnStart) {
            resumeOnStart = false
            Log.e(TAG, "+ onResume(): resuming playback at ${brightcoveVideoView.currentPosition}")
            brightcoveVideoView.start()
        }
    }

    /**
     * The paused position stays in the view, so a subclass still reads it in onDestroy (the
     * lesson players log it as the STOP time).
     */
    override fun onPause() {
        super.onPause()
        if (brightcoveVideoView.isPlaying) {
            resumeOnStart = !isFinishing
            brightcoveVideoView.pause()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        brightcoveVideoView.eventEmitter.emit(EventType.CONFIGURATION_CHANGED, mutableMapOf<String, Any>("configuration" to newConfig))
    }

    override fun onDestroy() {
        super.onDestroy()
        resumeOnStart = false
        brightcoveVideoView.videoDisplay.release()
    }
}
