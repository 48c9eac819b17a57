/*
 * Plays one video full screen in landscape with ExoPlayer. Once the activity is started it builds
 * the player and reads the URL, start position, volume, title and a result receiver from the
 * launching intent's extras. When the user leaves through back or the back button, it reports the
 * position and volume to that receiver. The player is created only in initPlayer, and the resume,
 * pause, destroy and result paths all assume it already exists.
 */
package co.pelvibex.PelviBex.player.exoplayer2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.checkbox.MaterialCheckBox
import com.zenronex.library.util.Setting

import kotlinx.coroutines.launch

class ExoPlayerLandscapeActivity : PelviBexActivity() {
    /**
     * Assigned only in initPlayer, so every method that reads it depends on initPlayer having run
     * first.
     */
    private lateinit var player: SimpleExoPlayer
    private lateinit var factory: DefaultDataSourceFactory
    /**
     * Intent extras, kept so that the receiver, doc and playback values below can be read from
     * them.
     */
    private var args: Bundle? = null
    private var receiver: ResultReceiver? = null
    private var doc: Bundle? = null

    private var currentWindowIndex = 0
    /**
     * Start offset read from the extras. It is used on the first STATE_READY and then reset to 0,
     * so later ready transitions do not seek back.
     */
    private var currentPosition: Long = 0
    /**
     * Volume restored on unmute. It is overwritten with the player's volume each time mute is
     * switched on, and sent back in sendResult.
     */
    private var defaultVolume: Float = 0F
    private var currentVolume: Float = 0F

    /**
     * Waits for the STARTED state, so initPlayer runs after onCreate has set the layout that its
     * findViewById calls need.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                initPlayer()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exoplayer_landscape_activity)
    }

    override fun onResume() {
        super.onResume()
        resumePlayer()
    }

    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    /**
     * The result is sent after super returns, and it still reads from the player.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        sendResult()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Hides the soft keyboard for any click, but only backBtn acts: it sends the result and then
     * closes the screen.
     */
    fun onClick(v: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = findViewById<View>(android.R.id.content)
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)

