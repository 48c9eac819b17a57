/*
 * Drives a portrait lesson player built on the Brightcove view: it loads a lesson's video by
 * Catalog lookup, wires the on-screen controls, and reacts to player events through a single
 * listener. Playback progress is reported outward through watch-history, watch-continue and
 * play-log requests, and the script panel follows the playhead. Caption tracks come from the first
 * DASH source's manifest, download as WebVTT, and are kept in videoScriptList for the script and
 * subtitle settings screens. Speed choices live in playSpeedList and the shared Setting store.
 * setVideo resets all per-video state and must run before a new video starts so history, captions
 * and thumbnails are not mixed across lessons.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.popup.BottomFragment
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.brightcove.player.captioning.WebVTTParser
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventListener
import com.brightcove.player.event.EventType
import com.brightcove.player.mediacontroller.BrightcoveMediaController
import com.brightcove.player.model.DeliveryType
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.DisplayUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import java.net.URL
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.select.Elements

/**
 * Player screen that also serves the LessonPlayerFucntion callbacks used by the settings fragments
 * and handles clicks for the control buttons inflated inside the media controller layout.
 */
class LessonPlayerVerticalActivity : BrightcovePlayerActivity(), LessonPlayerFucntion, View.OnClickListener {
    private lateinit var vibrator: Vibrator

    /**
     * The control buttons and seek bar are looked up again in initButtons, because the controller
     * layout can be re-created on CONFIGURATION_CHANGED.
     */
    private lateinit var playBtn: Button
    private lateinit var pauseBtn: Button
    private lateinit var forwardBtn: Button
    private lateinit var rewindBtn: Button
    private lateinit var seek_bar: LessonPlayerSeekBar
    /**
     * Bundle of the lesson now playing; its "id" is read by the PROGRESS and COMPLETED handlers
     * and by sendLog, and its "userData" bundle holds videoId, videoIdSub and index.
     */
    var curDoc: Bundle? = null
    /**
     * Ordered lessons passed in the "docs" extra; lessonIndex points into it and setNextVideo
     * walks it forward.
     */
    private var lessons: ArrayList<Bundle>? = null
    /**
     * Last of DID_PLAY or DID_PAUSE seen, so initButtons can restore the right play or pause
     * button after the controls are rebuilt.
     */
    private var prevEventType: String? = null
    var isPaused = false
        private set
    var videoObject: Bundle? = null
    var thumbnailList: ArrayList<Bundle>? = null

    /**
     * Start position from the intent; applied once on the first DID_PLAY and then cleared.
     */
    private var curPlayPosition: Int? = null
    /**
     * Gets the final play position and a finish flag when the screen is closed, through
     * sendPlayerState.
     */
    private var receiver: ResultReceiver? = null

    companion object {
        const val REQ_VERTICAL_PLAYER = 10001
    }

    private lateinit var eventEmitter: EventEmitter
    /**
     * Stays -1 only when the intent has no extras; otherwise the "index" extra, or 0 if that key
     * is missing.
     */
    private var lessonIndex = -1

    /**
     * When true, requestCaptionList does nothing; it is never changed in this class.
     */
    var onReq = false
    /**
     * Glide target of the thumbnail load in flight, kept so the next drag step can clear it before
     * starting another load.
     */
    private var target: CustomTarget<Drawable>? = null
    /**
     * One Bundle per caption language with title, language, captions and an optional checked flag.
     */
    var videoScriptList = ArrayList<Bundle>()
    private var playSpeedList = ArrayList<Bundle>()
    private var mScriptFragment: ScriptFragment = ScriptFragment()

    /**
     * Last watch-history request, used so a second request is not started while one is still
     * running.
     */
    private var watchHistorySetJob: Job? = null
    /**
     * Watch history is sent once per video; setVideo resets this flag and the throttle time below.
     */
    private var sentHistory = false
    private var positionSentTime: Long = 0

    private lateinit var nextPlayFloatingLayer: View
    private lateinit var nextPlayFloatingLayerPlayBtn: MaterialButton
    private lateinit var nextPlayFloatingLayerProgressBar: ProgressBar
    private lateinit var nextPlayFloatingLayerCloseBtn: View

