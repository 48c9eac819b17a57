/*
 * Plays a Brightcove teaser full screen in landscape and hands the playback position back to the
 * screen that opened it. onCreate wires the video view, its custom controller and one shared event
 * listener, then init reads the extras and calls setVideo. setVideo runs a coroutine that loads
 * the video's metadata and preview thumbnail list, preloads the thumbnails, and calls startVideo,
 * which fetches the video from the Catalog and starts it. Play and pause events swap the
 * controller buttons and apply a pending start position once. Dragging the seek bar shows the
 * thumbnail whose time range holds the current second; shrink, close and back report the position
 * through a ResultReceiver.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.BrightcoveVideo
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventListener
import com.brightcove.player.event.EventType
import com.brightcove.player.mediacontroller.BrightcoveMediaController
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.DisplayUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import kotlinx.coroutines.launch

import kotlin.math.round

class TeaserPlayerLandscapeActivity : BrightcovePlayerActivity(), View.OnClickListener {
    companion object {
        /**
         * Extra key read by init; when its value equals START_FROM_MATER_CLASS, the activity
         * finishes as soon as the video completes.
         */
        var START_FROM_KEY = "startFrom"
        var START_FROM_MATER_CLASS = "masterClass"
    }

    private var args: Bundle? = null
    /**
     * Video metadata from BrightcoveVideo; setVideo resets it to null before each load.
     */
    var videoObject: Bundle? = null
    /**
     * Preview thumbnails; each bundle holds an image URL under "text" and the whole seconds it
     * covers under "timeRange".
     */
    var thumbnailList: ArrayList<Bundle>? = null
    private var doc: Bundle? = null
    /**
     * Start position that is still to be applied; DID_PLAY seeks to it once and then sets it back
     * to null.
     */
    private var curPlayPosition: Int? = null
    private var receiver: ResultReceiver? = null
    private var startFrom: String? = null

    private lateinit var eventEmitter: EventEmitter

    private lateinit var titleTxt: TextView
    private lateinit var playBtn: MaterialButton
    private lateinit var pauseBtn: MaterialButton
    private lateinit var seek_bar: LessonPlayerSeekBar

    private lateinit var shrinkBtn: MaterialButton
    private lateinit var muteBtn: MaterialButton
    /**
     * Volume to restore on unmute; updateVolumeState seeds it whenever it is 0.
     */
    private var prevVolume = 0
    private lateinit var previewThumbContainer: View
    private lateinit var previewThumbImg: ImageView
    private lateinit var previewTimeTxt: TextView
    /**
     * Current Glide target for the preview image, kept so the next drag step can clear a load that
     * is still pending.
     */
    private var target: CustomTarget<Drawable>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The video view and its controller are set up before super.onCreate, and init runs after,
        // so titleTxt already exists when init writes the title.
        setContentView(R.layout.teaser_player_landscape_activity)
        brightcoveVideoView = findViewById(R.id.brightcove_video_view)
        brightcoveVideoView.setMediaController(
            BrightcoveMediaController(
                brightcoveVideoView,
                R.layout.teaser_player_landscape_controller
            )
        )
        // Listeners are registered before any source is set, so every event from the first load
        // reaches mEventListener.
        initEventEmitter(brightcoveVideoView)
        // Needs the media controller set above, because all the controller views are looked up
        // inside brightcoveVideoView.
        initPlayerController()

        super.onCreate(savedInstanceState)

        init()
    }

    private fun init() {
        // Any exception while reading the extras is only printed, and the activity stays open with
        // no video loaded.
        try {
            val intent = intent
            args = intent.extras
            if (args != null) {
                args!!.getBundle("doc")?.let { doc ->
                    this.doc = doc
                    // The title bundle is keyed by language code, and "kr" is used when no
                    // language is stored; if that key is missing, the title text becomes null.
                    val prefLanguage = Setting.getString(
                        "language",
                        Key.Language.kr.toString()
                    )
                    titleTxt.text =
                        doc.getBundle("title")?.getString(prefLanguage)
                }
                // Bundle.getInt returns 0 for a missing key, so curPlayPosition is never null here
                // and the first DID_PLAY at least seeks to 0.
                curPlayPosition = args!!.getInt("play_position")
                // May be null; sendPlayerState then reports nothing.
                receiver = args!!.getParcelable("receiver")
                startFrom = args!!.getString(START_FROM_KEY)
                // A null id still clears the old metadata and thumbnails, but loads nothing.
                setVideo(args!!.getString("videoId"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Fills in a sample document and video for testing.
    private fun TEST_extras() {
        if (doc == null) {
            doc = Bundle()
            doc!!.putString("id", "SVCDoc_691386978844672")
            val title = Bundle().apply { putString("kr", "BODY & MIND SET") }
            doc!!.putBundle("title", title)
            setVideo("6198646606001")
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again each time the window gets focus back, for example after a dialog
        // closes.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // On API 30 and above, only the status bars are hidden through the insets controller;
        // older versions use the legacy flags, which also hide the navigation bar in immersive
        // mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())

        } else {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Reports the position through the receiver after the default back handling has run.
        sendPlayerState()
    }

    override fun onClick(v: View) {
        // Closes any open soft keyboard before handling the button.
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when (v.id) {
            R.id.playBtn -> {
                // Play goes through the event emitter, and the listener updates the buttons when
                // DID_PLAY arrives.
                brightcoveVideoView.eventEmitter.emit(EventType.PLAY)
            }
            R.id.pauseBtn -> {
                // PAUSE is emitted only when the view says it can pause; otherwise the tap does
                // nothing.
                if (brightcoveVideoView.canPause()) {
                    brightcoveVideoView.eventEmitter.emit(EventType.PAUSE)
                }
            }
            // Shrink and close both report the position and then finish.
            R.id.shrinkBtn -> {
                sendPlayerState()
                finish()
            }
            R.id.muteBtn -> {
                toggleMute()
            }
            R.id.closeBtn -> {
                sendPlayerState()
                finish()
            }
        }
    }

    private fun sendPlayerState() {
        if (receiver != null) {
            // Sent under "play_position", the same key init reads, so the caller can open this
            // player again at that point.
            val position = brightcoveVideoView.currentPosition
            val bundle = Bundle().apply { putInt("play_position", position) }
            receiver!!.send(Key.RESULT_PLAYER_FULL_SCREEN, bundle)
        }
    }

    /**
     * One listener for every registered type; READY_TO_PLAY, buffering, PLAY and PAUSE have no
     * branch and are ignored.
     */
    private val mEventListener: EventListener = object : EventListener {
        override fun processEvent(event: Event) {
            val position = event.properties["playheadPosition"] as? Int
            when (event.type) {
                EventType.DID_SET_SOURCE -> {
                }
                EventType.DID_PLAY -> {
                    playBtn.visibility = View.INVISIBLE
                    pauseBtn.visibility = View.VISIBLE
                    // Records the last play or pause state so initPlayerController can restore the
                    // buttons after the controller views are looked up again.
                    prevEventType = event.type
                    // Applied only on the first DID_PLAY, then cleared so that later resumes do
                    // not jump back to the start position.
                    if (curPlayPosition != null) {
                        brightcoveVideoView.seekTo(curPlayPosition!!)
                        curPlayPosition = null
                    }
                }
                EventType.PROGRESS -> {
                    event.properties[Event.DURATION] as Int
                }
                EventType.DID_PAUSE -> {
                    playBtn.visibility = View.VISIBLE
                    pauseBtn.visibility = View.INVISIBLE

                    prevEventType = event.type
                }
                EventType.CONFIGURATION_CHANGED -> {
                    // Looks the controller views up again and restores the buttons and title from
                    // prevEventType and doc.
                    initPlayerController()
                }
                EventType.SEEK_TO -> {
                    val seekPosition = event.properties[Event.SEEK_POSITION] as Int
                    Log.e(TAG, "+ mEventListener: SEEK_TO-> $seekPosition")
                }
                EventType.COMPLETED -> {
                    // Only a start from the master class closes the activity on completion; any
                    // other value leaves it open.
                    if (startFrom != null && startFrom == START_FROM_MATER_CLASS) {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Null until the first DID_PLAY or DID_PAUSE, so until then initPlayerController leaves both
     * buttons invisible.
     */
    private var prevEventType: String? = null

    private fun initEventEmitter(brightcoveVideoView: BaseVideoView) {
        // Kept for startVideo, which builds the Catalog on this emitter.
        eventEmitter = brightcoveVideoView.eventEmitter
        brightcoveVideoView.eventEmitter.on(EventType.CONFIGURATION_CHANGED, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_SET_SOURCE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.READY_TO_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.BUFFERING_STARTED, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.BUFFERING_COMPLETED, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.SEEK_TO, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PROGRESS, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.COMPLETED, mEventListener)
    }

    /**
     * Runs from onCreate and again on each CONFIGURATION_CHANGED; every run reassigns all the
     * lateinit views and click listeners and starts both play buttons invisible.
     */
    private fun initPlayerController() {
        titleTxt = brightcoveVideoView.findViewById<TextView>(R.id.titleTxt)
        playBtn = brightcoveVideoView.findViewById<MaterialButton>(R.id.playBtn).apply {
            visibility = View.INVISIBLE
            setOnClickListener(this@TeaserPlayerLandscapeActivity)
        }
        pauseBtn = brightcoveVideoView.findViewById<MaterialButton>(R.id.pauseBtn).apply {
            visibility = View.INVISIBLE
            setOnClickListener(this@TeaserPlayerLandscapeActivity)
        }
        seek_bar = brightcoveVideoView.findViewById<LessonPlayerSeekBar>(R.id.seek_bar)
        // Drag start and each drag step re-run showPreviewThumbnail with the current progress;
        // drag stop only fades the preview out.
        seek_bar.setOnUserDragListener(object : LessonPlayerSeekBar.OnUserDragListener {
            override fun onDragStart() {
                showPreviewThumbnail()
            }

            override fun onDragStop() {
                hidePreviewThumbnail()
            }

            override fun onDrag(progress: Int) {
                Log.e(TAG, "+ onDrag(): progress/duration=$progress/${brightcoveVideoView.duration}")
                showPreviewThumbnail()
            }
        })
        muteBtn = brightcoveVideoView.findViewById<MaterialButton>(R.id.muteBtn)
        // Sets the icon to match the current volume and seeds prevVolume before the button can be
        // clicked.
        updateVolumeState()
        muteBtn.setOnClickListener(this@TeaserPlayerLandscapeActivity)
        shrinkBtn = brightcoveVideoView.findViewById<MaterialButton>(R.id.shrinkBtn)
            .apply { setOnClickListener(this@TeaserPlayerLandscapeActivity) }

        previewThumbContainer = brightcoveVideoView.findViewById<View>(R.id.previewThumbContainer)
        previewThumbImg = brightcoveVideoView.findViewById<ImageView>(R.id.previewThumbImg)
        previewTimeTxt = brightcoveVideoView.findViewById<TextView>(R.id.previewTimeTxt)

        when (prevEventType) {
            EventType.DID_PAUSE -> {
                playBtn.visibility = View.VISIBLE
                pauseBtn.visibility = View.INVISIBLE
            }
            EventType.DID_PLAY -> {
                playBtn.visibility = View.INVISIBLE
                pauseBtn.visibility = View.VISIBLE
            }
        }

        // doc is still null on the first call from onCreate, because init runs later; after a
        // configuration change this writes the title onto the views just looked up.
        doc?.let { doc ->
            val prefLanguage = Setting.getString(
                "language", Key.Language.kr.toString()
            )
            titleTxt.text = doc.getBundle("title")?.getString(prefLanguage)
        }
    }

    /**
     * Synchronized on the activity; the loading itself runs later in the coroutine.
     */
    @Synchronized
    fun setVideo(videoId: String?) {
        // Clearing the thumbnail list first makes any drag during loading return early, with no
        // preview.
        hidePreviewThumbnail()
        videoObject = null
        thumbnailList = null
        if (videoId != null) {
            // Steps in order: metadata, then the thumbnail list only if metadata arrived, then
            // preloading, then startVideo, which runs even when the metadata is null.
            lifecycleScope.launch {
                videoObject =
                    BrightcoveVideo.requestVideoObject(videoId, lifecycleScope)?.await()

                Log.e(TAG, "+ setVideo(): ${TextUtil.formatBundleToString(videoObject)}")

                videoObject?.let {
                    thumbnailList =
                        BrightcoveVideo.requestPreviewThumbnailList(it, lifecycleScope)?.await()
                    preloadPreviewThumbnails()
                }
                startVideo(videoId)
            }
        }
    }

    /**
     * Puts every thumbnail URL into Glide's cache at 88×48 dp, so drag previews can be shown from
     * the cache.
     */
    fun preloadPreviewThumbnails() {
        if (thumbnailList == null || thumbnailList!!.isEmpty()) {
            return
        }
        thumbnailList!!.forEach { bundle ->
            Glide.with(context)
                .load(bundle.getString("text"))
                .preload(DisplayUtil.DpToPx(88F), DisplayUtil.DpToPx(48F))
        }
    }

    private fun showPreviewThumbnail() {
        Log.e(TAG, "+ showPreviewThumbnail(): ${seek_bar.progress}")
        if (thumbnailList == null || thumbnailList!!.isEmpty()) {
            return
        }
        // Clearing the previous target cancels its load, so an earlier slow load cannot overwrite
        // the preview for the newer position.
        if (target != null) {
            Glide.with(context).clear(target)
        }
        previewThumbContainer.layoutParams =
            (previewThumbContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                // Centers the container over the seek bar thumb; with padding 16, thumb center 200
                // and container width 160, marginStart = 16 + 200 − 80 = 136 px.
                marginStart = seek_bar.paddingStart + seek_bar.thumb.bounds.centerX()
                marginStart -= previewThumbContainer.width / 2
            }
        // Turns progress in milliseconds into whole seconds by integer division; 12,750 gives 12,
        // which is then matched against each bundle's timeRange.
        val time = seek_bar.progress / 1000
        previewTimeTxt.text = PelviBexUtil.formatTime(seek_bar.progress)
        var thumbBundle: Bundle? = null
        // break leaves only the inner loop, and forEach goes on, so when several bundles contain
        // the same second, the last one is used.
        thumbnailList!!.forEach { bundle ->
            bundle.getIntegerArrayList("timeRange")?.let { timeRange ->
                for (it in timeRange) {
                    if (it != null) {
                        if (it == time) {
                            Log.e(
                                TAG, "+ showPreviewThumbnail(): " +
                                        "time= $it ->\n${TextUtil.formatBundleToString(bundle)}"
                            )
                            thumbBundle = bundle
                            break
                        }
                    }
                }
            }
        }
        // The container becomes visible only when the image actually arrives; a cleared load
        // leaves it as it was.
        target = object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                previewThumbImg.setImageDrawable(resource)
                previewThumbContainer.alpha = 1F
            }
            override fun onLoadCleared(placeholder: Drawable?) {}
        }
        if (thumbBundle == null || Glide.with(context)
                .load(thumbBundle!!.getString("text"))
                .centerCrop()
                .into(target!!) == null
        ) {
            // If no bundle covers the current second, the container is hidden and the old image is
            // removed.
            previewThumbContainer.alpha = 0F
            previewThumbImg.setImageDrawable(null)
        }
    }

    private fun hidePreviewThumbnail() {
        // Only hides the container; its image and position stay as they are.
        previewThumbContainer.alpha = 0F
    }


    fun startVideo(videoId: String) {
        // Stops any playback and clears the view's playlist so the new video is the only item.
        val isPlaying = brightcoveVideoView.isPlaying
        if (isPlaying) {
            brightcoveVideoView.stopPlayback()
        }
        brightcoveVideoView.clear()

        // Account and policy ids come from Setting; the lookup is asynchronous and reports to the
        // listener below.
        val catalog = Catalog.Builder(
            eventEmitter,
            Setting.getString("accountId_public")
        )
            .setPolicy(Setting.getString("policyId_public"))
            .build()
        catalog.findVideoByID(videoId, object : VideoListener() {
            override fun onVideo(video: Video) {
                // Add it to the View's playlist.
                brightcoveVideoView.add(video)
                brightcoveVideoView.start()
            }
            // Failures are only logged; the view stays empty.
            override fun onError(error: String) {
                Log.e(TAG, "+ onError(): $error")
            }
        })
    }

    private fun toggleMute() {
        val audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // A nonzero volume is saved and then set to 0; at 0, the saved level is restored. Flag 0
        // shows no system volume UI.
        if (volume != 0) {
            prevVolume = volume
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0)
        }
        updateVolumeState()
    }

    private fun updateVolumeState() {
        val audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            muteBtn.setIconResource(R.drawable.ic_volume_on)
        } else {
            muteBtn.setIconResource(R.drawable.ic_volume_off)
        }
        // With no saved level, a third of the maximum is used, rounded: a maximum of 15 gives 5,
        // and 16 gives round(5.33) = 5.
        if (prevVolume == 0) {
            prevVolume =
                round(
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3f
                ).toInt()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