        val id = v.id
        if (id == R.id.backBtn) {
            sendResult()
            finish()
        }
    }

    /**
     * Does nothing when no receiver was passed. Otherwise it sends the position in milliseconds,
     * the current volume and the saved unmute volume under Key.RESULT_PLAYER_FULL_SCREEN.
     */
    private fun sendResult() {
        receiver?.let {
            Bundle().run {
                putLong("position", player.currentPosition)
                putFloat("volume", player.volume)
                putFloat("defaultVolume", defaultVolume)
                it.send(Key.RESULT_PLAYER_FULL_SCREEN, this)
            }
        }
    }

    internal fun initPlayer() {
        try {
            val userAgent = Util.getUserAgent(context, context.applicationInfo.packageName)
            // Uses default connect and read timeouts, and the final true lets redirects cross
            // between http and https.
            val httpDataSourceFactory =
                DefaultHttpDataSourceFactory(userAgent, null,
                    DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                    DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true)
            // Wraps the HTTP factory so that non-network URIs such as files or content URIs can
            // also be read.
            factory = DefaultDataSourceFactory(context, null, httpDataSourceFactory)
            player = ExoPlayerFactory.newSimpleInstance(context, DefaultTrackSelector())
            player.addListener(object : Player.EventListener {
                override fun onTimelineChanged(
                    timeline: Timeline,
                    reason: Int,
                ) {
                }

                override fun onTracksChanged(
                    trackGroups: TrackGroupArray,
                    trackSelections: TrackSelectionArray,
                ) {
                }

                override fun onLoadingChanged(
                    isLoading: Boolean,
                ) {
                }

                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int,
                ) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            Log.e(TAG, "onPlayerStateChanged: STATE_IDLE")
                        }
                        Player.STATE_BUFFERING -> {
                            Log.e(TAG, "onPlayerStateChanged: STATE_BUFFERING")
                        }
                        Player.STATE_READY -> {
                            Log.e(TAG, "onPlayerStateChanged: STATE_READY")
                            // Seeks only once. For example, position 30000 in the extras seeks to
                            // 30 s in window 0 when the player first becomes ready, then is
                            // cleared so that later rebuffering does not jump back.
                            if (currentPosition != 0L) {
                                player.seekTo(currentWindowIndex, currentPosition)
                                currentPosition = 0L
                            }
                        }
                        Player.STATE_ENDED -> {
                            Log.e(TAG, "onPlayerStateChanged: STATE_ENDED")
                        }
                        else -> {

                        }
                    }
                }

                override fun onRepeatModeChanged(
                    repeatMode: Int,
                ) {
                }

                override fun onShuffleModeEnabledChanged(
                    shuffleModeEnabled: Boolean,
                ) {
                }

                override fun onPlayerError(
                    error: ExoPlaybackException,
                ) {
                }

                override fun onPositionDiscontinuity(
                    reason: Int,
                ) {
                }

                override fun onPlaybackParametersChanged(
                    playbackParameters: PlaybackParameters,
                ) {
                }

                override fun onSeekProcessed() {
                }
            })
            val playerView = findViewById<PlayerView>(R.id.playerView)
            playerView.player = player
            // Checking the box mutes the player and unchecking it restores defaultVolume.
            playerView.findViewById<CheckBox>(R.id.muteBtn).setOnCheckedChangeListener { _, isChecked -> mutePlayer(isChecked) }
            playerView.findViewById<View>(R.id.shrinkBtn).setOnClickListener { finish() }

            args = intent.extras
            // Without extras the player stays built but nothing is prepared, so no media plays.
            args ?: return
            args?.getParcelable<ResultReceiver>("receiver").also { receiver = it }
            doc = args?.getBundle("doc")
            var title: String? = null
            // Picks the language key for the title, falling back to Key.Language.kr.
            val language = Setting.getString("language", Key.Language.kr.toString())
            doc?.let {
                // The title bundle is keyed by language code, and the title becomes null if doc,
                // title or that language entry is missing.
                title = it.getBundle("title")?.getString(language)
            }
            setTitleBar(title)

            args?.let { arg->
                currentPosition = arg.getLong("position", 0L)
                // Falls back to 100 when the extras carry no defaultVolume.
                defaultVolume = arg.getFloat("defaultVolume", 100F)
                // A missing volume reads as 0, which checks the mute box and so mutes the player
                // through the listener. Any other value leaves the box unchecked.
                setVolume(arg.getFloat("volume"))
                // A missing URL throws here, and the catch below closes the screen.
                arg.getString("url")!!.let { url->
                    playVideo(url)
                }
            }
        } catch (e: Exception) {
            // Any failure here, such as a missing URL or view, closes the screen.
            e.printStackTrace()
            finish()
        }
    }

    private fun playVideo(url: String) {
        // Treats the URL as one progressive file, not an adaptive stream, and starts playing once
        // it is ready.
        player.prepare(ProgressiveMediaSource.Factory(factory).createMediaSource(Uri.parse(url)))
        player.playWhenReady = true
    }

    /**
     * Only stops advancing playback. The media stays prepared, so resumePlayer continues from the
     * same point.
     */
    fun pausePlayer() {
        player.playWhenReady = false
    }

    fun resumePlayer() {
        player.playWhenReady = true
    }

    /**
     * Only sets the mute box from the value, and the box's listener applies the actual volume
     * change.
     */
    fun setVolume(volume: Float) {
        if (volume == 0F) {
            findViewById<MaterialCheckBox>(R.id.muteBtn).isChecked = true
        } else {
            findViewById<MaterialCheckBox>(R.id.muteBtn).isChecked = false
        }
    }

    private fun mutePlayer(mute: Boolean) {
        if (mute) {
            // Saves the volume before zeroing it, so that unmute restores it. For example, 0.6 is
            // saved, the volume becomes 0, and unmuting sets it back to 0.6.
            defaultVolume = player.volume
            player.volume = 0F
        } else {
            player.volume = defaultVolume
        }


    }

    fun releasePlayer() {
        // After release the player cannot be used again.
        player.release()
        Log.e(TAG, "+ releasePlayer(): released")
    }

}