    /**
     * Single listener registered for every event type in initMediaController; playheadPosition is
     * in milliseconds and falls back to 0 when absent.
     */
    private val mEventListener: EventListener = EventListener { event ->
        val curPosition = (event.properties["playheadPosition"] as? Int) ?: 0

        // PLAY, PAUSE and READY_TO_PLAY are registered but have no branch here, so they pass
        // through with no effect.
        when (event.type) {
            EventType.CONFIGURATION_CHANGED -> {
                initButtons()
            }

            // At the end of a video the continue-watching entry is removed, a STOP log is sent,
            // and the next-lesson layer is offered when continuous playback is on; curDoc must
            // hold an id here.
            EventType.COMPLETED -> {
                val id = curDoc?.getString("id")!!
                requestWatchContinueUnSet(id)

                sendLog("STOP", curPosition)

                if (Setting.getBoolean("continuous_playback_setting")) {
                    showNextLessonPlayback()
                }
                mScriptFragment.setScript(null)
            }

            EventType.PROGRESS -> {
                // Duration is in milliseconds like the position, so fractions and the 10 second
                // windows below share one unit.
                val videoDuration = event.properties["duration"] as Int
                // Nothing is reported during the first 10 seconds of a video.
                if (curPosition > 10000) {
                    // Example: the first PROGRESS tick past 10000 ms sends history; later ticks
                    // skip it until setVideo clears sentHistory.
                    if (!sentHistory) {
                        //갱신 기록 미션 날려주기
                        requestWatchHistorySet()
                        sentHistory = true
                    }
                    val now = System.currentTimeMillis()
                    // Throttles continue-watching updates to one per 10 seconds of wall time;
                    // since positionSentTime starts at 0 the first tick past 10 s always sends.
                    if (now-positionSentTime>=10000L) {
                        //재생한지 10초 이상된 컨텐츠이므로 시청 이어보기를 갱신한다.
                        val id = curDoc?.getString("id")!!
                        // Progress is rounded to two decimals through US-format text, e.g. 12000
                        // of 60000 ms gives "0.20" and then 0.2.
                        val progressPercent = String.format(Locale.US, "%.2f", curPosition.toFloat()/videoDuration).toFloat()
                        requestWatchContinueSet(id, curPosition, progressPercent)
                        positionSentTime = now
                        Log.e(TAG, "+ mEventListener: positionSentTime= " + Key.SDF_DATE_N_TIME_SEC.format(Date(positionSentTime)))
                    }
                    // Inside the last 10 seconds, e.g. position 52000 of 60000, the
                    // continue-watching entry is removed.
                    if (videoDuration-curPosition<10_000) {
                        val id = curDoc?.getString("id")!!
                        requestWatchContinueUnSet(id)
                    }
                }

                // The script panel is driven in whole seconds: 45500 ms selects second 45, while
                // exact start and end clear the highlighted caption with a flag for which end.
                when (curPosition) {
                    0 -> {
                        mScriptFragment.clearCurCaption(true)
                    }
                    videoDuration -> {
                        mScriptFragment.clearCurCaption(false)
                    }
                    else -> {
                        mScriptFragment.setCurrentCaption(curPosition/1000)
                    }
                }
            }

            EventType.SEEK_TO -> {
                // Mirrors the PROGRESS caption mapping so the script panel jumps right away on a
                // seek, using the view's duration since the event carries none.
                val seekPosition = event.properties["seekPosition"] as Int
                val videoDuration = brightcoveVideoView.duration
                Log.e(TAG, "+ mEventListener: SEEK_TO-> $seekPosition/$videoDuration")

                when (seekPosition) {
                    0 -> {
                        mScriptFragment.clearCurCaption(true)
                    }
                    videoDuration -> {
                        mScriptFragment.clearCurCaption(false)
                    }
                    else -> {
                        mScriptFragment.setCurrentCaption(seekPosition/1000)
                    }
                }
            }

            // Shows play and hides pause, remembers the state for initButtons, and skips the PAUSE
            // log when the pause comes from the activity finishing.
            EventType.DID_PAUSE -> {
                playBtn.visibility = View.VISIBLE
                pauseBtn.visibility = View.INVISIBLE
                prevEventType = event.type

                if (!this@LessonPlayerVerticalActivity.isFinishing) {
                    sendLog("PAUSE", curPosition)
                }
            }

            // The settings button stays hidden while a new source is set, until DID_PLAY shows it
            // again.
            EventType.DID_SET_SOURCE -> {
                val videoSettingBtn = findViewById<ImageButton>(R.id.titleRightBtn1)
                videoSettingBtn.visibility = View.INVISIBLE
            }

            EventType.DID_PLAY -> {
                // Speed is applied again on every play, because a new source would otherwise start
                // at the player's default rate.
                initPlaySpeedProperties()
                val videoSettingBtn = findViewById<ImageButton>(R.id.titleRightBtn1)
                videoSettingBtn.visibility = View.VISIBLE
                playBtn.visibility = View.INVISIBLE
                pauseBtn.visibility = View.VISIBLE
                prevEventType = event.type

                // A start position from the intent wins once: the player seeks there and that
                // position is logged instead of the event's playhead.
                if (curPlayPosition != null) {
                    this@LessonPlayerVerticalActivity.brightcoveVideoView.seekTo(curPlayPosition!!)

                    sendLog("PLAY", curPlayPosition)

                    // Cleared so later DID_PLAY events, such as resuming after pause, do not seek
                    // back.
                    curPlayPosition = null
                } else {
                    sendLog("PLAY", curPosition)
                }
            }
        }
    }


    /**
     * The view, its emitter and the controller are prepared before super.onCreate so the
     * Brightcove base class finds brightcoveVideoView already assigned.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.lesson_player_vertical_activity)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        brightcoveVideoView = findViewById(R.id.brightcove_video_view)

        // Must run before initMediaController, whose applyLanguage call sets text on the
        // next-lesson play button assigned here.
        initNextLessonPlayback()
        eventEmitter = brightcoveVideoView.eventEmitter
        initMediaController(brightcoveVideoView)
        super.onCreate(savedInstanceState)
        // State loss is allowed so the script fragment can be attached even if the state was
        // already saved.
        supportFragmentManager.beginTransaction().replace(R.id.scriptContainer, mScriptFragment).commitAllowingStateLoss()
        init()
        // Only acts when init left curDoc null; it builds a fixed document and passes it to
        // setVideo.
        TEST_extras()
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

    /**
     * Reports the position with finish=true before the normal back handling closes the screen.
     */
    override fun onBackPressed() {
        sendPlayerState(true)
        super.onBackPressed()
    }


