/*
 * Shows a promotion video with a title and subtitle, fed from a PromotionViewModel shared across
 * the hosting activity. Construction inflates the layout, builds the ExoPlayer and wires the mute
 * and full-screen buttons. Observing the view model's LiveData waits for the first layout pass,
 * and data is requested only when none is cached. A list update copies the items and prepares the
 * first one, muted, without starting playback. Full screen passes url, position and volumes to a
 * landscape activity, and its ResultReceiver reply seeks this player and sets the mute state
 * again.
 */
package co.pelvibex.PelviBex.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.AttributeSet
import android.util.Log
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.livedata.PromotionViewModel
import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerLandscapeActivity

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
import com.zenronex.library.util.TextUtil

class PromotionContainer : ConstraintLayout, PlayerContainer {
    var TAG = PromotionContainer::class.java.simpleName
    private lateinit var promotionViewModel: PromotionViewModel

    var coverImgKey = "classTeaserImage16on9"
    /**
     * Key into the item's "files" Bundle whose string list supplies the file id; only the first
     * entry is used.
     */
    var videoKey = "classTeaserVideo16on9"

    private lateinit var player: SimpleExoPlayer
    private lateinit var factory: DefaultDataSourceFactory
    private var url: String? = null
    /**
     * Only passed along: sent to the full-screen activity and replaced by its result, which
     * defaults to 100 when the key is absent.
     */
    private var defaultVolume = 0.0f