    /**
     * Every control click first hides the soft keyboard from the content view.
     */
    override fun onClick(v: View) {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.findViewById<View>(android.R.id.content).windowToken, 0)
        when (v.id) {
            // PAUSE is emitted only when the view reports it can pause; the button swap itself
            // happens later in the DID_PAUSE handler.
            R.id.pauseBtn -> {
                    if (brightcoveVideoView.canPause()) {
                        brightcoveVideoView.eventEmitter.emit(EventType.PAUSE);
                    }
            }
            // PLAY is emitted through the emitter, so the buttons change only when DID_PLAY
            // arrives.
            R.id.playBtn -> {
                brightcoveVideoView.eventEmitter.emit(EventType.PLAY)
                isPaused = false

            }
            R.id.rewindBtn -> {
                // Steps back 10 seconds and clamps at the start: 7000 ms goes to 0 and 25000 ms
                // goes to 15000.
                if (brightcoveVideoView.currentPosition - 10000 <= 0) {
                    brightcoveVideoView.seekTo(0)
                } else {
                    brightcoveVideoView.seekTo(brightcoveVideoView.currentPosition - 10000)
                }
                val rotateAnimation = ObjectAnimator.ofFloat(rewindBtn, "rotation", 360f, 0f)
                rotateAnimation.interpolator = DecelerateInterpolator()
                rotateAnimation.duration = 800
                rotateAnimation.start()
            }
            R.id.forwardBtn -> {
                // Steps forward 10 seconds and clamps at the end: at 55000 of 60000 ms it seeks to
                // 60000.
                if (brightcoveVideoView.currentPosition + 10000 >= brightcoveVideoView.duration) {
                    brightcoveVideoView.seekTo(brightcoveVideoView.duration)
                } else {
                    brightcoveVideoView.seekTo(brightcoveVideoView.currentPosition + 10000)
                }
                val rotateAnimation = ObjectAnimator.ofFloat(forwardBtn, "rotation", 0f, 360f)
                rotateAnimation.interpolator = DecelerateInterpolator()
                rotateAnimation.duration = 800
                rotateAnimation.start()
            }
            // Both title buttons close the screen; this one reports finish=true and the other
            // finish=false with the same position.
            R.id.titleLeftBtn0 -> {//아래로 내리기
                sendPlayerState(true)
                finish()
            }
            R.id.titleLeftBtn1 -> {//닫기
                sendPlayerState(false)
                finish()
            }
            R.id.titleRightBtn1 -> {
                showSettingFragment()
            }
        }
    }

    /**
     * Public pause that also marks isPaused, unlike the pause button, which leaves the flag alone.
     */
    fun pausePlayer() {
        brightcoveVideoView.eventEmitter.emit(EventType.PAUSE);
        isPaused = true
    }

    /**
     * Sends nothing when no receiver came with the intent.
     */
    private fun sendPlayerState(finish: Boolean) {
        val resultCode = Key.RESULT_PLAYER
        receiver?.let {
            val b = Bundle()
            b.putInt("play_position", brightcoveVideoView.currentPosition)
            b.putBoolean("finish", finish)
            it.send(resultCode, b)
        }
    }

    /**
     * Reads the launch extras; any failure is printed and leaves the fields as they were, so
     * TEST_extras may then fill curDoc.
     */
    private fun init() {
        try {
            // "docs" holds the lesson list and "index" the position of the current lesson in it.
            lessons = intent.getParcelableArrayListExtra("docs")

            val extras = intent.extras
            if (extras != null) {
                lessonIndex = extras.getInt("index")
            }

            curDoc = intent.extras?.getBundle("doc")

            // Bundle.getInt gives 0 rather than null when extras exist but lack "play_position",
            // so the first DID_PLAY then seeks to 0.
            curPlayPosition = intent.extras?.getInt("play_position")
            receiver = intent.extras?.getParcelable("receiver")

            // Starts loading only when a "doc" bundle was passed.
            curDoc?.let { setVideo(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun TEST_extras() {
        if (curDoc == null) {
            curDoc = Bundle()
            curDoc!!.putString("id", "SVCDoc_683234166325248")
            curDoc!!.putString("title", "{\"en\":\"Case Study 2 :  Group Dance\",\"kr\":\"그룹댄스 - 동방신기 Mirotic, 동방신기 Rising Sun\",\"jp\":\"グループダンス - 東方神起 Mirotic、東方神起 Rising Sun\"}")
            val userData = Bundle()
            userData.putString("videoId", "6174211509001")
            userData.putInt("index", 13)
            curDoc!!.putBundle("userData", userData)
            setVideo(curDoc!!)
        }
    }

    /**
     * Installs the custom controller layout, routes each listed event type to mEventListener, then
     * binds the controls inside that layout.
     */
    private fun initMediaController(brightcoveVideoView: BaseVideoView) {
        brightcoveVideoView.setMediaController(BrightcoveMediaController(brightcoveVideoView, R.layout.lesson_player_vertical_controller))

        brightcoveVideoView.eventEmitter.on(EventType.CONFIGURATION_CHANGED, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_SET_SOURCE, mEventListener)

        brightcoveVideoView.eventEmitter.on(EventType.READY_TO_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PROGRESS, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.SEEK_TO, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.COMPLETED, mEventListener)

        // Buttons are looked up inside the controller's views, so this has to follow
        // setMediaController.
        initButtons()
        applyLanguage()
    }

    /**
     * Runs at setup and on every CONFIGURATION_CHANGED, binding fresh views and listeners each
     * time; both play and pause start hidden until prevEventType or a later event shows one.
     */
    private fun initButtons() {
        rewindBtn = brightcoveVideoView.findViewById(R.id.rewindBtn)
        rewindBtn.setOnClickListener(this@LessonPlayerVerticalActivity)
        playBtn = brightcoveVideoView.findViewById(R.id.playBtn)
        playBtn.visibility = View.INVISIBLE
        playBtn.setOnClickListener(this@LessonPlayerVerticalActivity)
        pauseBtn = brightcoveVideoView.findViewById(R.id.pauseBtn)
        pauseBtn.visibility = View.INVISIBLE
        pauseBtn.setOnClickListener(this@LessonPlayerVerticalActivity)
        forwardBtn = brightcoveVideoView.findViewById(R.id.forwardBtn)
        forwardBtn.setOnClickListener(this@LessonPlayerVerticalActivity)

        // The seek bar's drag callbacks toggle the preview overlay and give haptic cues near the
        // ends.
        seek_bar = brightcoveVideoView.findViewById(R.id.seek_bar)
        seek_bar.setOnUserDragListener(object : LessonPlayerSeekBar.OnUserDragListener {
            override fun onDragStart() {
                handleSeekbarDrag(true)
            }

            override fun onDragStop() {
                handleSeekbarDrag(false)
            }

            // A 200 ms pulse, with amplitude 30 where VibrationEffect is available (API 26+).
            private fun vibrate() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator!!.vibrate(VibrationEffect.createOneShot(200, 30))
                } else {
                    vibrator!!.vibrate(200)
                }
            }

            // Vibrates when the drag position is within 3 s of either end: for a 60000 ms video,
            // 2500 and 58000 both vibrate but 30000 does not.
            override fun onDrag(progress: Int) {
                Log.e(TAG, "+ onDrag(): progress/duration=$progress/${brightcoveVideoView.duration}")
                if (progress < 3000) {
                    vibrate()
                }
                // The end-of-video check is skipped while the duration is still 0, i.e. before a
                // source is known.
                if (brightcoveVideoView.duration != 0) {
                    if (brightcoveVideoView.duration-3000<progress) {
                        if (progress<=brightcoveVideoView.duration) vibrate()
                    }
                }

                showPreviewThumbnail()
            }
        })

        // Nothing is restored until the first DID_PLAY or DID_PAUSE, so both buttons stay hidden
        // after a very early rebuild.
        when (prevEventType) {
            EventType.DID_PLAY -> {
                playBtn.visibility = View.INVISIBLE
                pauseBtn.visibility = View.VISIBLE
            }

            EventType.DID_PAUSE -> {
                playBtn.visibility = View.VISIBLE
                pauseBtn.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Switches the screen to another lesson: per-video state is cleared first, the labels are
     * filled, and the video lookup starts in a coroutine. The doc must carry a title as a JSON
     * string or a Bundle.
     */
    @Synchronized
    fun setVideo(doc: Bundle) {
        hidePreviewThumbnail()

        // Cleared so thumbnails, captions and history from the previous lesson cannot leak into
        // the next.
        videoObject = null
        thumbnailList = null
        videoScriptList.clear()
        sentHistory = false
        positionSentTime = 0

        curDoc = doc

        // Chooses which key of the title bundle is shown, with kr as the default when no language
        // is stored.
        val useLanguage = Setting.getString("language", Key.Language.kr.toString())

        //set lesson No
        val userData = doc.getBundle("userData")
        userData?.let {
            val lessonNo = findViewById<TextView>(R.id.lessonNoTxt)
            // The lesson number may arrive as an Int or as a String and is shown as text either
            // way.
            if (userData["index"] is Int) {
                lessonNo.text = userData.getInt("index").toString()
            } else {
                lessonNo.text = userData.getString("index")
            }
        }

        //set lesson Title
        val titleBundle = if (doc["title"] is String) {
            // A String title is JSON text with one entry per language key, turned into a Bundle;
            // otherwise the title is already a Bundle.
            PelviBexUtil.unescapedJsonToBundle(doc.getString("title"))
        } else {
            doc.getBundle("title")!!
        }
        val title = findViewById<TextView>(R.id.titleTxt)
        title.text = titleBundle?.getString(useLanguage)

        val docUserData = doc.getBundle("userData")
        docUserData?.let {
            // videoIdSub replaces videoId only when it is non-empty and the stored language is kr.
            var videoId = docUserData.getString("videoId")
            val videoIdSub = docUserData.getString("videoIdSub")
            videoIdSub?.let {
                if (videoIdSub.isNotEmpty()) {
                    if (Setting.getString("language")==Key.Language.kr.toString()) {
                        videoId = docUserData.getString("videoIdSub")
                    }
                }
            }

            videoId?.let {
                // The chosen id is handed to setVideoLambda inside a lifecycle coroutine, so the
                // lookup stops if the activity is destroyed.
                lifecycleScope.launch { setVideoLambda(Ref.ObjectRef<String>().apply { element = videoId!! }) }
            }
        }
    }

    /**
     * Moves to the next lesson only when one exists: with 5 lessons, index 3 goes to 4 and index 4
     * stays put. The next-lesson layer is hidden in both cases.
     */
    @Synchronized
    fun setNextVideo() {
        lessons?.let {
            if (lessonIndex + 1 <= it.size - 1) {
                lessonIndex++
                setVideo(lessons!![lessonIndex])
            }
        }

        hideNextLessonPlayback()
    }

    /**
     * Warms Glide's cache at the preview size, 88 by 48 dp, so images appear quickly while
     * dragging; the "text" field of each entry is the image URL.
     */
    internal fun preloadPreviewThumbnails() {
        if (thumbnailList == null || thumbnailList!!.isEmpty()) return

        for (thumbImg in thumbnailList!!) {
            Glide.with(context).load(thumbImg.getString("text"))
                    .preload(DisplayUtil.DpToPx(88f), DisplayUtil.DpToPx(48f))
        }
    }

    /**
     * Called on drag start and on every drag step: it positions the preview box over the seek bar
     * thumb, shows the time and loads the matching thumbnail.
     */
    private fun showPreviewThumbnail() {
        Log.e(TAG, "+ showPreviewThumbnail(): ${seek_bar.progress}")

        // With no thumbnails the box stays as it was; hidePreviewThumbnail keeps it transparent.
        if (thumbnailList == null || thumbnailList!!.isEmpty()) return

        // Clearing the previous target cancels a load still in flight, so a slower older image
        // cannot replace a newer one.
        if (target != null) {
            Glide.with(context).clear(target!!)
        }

        val previewThumbContainer = findViewById<LinearLayout>(R.id.previewThumbContainer)

        var cl_layoutParams = previewThumbContainer.layoutParams as ConstraintLayout.LayoutParams
        // Centers the box over the thumb: padding 16, thumb center 200 and box width 120 give a
        // start margin of 156 px.
        cl_layoutParams.marginStart = seek_bar.paddingStart+seek_bar.thumb.bounds.centerX() - previewThumbContainer.width / 2

        previewThumbContainer.layoutParams = cl_layoutParams

        // Thumbnails are matched by whole seconds of the seek bar progress, which is in
        // milliseconds.
        val thumbnailIdx = seek_bar.progress/1000

        val previewTimeTxt = findViewById<TextView>(R.id.previewTimeTxt)
        previewTimeTxt.text = PelviBexUtil.formatTime(seek_bar.progress)

        var hitObj: Bundle? = null
        var idx = 0
        // Each entry's timeRange lists the seconds it covers; the break only leaves the inner
        // loop, so later entries are still scanned and a later match replaces an earlier one.
        for (thumbImg in thumbnailList!!) {
            val timeRange = thumbImg.getIntegerArrayList("timeRange")
            timeRange?.let {
                for (v in timeRange) {
                    if (null!=v) {
                        if (v==thumbnailIdx) {
                            Log.e(TAG, "+ showPreviewThumbnail(): time= ${v} ->\n${TextUtil.formatBundleToString(thumbImg)}")
                            hitObj = thumbImg
                            break
                        }
                    }
                }
            }
            idx++
        }

        // A new target is made for each call; on success it shows the image and makes the box
        // opaque.
        target = object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                findViewById<ImageView>(R.id.previewThumbImg).setImageDrawable(resource)
                previewThumbContainer.alpha = 1f
            }

            override fun onLoadCleared(placeholder: Drawable?) {
// this is called when imageView is cleared on lifecycle call or for
// some other reason.
// if you are referencing the bitmap somewhere else too other than this imageView
// clear it here as you can no longer have the bitmap
            }
        }
        // isLoad is set whenever a match was found and into returned a target; with no match the
        // box is hidden and its image removed.
        var isLoad = false
        if (hitObj!=null) {
            val target = Glide.with(context).load(hitObj!!.getString("text")).centerCrop().into(target!!)
            if (target!=null) isLoad = true
        }
        if (!isLoad) {
            previewThumbContainer.alpha = 0f
            findViewById<ImageView>(R.id.previewThumbImg).setImageDrawable(null)
        }

        //탐색바 가까우면 숨기기 위한 설정
        Handler(Looper.getMainLooper()).postDelayed({
            // Posted to run after the new margin is laid out, so the window positions read here
            // include it.
            val beforeArray1 = IntArray(2)
            findViewById<TextView>(R.id.current_time).getLocationInWindow(beforeArray1)

            val beforeArray2 = IntArray(2)
            findViewById<TextView>(R.id.end_time).getLocationInWindow(beforeArray2)

            val beforeArray3 = IntArray(2)
            val previewTimeTxt = findViewById<TextView>(R.id.previewTimeTxt)
            previewTimeTxt.getLocationInWindow(beforeArray3)

            // Hides the current-time label when its span, with 10 px slack on its right, overlaps
            // the preview time label.
            if ((beforeArray1[0]<=beforeArray3[0]+previewTimeTxt.width && beforeArray1[0]+findViewById<TextView>(R.id.current_time).width+10>=beforeArray3[0])) {
                findViewById<TextView>(R.id.current_time).visibility = View.INVISIBLE
            } else {
                findViewById<TextView>(R.id.current_time).visibility = View.VISIBLE
            }

            // Same overlap test for the end-time label, with the 10 px slack on its left side.
            if ((beforeArray2[0]-10<=beforeArray3[0]+previewTimeTxt.width && beforeArray2[0]+findViewById<TextView>(R.id.end_time).width>=beforeArray3[0])) {
                findViewById<TextView>(R.id.end_time).visibility = View.INVISIBLE
            } else {
                findViewById<TextView>(R.id.end_time).visibility = View.VISIBLE
            }
        }, 0)
    }

    /**
     * Uses alpha instead of visibility, so the box keeps its size for the margin math in
     * showPreviewThumbnail.
     */
    private fun hidePreviewThumbnail() {
        findViewById<LinearLayout>(R.id.previewThumbContainer).alpha = 0f
    }

    /**
     * Stops and clears the current video before looking up the new id, so only one video is loaded
     * at a time.
     */
    internal fun preStartVideo(videoId: String) {
        if (brightcoveVideoView.isPlaying) brightcoveVideoView.stopPlayback()
        brightcoveVideoView.clear()

        val accountId = Key.accountId

        // The Catalog reports through the player's own emitter, using the account and policy held
        // in Key.
        val catalog = Catalog.Builder(eventEmitter, accountId).setPolicy(Key.policyId).build()

        catalog.findVideoByID(videoId, object : VideoListener() {
            override fun onVideo(video: Video) {
                // Caption lookup starts from the video's sources before the video is added to the
                // view; errors are only logged.
                retrieveMediaData(video)
                brightcoveVideoView.add(video)
            }

            override fun onError(errorStr: String) {
                Log.e(TAG, "+ onError(): $errorStr")
            }
        })
    }

    /**
     * Starts playback of the video added to the view.
     */
    internal fun startVideo() {
        brightcoveVideoView.start()
    }

    /**
     * Finds the first non-empty DASH source URL and uses it to request captions; with no DASH
     * source, captions are not requested.
     */
    private fun retrieveMediaData(video: Video) {
        val videoName = video.name
        val videoID = video.id
        Log.e(TAG, "+ retrieveMediaData():\n" +
                "                video= " + video + "\"\n" +
                "                videoID= " + videoID + "\n" +
                "                videoName= " + videoName + "\n" +
                "                videoDescription= " + video.description + "\n" +
                "                longDescription= " + video.longDescription + "\n" +
                "                videoImage= " + video.stillImageUri + "\n" +
                "                sourceCollections = " + video.sourceCollections + "\n" +
                "                ")
        val sourceCollections = video.getSourceCollections()

        //Source collection filtered by dash source
        var dash_source: String? = null
        var dashCollection = sourceCollections[DeliveryType.DASH]
        if (dashCollection != null) {
            for (dashSource in dashCollection.sources) {
                val url = dashSource.url as String
                if (url.length > 0) {
                    Log.e(TAG, "+ retrieveMediaData(): DASH source= " + dashSource.url!!)
                    // Later DASH sources are logged but do not replace the first one.
                    if (dash_source==null) dash_source = dashSource.url!!
                }
            }
        }

        dash_source?.let {
            requestCaptionList(it)
        }
    }

    /**
     * Opens the main player settings sheet in the bottom container.
     */
    override fun showSettingFragment() {
        PlayerSettingFragment(null).show(this@LessonPlayerVerticalActivity, R.id.bottomFragmentContainer)
    }

    /**
     * Hides the main settings sheet while the subtitle sheet is open and shows it again on confirm
     * or cancel; dismiss leaves it hidden.
     */
    override fun showCaptionSettingFragment() {
        setFragmentVisible(PlayerSettingFragment::class.java.simpleName, false)
        SubtitleSettingFragment(object : BottomFragment.OnActionListener {
            override fun onConfirm(resultData: Bundle?) {
                setFragmentVisible(PlayerSettingFragment::class.java.simpleName, true)
            }

            override fun onCancel() {
                setFragmentVisible(PlayerSettingFragment::class.java.simpleName, true)
            }

            override fun onDismiss() {
            }
        }).show(this@LessonPlayerVerticalActivity, R.id.bottomFragmentContainer)
    }

    /**
     * Same show and hide pattern as the caption sheet, for the speed sheet.
     */
    override fun showSpeedSettingFragment() {
        setFragmentVisible(PlayerSettingFragment::class.java.simpleName, false)
        SpeedSettingFragment(object : BottomFragment.OnActionListener {
            override fun onConfirm(resultData: Bundle?) {
                setFragmentVisible(PlayerSettingFragment::class.java.simpleName, true)
            }

            override fun onCancel() {
                setFragmentVisible(PlayerSettingFragment::class.java.simpleName, true)
            }

            override fun onDismiss() {
            }
        }).show(this@LessonPlayerVerticalActivity, R.id.bottomFragmentContainer)
    }

    /**
     * Looks the sheet up by its simple class name as tag; nothing happens if it isn't there.
     */
    private fun setFragmentVisible(tag: String, visible: Boolean) {
        val fragment = supportFragmentManager.findFragmentByTag(tag) as? BottomFragment
        fragment?.setVisible(visible)
    }

    /**
     * Returns the live list, so flags changed by applyCaption are visible to the caller.
     */
    override fun getCaptionList(): ArrayList<Bundle> {
        return videoScriptList
    }

    /**
     * Stores the choice, including null for captions off; the last non-null language is kept
     * separately for the fallback in extractScriptFromCaptionUrl.
     */
    override fun onSelectCaption(selLanguage: String?) {
        Log.e(TAG, "+ onSelectCaption(): selLanguage=$selLanguage")
        Setting.putString("player_caption_language", selLanguage)
        selLanguage?.let {
            Setting.putString("player_last_caption_language", it)
        }
        applyCaption(selLanguage)
    }

    private fun applyCaption(selLanguage: String?) {
        //set Language Script
        for (script in videoScriptList) {
            // Afterwards exactly the entries whose language equals selLanguage are checked; null
            // leaves none checked unless an entry has a null language.
            if (script.getBoolean("checked")) {
                script.putBoolean("checked", false)
            }
            if (script.getString("language")==selLanguage) {
                script.putBoolean("checked", true)
            }
        }

        // The script panel switches to the chosen language; a null value is also passed on.
        mScriptFragment.setScript(selLanguage)
    }

    /**
     * Rebuilds the speed menu from two resource arrays paired by index; both arrays must be the
     * same length, since speedArray is read at each title index.
     */
    private fun initPlaySpeedProperties() {
        playSpeedList.clear()

        val speedArrayTitle = Key.getStringArray(R.array.lesson_player_speed_title)!!
        val speedArray = resources.getStringArray(R.array.lesson_player_speed)

        val length = speedArrayTitle.size
        for (i in 0 until length) {
            val titleInfo = Bundle()
            titleInfo.putString("title", speedArrayTitle[i])
            titleInfo.putFloat("speed", speedArray[i].toFloat())
            // Marks the entry whose speed equals the stored one as checked.
            if (Setting.getFloat("player_speed")==speedArray[i].toFloat()) titleInfo.putBoolean("checked", true)

            playSpeedList.add(titleInfo)
        }

        //init default..
        if (!Setting.contains("player_speed_title")) {
            // On first use the second entry of each array becomes the stored default.
            Setting.putString("player_speed_title", speedArrayTitle[1])
            Setting.putFloat("player_speed", speedArray[1].toFloat())
        }
        // Applies the stored speed to the ExoPlayer each time the list is rebuilt.
        applySpeed(Setting.getFloat("player_speed"))

        Log.e(TAG, "+ initPlaySpeedProperties(): playSpeedList=\n${TextUtil.formatBundleListToString(playSpeedList)}")
    }

    override fun getSpeedList(): ArrayList<Bundle> {
        return playSpeedList
    }

    /**
     * The index selects the same slot in both arrays; an index out of range is caught and printed,
     * and nothing changes.
     */
    override fun onSelectSpeed(index: Int) {
        try {
            val speedArrayTitle = Key.getStringArray(R.array.lesson_player_speed_title)!!
            val speedArray = resources.getStringArray(R.array.lesson_player_speed)
            val title = speedArrayTitle[index]
            val speed = speedArray[index].toFloat()

            Setting.putString("player_speed_title", title)
            Setting.putFloat("player_speed", speed)

            // Leaves only entries with the chosen speed checked and writes the title into those
            // entries too.
            for (titleInfo in playSpeedList) {
                if (titleInfo.getBoolean("checked")) {
                    titleInfo.putBoolean("checked", false)
                }

                if (titleInfo.getFloat("speed")==speed) {
                    titleInfo.putString("player_speed_title", title)
                    titleInfo.putFloat("speed", speed)
                    titleInfo.putBoolean("checked", true)
                }
            }

            applySpeed(speed)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works only when the display is the ExoPlayer component and the player exists; pitch stays at
     * 1 while the speed changes.
     */
    private fun applySpeed(speed: Float) {
        val playerController = brightcoveVideoView.videoDisplay as ExoPlayerVideoDisplayComponent
        val player = playerController.exoPlayer
        val parameters = PlaybackParameters(speed, 1f)
        player!!.playbackParameters = parameters
    }

    /**
     * Starts loading caption tracks from the manifest URL in a lifecycle coroutine unless onReq is
     * set.
     */
    @Synchronized
    private fun requestCaptionList(url: String) {
        if (onReq) return
        lifecycleScope.launch { requestCaptionListBlock(url) }
    }

    /**
     * Reads each caption representation's lang attribute and BaseUrl, downloads the WebVTT file on
     * the IO dispatcher and turns each cue into a Bundle with timeRange and text.
     */
    internal suspend fun extractScriptFromCaptionUrl(captionElements: Elements) {
        val loadedScripts = ArrayList<Bundle>()
        // Running under lifecycleScope's context plus IO keeps the network reads off the main
        // thread and ties them to the activity's lifetime.
        withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
            for (repres in captionElements) {
                try {
                    val id = repres.attributes().get("lang")
                    val element = repres.getElementsByTag("BaseUrl")
                    val baseUrl = element.text()
                    Log.e(TAG, "+ extractScriptFromCaptionUrl(): $id ->\n$baseUrl")

                    val scriptMap = Bundle()
                    scriptMap.putString("title", PelviBexUtil.getCaptionLanguageTitle(id))
                    scriptMap.putString("language", PelviBexUtil.getCaptionLanguageCode(id))
                    val captions = ArrayList<Bundle>()
                    scriptMap.putParcelableArrayList("captions", captions)
                    // The raw lang id is compared with the stored caption setting to set the
                    // initial checked flag.
                    if (Setting.getString("player_caption_language")==id) {
                        scriptMap.putBoolean("checked", true)
                    }

                    val url = URL(baseUrl)
                    val caption_resource = url.openStream()
                    // The stream is closed by use whether parsing succeeds or throws.
                    val webVTTDocument = caption_resource.use { WebVTTParser.parse(it, "UTF-8") }
                    for (caption in webVTTDocument.captions) {
                        val captionMap = Bundle()
                        captionMap.putIntegerArrayList("timeRange", caption.timeRange)
                        captionMap.putString("text", caption.caption)
                        captions.add(captionMap)
                    }
                    Log.e(TAG, "+ extractScriptFromCaptionUrl(): script=\n" + TextUtil.formatBundleToString(scriptMap))

                    loadedScripts.add(scriptMap)
                } catch (e: Exception) {
                    // A failed track is skipped; the other languages still load.
                    e.printStackTrace()
                }
            }
        }
        // Results are added only after all downloads finish, on the caller's context, so the list
        // is not changed during the IO work.
        videoScriptList.addAll(loadedScripts)

        // The caption language is chosen in order: the explicit setting, then the last non-null
        // choice, then the app language converted to a caption code.
        if (Setting.getString("player_caption_language")==null
            &&
                Setting.getString("player_last_caption_language")==null) {
            applyCaption(PelviBexUtil.getCaptionLanguageCode(Setting.getString("language")))
        } else if (Setting.getString("player_caption_language")==null
            &&
                Setting.getString("player_last_caption_language")!=null) {
            applyCaption(PelviBexUtil.getCaptionLanguageCode(Setting.getString("player_last_caption_language")))
        } else {
            applyCaption(Setting.getString("player_caption_language"))
        }
    }

    /**
     * Sends the watch-history request for the current lesson; a request is skipped while the
     * previous job is active or when curDoc has no id.
     */
    @Synchronized
    private fun requestWatchHistorySet() {
        if (watchHistorySetJob!=null && watchHistorySetJob!!.isActive) return

        val docId = curDoc?.getString("id")
        if (docId == null) return

        Log.e(TAG, "+ requestWatchHistorySet(): docId = $docId")
        watchHistorySetJob = lifecycleScope.launch { requestWatchHistorySetBlock(docId) }
    }

    /**
     * Each call launches its own coroutine, so throttling is left to the PROGRESS handler.
     */
    @Synchronized
    private fun requestWatchContinueSet(docId: String, lastPosition: Int, progress: Float) {
        Log.e(TAG, "+ requestWatchContinueSet(): docId / lastPosition / progress= $docId / $lastPosition / $progress")

        lifecycleScope.launch { requestWatchContinueSetBlock(docId, lastPosition, progress) }
    }

    /**
     * Launched from COMPLETED and from the last-10-seconds check in PROGRESS, which can fire on
     * several ticks.
     */
    @Synchronized
    private fun requestWatchContinueUnSet(docId: String) {
        Log.e(TAG, "+ requestWatchContinueUnSet(): docId = $docId")

        lifecycleScope.launch { requestWatchContinueUnSetBlock(docId) }
    }

    /**
     * Builds a play-log payload from curDoc and hands it to the shared view model on MainActivity;
     * nothing is sent when curDoc is null.
     */
    private fun sendLog(subtype: String, videotime: Int?) {
        curDoc?.let {
            val logData = Bundle()
            logData.putString("subtype", subtype)
            logData.putString("lessonId", it.getString("id"))
            logData.putString("classId", it.getString("parentId"))
            logData.putString("masterId", it.getString("userId"))
            logData.putString("playerId", "")
            logData.putString("videoId", it.getBundle("userData")?.getString("videoId"))
            // A missing position is logged as 0.
            logData.putInt("videotime", videotime ?: 0)
            MainActivity.mPlayLogViewModel.sendLog(logData, subtype)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While the seek bar is dragged, the title row and controls are hidden and a dim layer is
     * shown under the preview; releasing restores them and both time labels.
     */
    fun handleSeekbarDrag(drag: Boolean) {
        val _visibility = if(drag) View.GONE else View.VISIBLE

        if (drag) {
            showPreviewThumbnail()

            findViewById<View>(R.id.dimView).visibility = View.VISIBLE
        } else {
            hidePreviewThumbnail()

            findViewById<View>(R.id.dimView).visibility = View.GONE

            findViewById<TextView>(R.id.current_time).visibility = View.VISIBLE
            findViewById<TextView>(R.id.end_time).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.lessonNoTxt).visibility = _visibility
        findViewById<TextView>(R.id.titleTxt).visibility = _visibility

        // Only the button that matches the playing state is toggled, so the hidden one stays
        // hidden after the drag.
        if (brightcoveVideoView.isPlaying) {
            pauseBtn.visibility = _visibility
        } else {
            playBtn.visibility = _visibility
        }
        rewindBtn.visibility = _visibility
        forwardBtn.visibility = _visibility

        findViewById<ImageButton>(R.id.titleLeftBtn0).visibility = _visibility
        findViewById<ImageButton>(R.id.titleRightBtn0).visibility = _visibility
        findViewById<ImageButton>(R.id.titleRightBtn1).visibility = _visibility
    }

    /**
     * Must run before applyLanguage, which sets this layer's play button text.
     */
    fun initNextLessonPlayback() {
        nextPlayFloatingLayer = findViewById(R.id.nextPlayFloatingLayer)
        nextPlayFloatingLayer.visibility = View.GONE

        nextPlayFloatingLayerPlayBtn = nextPlayFloatingLayer.findViewById(R.id.playBtn)
        nextPlayFloatingLayerProgressBar = nextPlayFloatingLayer.findViewById(R.id.progressBar)
        nextPlayFloatingLayerCloseBtn = nextPlayFloatingLayer.findViewById(R.id.closeBtn)
    }

    /**
     * Shows the next-lesson layer: its close button ends the screen and its play button moves to
     * the next lesson.
     */
    fun showNextLessonPlayback() {
        nextPlayFloatingLayer.visibility = View.VISIBLE

        // Listeners are set again on every call, replacing the earlier ones rather than adding to
        // them.
        nextPlayFloatingLayerCloseBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                finish()
            }
        })

        nextPlayFloatingLayerPlayBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View) {
                setNextVideo()
            }
        })

        // With continuous playback on, a 3 s progress fill counts down before moving on
        // automatically.
        if (Setting.getBoolean("continuous_playback_setting")) {
            ObjectAnimator.ofInt(nextPlayFloatingLayerProgressBar, "progress", 0, 100).apply {
                duration = 3000
                interpolator = DecelerateInterpolator()
                addListener(object: Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator) {

                    }

                    // Moves on only if the layer is still visible and the screen is not closing,
                    // so a lesson picked in the meantime by the play button, which hides the
                    // layer, is not skipped past.
                    override fun onAnimationEnd(p0: Animator) {
                        if (nextPlayFloatingLayer.visibility == View.VISIBLE && !isFinishing) setNextVideo()
                    }

                    override fun onAnimationCancel(p0: Animator) {

                    }

                    override fun onAnimationRepeat(p0: Animator) {

                    }
                })
                start()
            }
        }
    }

    /**
     * Hides the layer; setNextVideo calls this even when there is no next lesson.
     */
    fun hideNextLessonPlayback() {
        nextPlayFloatingLayer.visibility = View.GONE
    }

    /**
     * Sets the localized label of the next-lesson play button.
     */
    private fun applyLanguage() {
        nextPlayFloatingLayerPlayBtn.text = Key.getString(R.string.next_lesson_playback)
    }
}