    /**
     * Item last given to bindVideo; full screen does nothing while this is null.
     */
    private var curItem: Bundle? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Any exception is printed and swallowed, so every step after the one that failed, such as
     * building the player, is skipped.
     */
    private fun init() {
        try {
            inflate(context, R.layout.promotion_container, this)

            // The context cast scopes the view model to the hosting activity, so other views there
            // share its list and LiveData; a context that is not a ViewModelStoreOwner throws into
            // the catch below.
            promotionViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(
                PromotionViewModel::class.java
            )
            initPlayer()
            // Observing waits for the first layout, when the view is attached and
            // ViewTreeLifecycleOwner.get can find an owner; the listener removes itself so this
            // runs once.
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    registerLiveDataObserver()
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun registerLiveDataObserver() {
        val liveData = promotionViewModel.liveData
        // Falls back to the context as LifecycleOwner when the view tree has no owner set.
        liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, object : Observer<Bundle> {
            override fun onChanged(bundle: Bundle) {
                val type = bundle.getInt("type")
                // Only a list update refreshes the list; other types are ignored.
                when (type) {
                    PromotionViewModel.UPDATE_LIST -> updateList()
                }
            }
        })
        // Requests only when nothing is cached; an existing value is redelivered to the new
        // observer by LiveData instead.
        if (liveData.value == null) {
            promotionViewModel.request()
        }
    }

    /**
     * Replaces the local copy of the view model's items and binds the first; an empty list leaves
     * whatever was bound before.
     */
    @Suppress("NAME_SHADOWING")
    @Synchronized
    fun updateList() {
        docsItems.clear()
        docsItems.addAll(promotionViewModel.docsItems)

        if (docsItems.isNotEmpty()) {
            playVideo(docsItems[0])
        }
    }

    /**
     * Copy of the view model's items, replaced as a whole by updateList.
     */
    var docsItems = ArrayList<Bundle>()

    /**
     * Needs the inflated layout, because it looks up the PlayerView and the buttons inside it.
     */
    private fun initPlayer() {
        val userAgent = Util.getUserAgent(
            context, context.applicationInfo.packageName
        )
        // Cross-protocol redirects are allowed, so a redirect between http and https on the file
        // URL still loads.
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(
            userAgent,
            null /* listener */,
            DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
            DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
            true /* allowCrossProtocolRedirects */
        )

        // Wraps the HTTP factory so that URIs which are not http are also readable; no transfer
        // listener is set.
        factory = DefaultDataSourceFactory(
            context, null, httpDataSourceFactory
        )
        player = ExoPlayerFactory.newSimpleInstance(context, DefaultTrackSelector())

        val playerView = findViewById<PlayerView>(R.id.promotionPlayerView)
        playerView.player = player
        val muteBtn = playerView.findViewById<CheckBox>(R.id.muteBtn)
        // The checkbox drives muting: setVolume only toggles this box, and this listener applies
        // the change to the player.
        muteBtn.setOnCheckedChangeListener { _, isChecked ->
            mutePlayer(isChecked)
        }
        val fullScreenBtn = playerView.findViewById<ImageButton>(R.id.fullScreenBtn)
        fullScreenBtn.setOnClickListener {
            // Full screen opens only while a player is attached to the view.
            playerView.player?.also {
                showExoPlayerActivity()
            }
        }
        player.addListener(playerListener)
    }

    override fun playVideo(item: Bundle?) {
        bindVideo(item)
    }

    /**
     * A null item does nothing. Otherwise it stores the item, fills title and subtitle in the
     * saved language, builds the streaming URL, prepares the player and ticks the mute box.
     */
    @Synchronized
    fun bindVideo(item: Bundle?) {
        item?.also { item ->
            try {
                curItem = item
                item?.also { item ->
                    val lang = Setting.getString("language", Key.Language.kr.toString())
                    // A missing id, userData or files throws here and the catch prints it, but
                    // curItem already points at this item.
                    val docId = item.getString("id")!!
                    val userData = item.getBundle("userData")!!

                    findViewById<TextView>(R.id.promotionTitleTxt).also {
                        val appTitle = userData.getBundle("appTitle")
                        // Null when the title has no entry for the chosen language, which clears
                        // the text.
                        it.text = appTitle?.getString(lang)
                    }
                    findViewById<TextView>(R.id.promotionSubtitleTxt).also {
                        val appSubTitle = userData.getBundle("appSubTitle")
                        it.text = appSubTitle?.getString(lang)
                    }

                    val files = item.getBundle("files")!!
                    val videoFiles = files.getStringArrayList(videoKey)
                    // Example: docId "d1" and first file id "f1" give ".../docs/d1/files/f1", then
                    // "?streaming=true" is appended. A null file list turns into the literal text
                    // "null", and an empty list throws into the catch.
                    url =
                        "https://api.videoapp.example/v2/docs/{docId}/files/{fileId}".replace("{docId}", docId)
                            .replace("{fileId}", videoFiles?.get(0).toString())

                    url += "?streaming=true"
                    Log.e(TAG, "+ playVideo(): url= $url")

                    // prepare replaces any previous source; playback waits for playWhenReady,
                    // which this class sets true only in resumePlayer and seekPlayer.
                    player.prepare(
                        ProgressiveMediaSource.Factory(factory)
                            .createMediaSource(Uri.parse(url))
                    )
                    // Ticking the box fires the listener, which saves the current volume and
                    // silences the player; if the box is already ticked, no change event fires.
                    setVolume(0.0f)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The prepared source and position are kept, so resumePlayer continues from the same point.
     */
    override fun pausePlayer() {
        isPaused = true
        player.playWhenReady = false
    }

    override fun resumePlayer() {
        player.isPlaying
        isPaused = false
        player.playWhenReady = true
    }

    /**
     * Seeks within the current window and always starts playback, so a return from full screen
     * resumes at the reported position.
     */
    override fun seekPlayer(position: Long) {
        player.seekTo(player.currentWindowIndex, position)
        player.playWhenReady = true
    }

    /**
     * Never sets the player's volume: zero ticks the mute box and any other value unticks it, and
     * the listener then calls mutePlayer. For example, a reported 0.7 unticks the box and restores
     * currentVolume, not 0.7.
     */
    override fun setVolume(volume: Float) {
        player.also {
            if (volume == 0.0f) {
                findViewById<MaterialCheckBox>(R.id.muteBtn).isChecked = true
            } else {
                findViewById<MaterialCheckBox>(R.id.muteBtn).isChecked = false
            }
        }
    }

    /**
     * Saves the volume before zeroing so that unmuting can restore it; currentVolume starts at 0,
     * so unmuting before any mute leaves the player silent.
     */
    override fun mutePlayer(isChecked: Boolean) {
        if (isChecked) {
            currentVolume = player.volume
            player.volume = 0.0f
        } else {
            player.volume = currentVolume
        }
    }

    /**
     * Releases the only player this class builds; initPlayer runs only from init, so nothing here
     * creates a new one.
     */
    override fun releasePlayer() {
        player.release()
        Log.e(TAG, "+ releasePlayer(): released")
    }

    /**
     * Volume saved by mutePlayer just before muting.
     */
    private var currentVolume = 0.0f
    private var currentWindowIndex = 0
    private var currentPosition = 0L
    private var isPaused = true

    /**
     * Only playback state changes are acted on; the other callbacks are empty.
     */
    private val playerListener = object : Player.EventListener {
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        override fun onPlayerError(error: ExoPlaybackException) {}
        override fun onRepeatModeChanged(repeatMode: Int) {}
        override fun onSeekProcessed() {}
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    Log.i(TAG, "onPlayerStateChanged: STATE_BUFFERING")
                }

                // On end, the video rewinds to the start and stays paused instead of remaining in
                // the ended state.
                Player.STATE_ENDED -> {
                    Log.i(TAG, "onPlayerStateChanged: STATE_ENDED")
                    player.seekTo(0)
                    player.playWhenReady = false
                }

                Player.STATE_IDLE -> {
                    Log.i(TAG, "onPlayerStateChanged: STATE_IDLE")
                }

                Player.STATE_READY -> {
                    Log.i(TAG, "onPlayerStateChanged: STATE_READY")
                }
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
        override fun onLoadingChanged(isLoading: Boolean) {}
        override fun onPositionDiscontinuity(reason: Int) {}
    }

    /**
     * Does nothing until an item is bound. The Intent carries the result receiver, url, current
     * position, player volume, defaultVolume and a cloned item.
     */
    internal fun showExoPlayerActivity() {
        curItem?.also { item ->
            val intent = Intent(context, ExoPlayerLandscapeActivity::class.java)
            val bundle = Bundle()
            intent.putExtra("receiver", receiver)

            bundle.putString("url", url)
            bundle.putLong("position", player.currentPosition)
            bundle.putFloat("volume", player.volume)
            bundle.putFloat("defaultVolume", defaultVolume)
            bundle.putBundle("doc", item.clone() as Bundle)
            intent.putExtras(bundle)
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            MyApp.get().startActivity(intent)
        }
    }

    // get player status from the exoplayer activity
    private val receiver: ResultReceiver =
        object : ResultReceiver(Handler(Looper.getMainLooper())) {
            // Runs on the main thread through the handler. Only the full-screen code is handled:
            // seek to the reported position, which also resumes playback, store defaultVolume,
            // then set the mute box from the reported volume.
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                if (Key.RESULT_PLAYER_FULL_SCREEN == resultCode) {
                    Log.i(TAG, "onReceiveResult: ${TextUtil.formatBundleToString(resultData)}")
                    resultData.apply {
                        seekPlayer(getLong("position"))
                        defaultVolume = getFloat("defaultVolume", 100.0f)
                        setVolume(getFloat("volume"))
                    }
                }
            }
        }
}
