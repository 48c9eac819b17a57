/*
 * Runs a landscape lesson player on a Brightcove video view for an ordered list of lesson docs,
 * each a Bundle that carries a title, an id and a userData bundle with video ids. onCreate binds
 * the controller views, the event listener and the gesture overlay, and init then picks a doc
 * whose video id setVideo hands to setVideoRoutine. One listener, mEventListener, keeps the play
 * and pause buttons, the caption and speed lists and the server reports in step with player
 * events: a history request once per lesson, a continue position every ten seconds and a STOP log
 * with a next-lesson countdown on completion. Per-lesson state (curDoc, index, curPlayPosition,
 * sentHistory, positionSentTime) is reset by setVideo and read by the listener. A touch overlay
 * turns vertical swipes on the left and right quarters into brightness and volume steps, and
 * horizontal swipes in the middle into a seek that is applied when the finger lifts.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.Pair
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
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

import com.brightcove.player.captioning.BrightcoveCaptionFormat
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventListener
import com.brightcove.player.event.EventType
import com.brightcove.player.mediacontroller.BrightcoveMediaController
import com.brightcove.player.model.DeliveryType
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.brightcove.player.view.BrightcoveExoPlayerVideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.DisplayUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import java.util.Collections
import java.util.Date

import kotlin.jvm.internal.Ref
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The LessonPlayerFucntion overrides below read and update the caption and speed lists kept here
 * and open the setting sheets in bottomFragmentContainer; onClick serves every controller button
 * that registers this activity as its listener.
 */
class LessonPlayerLandscapeActivity : BrightcovePlayerActivity(), LessonPlayerFucntion, View.OnClickListener {

    private lateinit var prevLessonBtn: Button
    private lateinit var lessonListBtn: Button
    private lateinit var nextLessonBtn: Button

    /**
     * The floating layer offers the next lesson after COMPLETED; its views are looked up inside
     * the layer because its play button shares the R.id.playBtn id with the controller's play
     * button.
     */
    private lateinit var nextPlayFloatingLayer: View
    private lateinit var nextPlayFloatingLayerPlayBtn: MaterialButton
    private lateinit var nextPlayFloatingLayerProgressBar: ProgressBar
    private lateinit var nextPlayFloatingLayerCloseBtn: View
    /**
     * Kept so that the close button and hideNextLessonPlayback can cancel a running countdown; the
     * cancel sets the listener's flag, so the end callback does not start the next lesson.
     */
    private var nextPlayProgressAnimator: ObjectAnimator? = null


    /**
     * Cached from the video view in initEventEmitter and used for the catalog lookup, caption
     * track selection and the custom showMediaControls event.
     */
    private lateinit var eventEmitter: EventEmitter
    private lateinit var rewindBtn: Button
    private lateinit var forwardBtn: Button
    private lateinit var playBtn: Button
    private lateinit var pauseBtn: Button
    /**
     * Progress is in milliseconds of the video, as the drag code compares it with duration and
     * showPreviewThumbnail divides it by 1000 to get seconds.
     */
    private lateinit var seek_bar: LessonPlayerSeekBar
    private lateinit var lessonNoTxt: TextView
    private lateinit var titleTxt: TextView
    /**
     * Holds the type of the last event of any kind that mEventListener received.
     */
    private var prevEvent: String? = null
    /**
     * Only DID_PLAY and DID_PAUSE write this, so initPlayerController can restore the matching
     * play or pause button after the controller views are looked up again on a configuration
     * change.
     */
    private var prevEventType: String? = null

    private lateinit var vibrator: Vibrator

    /**
     * Each entry holds an image URL under "text" and an integer list of seconds under "timeRange";
     * setVideo sets it to null so a new lesson never shows the previous lesson's previews.
     */
    var thumbnailList: ArrayList<Bundle>? = null
    /**
     * The Glide target of the last preview load, cleared before the next load so a slow earlier
     * image cannot replace a newer one.
     */
    private var target: CustomTarget<Drawable>? = null
    private lateinit var previewThumbContainer: View
    private lateinit var previewThumbImg: ImageView
    private lateinit var previewTimeTxt: TextView

    /**
     * Matched to a lesson by getPreference, which compares each entry's "parentId" with the lesson
     * doc's id; its userData may carry "lastPosition" for resuming.
     */
    var preferenceItems: ArrayList<Bundle> = arrayListOf()
    /**
     * The lessons in play order; prev, next and the list sheet all work on this list, and
     * addListItems replaces it as a whole.
     */
    var docItems: ArrayList<Bundle> = arrayListOf()
    /**
     * Position of curDoc in docItems, found by indexOf in setVideo; it is -1 when the doc object
     * is not in the list.
     */
    var index: Int = 0
    var videoObject: Bundle? = null
    var curDoc: Bundle? = null
    /**
     * Stored so requestWatchHistorySet can skip while an earlier history request is still running.
     */
    private var watchHistorySetJob: Job? = null
    /**
     * requestLessons skips while this Deferred is active and awaits it after starting the lesson
     * request.
     */
    internal var lessonJob: Deferred<Boolean>? = null
    /**
     * Wall-clock millis of the last continue-position send; resetting it to 0 in setVideo makes
     * the first PROGRESS past ten seconds of a new lesson send at once.
     */
    private var positionSentTime: Long = 0
    /**
     * Reset per lesson in setVideo and set after the first history request, so each lesson sends
     * at most one history request.
     */
    private var sentHistory = false
    /**
     * Pending resume position in ms: DID_PLAY seeks to it and sets it to null, and onDestroy logs
     * it as the STOP position when playback never reached DID_PLAY.
     */
    private var curPlayPosition: Int? = null

    // -1 means no seek gesture is in progress
    private var gestureSeekPosition: Int = -1

    /**
     * Entries carry "title", "language" and optionally "checked"; rebuilt on every DID_PLAY and
     * returned as the live list by getCaptionList.
     */
    private var videoCaptionList: ArrayList<Bundle> = arrayListOf()
    /**
     * Entries carry "title", "speed" and optionally "checked"; rebuilt on every DID_PLAY from two
     * parallel string arrays.
     */
    private var playSpeedList: ArrayList<Bundle> = arrayListOf()

    /**
     * Views, emitter listeners and controller bindings are all set before super.onCreate, and init
     * runs last because setVideo writes lessonNoTxt and titleTxt, which initPlayerController
     * assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.lesson_player_landscape_activity)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        brightcoveVideoView = findViewById(R.id.brightcove_video_view)
        // The controller layout is inflated into the video view, so initPlayerController later
        // finds its buttons through brightcoveVideoView.findViewById; this call has to come first.
        brightcoveVideoView.setMediaController(BrightcoveMediaController(brightcoveVideoView, R.layout.lesson_player_landscape_controller))
        initNextLessonPlayback()
        initEventEmitter(brightcoveVideoView)
        initPlayerController()
        initGestureView()
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Accepts two intent shapes: a "docs" list with "index" and "preferences", or a single "doc"
     * with an optional "preference" whose lesson list is then fetched by requestLessons. Any
     * exception, such as a docs extra that is an empty list reaching docItems[0], is caught and
     * printed, and nothing plays.
     */
    private fun init() {
        try {
            val docItems: ArrayList<Bundle>? = intent?.getParcelableArrayListExtra("docs")
            // getIntExtra returns 0 when the key is missing, so the assertion can only fail when
            // the intent itself is null, and that lands in the catch below.
            val index: Int = intent?.getIntExtra("index", 0)!!
            if (docItems != null) {
                this.docItems.addAll(docItems)
                intent?.getParcelableArrayListExtra<Bundle>("preferences")?.let {
                    preferenceItems.addAll(it)
                }
                // An index outside the list falls back to the first lesson; for example with five
                // docs and index 7 the player opens docItems[0].
                if (index in 0..this@LessonPlayerLandscapeActivity.docItems.size - 1) {
                    this@LessonPlayerLandscapeActivity.docItems[index].let {
                        setVideo(it)
                    }
                } else {
                    this@LessonPlayerLandscapeActivity.docItems[0].let {
                        setVideo(it)
                    }
                }
            }
            // When both shapes are present setVideo runs twice, and this single doc is the one
            // that ends up playing.
            intent?.extras?.getBundle("doc")?.let { doc ->
                intent?.extras?.getBundle("preference")?.let {
                    preferenceItems.add(it)
                }
                // The lesson list request runs asynchronously, so setVideo below plays the doc
                // before the list arrives, and index stays -1 until the list holds the same doc
                // object.
                requestLessons(doc.getString("parentId"))
                setVideo(doc)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a hard-coded doc with a JSON title and a userData video id and index, and plays it,
     * only while no doc is current.
     */
    private fun TEST_extras() {
        if (curDoc == null) {
            curDoc = Bundle().apply {
                putString("id", "SVCDoc_705443903418368")
                putString("title", "{\"en\":\"Intro\",\"kr\":\"인트로\"}")
                putBundle("userData", Bundle().apply {
                    putString("videoId", "6164149885001")
                    putInt("index", 1)
                })
            }
            curDoc?.let {
                setVideo(it)
            }
        }
    }

    /**
     * Called at the end of initPlayerController, so the labels are reapplied whenever the
     * controller views are bound again.
     */
    private fun applyLanguage() {
        prevLessonBtn.text = Key.getString(R.string.prev_lesson)
        lessonListBtn.text = Key.getString(R.string.lesson_list)
        nextLessonBtn.text = Key.getString(R.string.next_lesson)
        nextPlayFloatingLayerPlayBtn.text = Key.getString(R.string.next_lesson_playback)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * When a resume position is still pending, DID_PLAY never consumed it, so that position is
     * logged as STOP instead of the player's current one.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (curPlayPosition != null) {
            sendLog("STOP", curPlayPosition)
            curPlayPosition = null
        } else {
            sendLog("STOP", brightcoveVideoView.currentPosition)
        }
    }

    /**
     * The bars are hidden again each time the window regains focus, for example after another
     * window has held focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * From API 30 on only the status bars are hidden through the insets controller; older versions
     * use immersive flags that hide both the status and navigation bars.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * The soft keyboard is hidden before any button action.
     */
    override fun onClick(v: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when (v.id) {
            // Play and pause are sent through the event emitter, so the button swap and logging
            // happen in mEventListener's DID_PLAY and DID_PAUSE handling rather than here.
            R.id.pauseBtn -> {
                if (brightcoveVideoView.canPause()) {
                    brightcoveVideoView.eventEmitter.emit(EventType.PAUSE)
                }
            }
            R.id.playBtn -> {
                brightcoveVideoView.eventEmitter.emit(EventType.PLAY)
            }
            // Skips ahead 10 s, clamped to the duration: at 55000 ms of a 60000 ms video the seek
            // goes to 60000. The button then spins once over 800 ms.
            R.id.forwardBtn -> {
                if (brightcoveVideoView.currentPosition + 10000 < brightcoveVideoView.duration) {
                    brightcoveVideoView.seekTo(brightcoveVideoView.currentPosition + 10000)
                } else {
                    brightcoveVideoView.seekTo(brightcoveVideoView.duration)
                }
                val animator = ObjectAnimator.ofFloat(forwardBtn, "rotation", 0f, 360f)
                animator.interpolator = DecelerateInterpolator()
                animator.duration = 800
                animator.start()
            }
            // Steps back 10 s, clamped at zero: at 4000 ms the seek goes to 0. The spin runs the
            // opposite way to the forward button.
            R.id.rewindBtn -> {
                if (brightcoveVideoView.currentPosition - 10000 > 0) {
                    brightcoveVideoView.seekTo(brightcoveVideoView.currentPosition - 10000)
                } else {
                    brightcoveVideoView.seekTo(0)
                }
                val animator = ObjectAnimator.ofFloat(rewindBtn, "rotation", 360f, 0f)
                animator.interpolator = DecelerateInterpolator()
                animator.duration = 800
                animator.start()
            }
            R.id.titleLeftBtn0 -> {
                finish()
            }
            // Opens the portrait player with the current lesson and position.
            R.id.titleRightBtn1 -> {
                showLessonPlayerVerticalActivity()
            }
            R.id.titleRightBtn2 -> {
                showSettingFragment()
            }
            R.id.prevLessonBtn -> {
                setPrevVideo()
            }
            R.id.lessonListBtn -> {
                showPlayListFragment()
            }
            R.id.nextLessonBtn -> {
                setNextVideo()
            }
        }
    }

    private fun initGestureView() {
        findViewById<ConstraintLayout>(R.id.gestureTouchView).setOnTouchListener(OnSwipeTouchListener())
    }

    /**
     * One listener handles all ten event types, and the emitter is kept in a field for later
     * emits.
     */
    private fun initEventEmitter(brightcoveVideoView: BaseVideoView) {
        eventEmitter = brightcoveVideoView.eventEmitter
        brightcoveVideoView.eventEmitter.on(EventType.CONFIGURATION_CHANGED, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_SET_SOURCE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.READY_TO_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.SEEK_TO, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PROGRESS, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.COMPLETED, mEventListener)
    }

    /**
     * Runs in onCreate and again on every CONFIGURATION_CHANGED event, looking up the controller
     * views once more and reattaching their listeners, then restoring button state, lesson labels
     * and language texts from the fields.
     */
    private fun initPlayerController() {
        // The bar uses the 0..255 range of the system SCREEN_BRIGHTNESS setting and starts at the
        // current system value, or 0 when it cannot be read.
        findViewById<ProgressBar>(R.id.brightnessProgress).max = 255
        val curBrightness = android.provider.Settings.System.getInt(this.contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 0)
        findViewById<ProgressBar>(R.id.brightnessProgress).progress = curBrightness
        lessonNoTxt = brightcoveVideoView.findViewById(R.id.lessonNoTxt)
        titleTxt = brightcoveVideoView.findViewById(R.id.titleTxt)

        rewindBtn = (brightcoveVideoView.findViewById(R.id.rewindBtn) as Button).apply {
            setOnClickListener(this@LessonPlayerLandscapeActivity)
        }
        // Play and pause both start hidden; the prevEventType block below or the next DID_PLAY or
        // DID_PAUSE event reveals one of them.
        playBtn = (brightcoveVideoView.findViewById(R.id.playBtn) as Button).apply {
            visibility = View.INVISIBLE
            setOnClickListener(this@LessonPlayerLandscapeActivity)
        }
        pauseBtn = (brightcoveVideoView.findViewById(R.id.pauseBtn) as Button).apply {
            visibility = View.INVISIBLE
            setOnClickListener(this@LessonPlayerLandscapeActivity)
        }
        forwardBtn = (brightcoveVideoView.findViewById(R.id.forwardBtn) as Button).apply {
            setOnClickListener(this@LessonPlayerLandscapeActivity)
        }
        seek_bar = (brightcoveVideoView.findViewById(R.id.seek_bar) as LessonPlayerSeekBar).apply {
            setOnUserDragListener(object : LessonPlayerSeekBar.OnUserDragListener {
                // Vibrates for 200 ms at amplitude 30 from API 26 on; older versions only take a
                // duration.
                fun vibrate() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(200, 30))
                    } else {
                        vibrator.vibrate(200)
                    }
                }

                override fun onDragStart() {
                    handleSeekbarDrag(true)
                }

                override fun onDragStop() {
                    handleSeekbarDrag(false)
                }

                override fun onDrag(progress: Int) {
                    Log.e(TAG, "+ onDrag(): progress/duration=$progress/${brightcoveVideoView.duration}")
                    // Pulses while the drag is within 3000 ms of either end: with a 60000 ms
                    // video, progress 1000 and 58000 vibrate, 30000 does not. Each onDrag call
                    // inside a zone pulses again, and the end zone is skipped while the duration
                    // is still 0.
                    val pulseOffset = 3000
                    // pulse near the start and near the end of the video
                    if (progress < pulseOffset) {
                        vibrate()
                    }
                    if (brightcoveVideoView.duration != 0 && brightcoveVideoView.duration - pulseOffset < progress && progress <= brightcoveVideoView.duration) {
                        vibrate()
                    }
                    showPreviewThumbnail()
                }
            })
        }
        prevLessonBtn = (brightcoveVideoView.findViewById(R.id.prevLessonBtn) as Button).apply {
            setOnClickListener(this@LessonPlayerLandscapeActivity)
        }
        lessonListBtn = (brightcoveVideoView.findViewById(R.id.lessonListBtn) as Button).apply {
            setOnClickListener(this@LessonPlayerLandscapeActivity)
        }
        nextLessonBtn = (brightcoveVideoView.findViewById(R.id.nextLessonBtn) as Button).apply {
            setOnClickListener(this@LessonPlayerLandscapeActivity)
        }

        previewThumbContainer = brightcoveVideoView.findViewById(R.id.previewThumbContainer)
        previewThumbImg = brightcoveVideoView.findViewById(R.id.previewThumbImg)
        previewTimeTxt = brightcoveVideoView.findViewById(R.id.previewTimeTxt)


        // Restores which of play and pause is visible after the views were looked up again.
        prevEventType?.let {
            when (it) {
                EventType.DID_PAUSE -> {
                    playBtn.visibility = View.VISIBLE
                    pauseBtn.visibility = View.INVISIBLE
                }
                EventType.DID_PLAY -> {
                    playBtn.visibility = View.INVISIBLE
                    pauseBtn.visibility = View.VISIBLE
                }
            }
        }

        // The lesson number may be stored as an Int or a String under "index"; the title is either
        // an escaped JSON string parsed into a Bundle keyed by language code, or a Bundle already,
        // and the entry for the saved language is shown.
        curDoc?.let {
            val language = Setting.getString("language", Key.Language.kr.toString())
            val userData = it.getBundle("userData")
            userData?.let { bundle ->
                if (bundle.get("index") is Int) {
                    lessonNoTxt.text = bundle.getInt("index").toString()
                } else {
                    lessonNoTxt.text = bundle.getString("index")
                }
            }
            if (it.get("title") is String) {
                titleTxt.text = PelviBexUtil.unescapedJsonToBundle(it.getString("title"))?.getString(language)
            } else {
                titleTxt.text = it.getBundle("title")!!.getString(language)
            }
        }
        applyLanguage()
    }

    /**
     * Logs the video's fields and scans its DASH sources, keeping the first non-empty URL in a
     * local; later non-empty sources are only logged.
     */
    private fun retrieveMediaData(video: Video) {
        Log.e(TAG, "+ retrieveMediaData(): \n" +
                "                video= $video\"\n" +
                "                videoID= ${video.id}\n" +
                "                videoName= ${video.name}\n" +
                "                videoDescription= ${video.description}\n" +
                "                longDescription= ${video.longDescription}\n" +
                "                videoImage= ${video.stillImageUri}\n" +
                "                sourceCollections = ${video.sourceCollections}\n" +
                "                ")

        var dashUri: String? = null

        //DeliveryType.DASH
        video.sourceCollections.get(DeliveryType.DASH)?.let {
            for (source in it.sources) {
                if (source.url.isNotEmpty()) {
                    Log.e(TAG, "+ retrieveMediaData(): DASH source= ${source.url}")
                    if(dashUri!=null) continue
                    dashUri = source.url
                }
            }
        }
    }

    /**
     * Plays a lesson and resumes from its saved position.
     */
    @Synchronized
    fun setVideo(doc: Bundle) {
        setVideo(doc, true)
    }

    /**
     * Resets all per-lesson state, locates the doc in docItems, chooses the start position,
     * updates the labels, picks a video id and launches setVideoRoutine. With isContinue the start
     * is the "lastPosition" of the preference matched by the doc id (0 if the key is missing), and
     * without a matching preference curPlayPosition keeps its old value; otherwise playback starts
     * at 0.
     */
    @Synchronized
    fun setVideo(doc: Bundle, isContinue: Boolean) {
        hidePreviewThumbnail()
        videoObject = null
        thumbnailList = null
        sentHistory = false
        positionSentTime = 0
        curDoc = doc
        // Bundle does not override equals, so indexOf matches only the same object; a doc received
        // on its own is a different object from the list entries and yields -1.
        index = this@LessonPlayerLandscapeActivity.docItems.indexOf(doc)
        if (isContinue) {
            getPreference(doc.getString("id"))?.getBundle("userData")?.let {
                curPlayPosition = it.getInt("lastPosition")
            }
        } else {
            curPlayPosition = 0
        }

        val language = Setting.getString("language", Key.Language.kr.toString())
        val userData = doc.getBundle("userData")
        userData?.let { bundle ->
            if (bundle.get("index") is Int) {
                lessonNoTxt.text = bundle.getInt("index").toString()
            } else {
                lessonNoTxt.text = bundle.getString("index")
            }
        }
        if (doc.get("title") is String) {
            titleTxt.text = PelviBexUtil.unescapedJsonToBundle(doc.getString("title"))?.getString(language)
        } else {
            titleTxt.text = doc.getBundle("title")!!.getString(language)
        }

        // The plain "videoId" is the default; the subtitled id replaces it only when it is
        // non-empty and the saved language equals the Korean setting.
        doc.getBundle("userData")?.let { userData ->
            var videoId = userData.getString("videoId")
            // the subtitled video is used for the Korean language setting
            if (!userData.getString("videoIdSub").isNullOrEmpty() && Setting.getString("language").equals(Key.Language.kr.toString())) {
                videoId = userData.getString("videoIdSub")
            }

            if (videoId != null) {
                lifecycleScope.launch {
                    // The id is handed over wrapped in a Ref.ObjectRef and loaded on the lifecycle
                    // scope, so the coroutine is cancelled with the activity.
                    setVideoRoutine(Ref.ObjectRef<String>().apply { element = videoId!! })
                }
            }
        }
    }

    /**
     * Starts the previous lesson from its beginning and does nothing on the first lesson.
     */
    @Synchronized
    fun setPrevVideo() {
        Log.e(TAG, "setPrevVideo() called")
        if (index - 1 >= 0) {
            setVideo(this@LessonPlayerLandscapeActivity.docItems[index - 1], false)
        }
    }

    /**
     * Starts the next lesson from its beginning and always hides the next-lesson layer, even on
     * the last lesson where nothing new plays; with index -1 the first lesson in the list is the
     * one that plays.
     */
    @Synchronized
    fun setNextVideo() {
        Log.e(TAG, "setNextVideo() called")
        if (index + 1 <= this@LessonPlayerLandscapeActivity.docItems.size - 1) {
            setVideo(this@LessonPlayerLandscapeActivity.docItems[index + 1], false)
        }
        hideNextLessonPlayback()
    }

    /**
     * Loads every preview image into Glide's cache at 88 by 48 dp so showPreviewThumbnail can show
     * them without waiting on the network.
     */
    fun preloadPreviewThumbnails() {
        if (thumbnailList.isNullOrEmpty()) return
        thumbnailList?.let {
            for (bundle in it) {
                Glide.with(context).load(bundle.getString("text"))
                        .preload(DisplayUtil.DpToPx(88f), DisplayUtil.DpToPx(48f))
            }
        }
    }

    /**
     * Centres the preview box over the seek bar thumb and shows the image whose second list holds
     * the current second. For example, padding 16, thumb centre 200 and box width 120 give a start
     * margin of 156, and progress 12345 ms looks up second 12.
     */
    private fun showPreviewThumbnail() {
        Log.e(TAG, "+ showPreviewThumbnail(): ${seek_bar.progress}")
        if (thumbnailList.isNullOrEmpty()) return
        if (target != null) Glide.with(context).clear(target!!)
        (previewThumbContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
            marginStart = seek_bar.paddingStart + seek_bar.thumb.bounds.centerX() - previewThumbContainer.width / 2
        }.also {
            previewThumbContainer.layoutParams = it
        }
        val timeSec = seek_bar.progress / 1000
        previewTimeTxt.text = PelviBexUtil.formatTime(seek_bar.progress)
        var thumbnail: Bundle? = null
        thumbnailList?.let { thumbnails ->
            for (data in thumbnails) {
                data.getIntegerArrayList("timeRange")?.let { timeRange ->
                    for (int in timeRange) {
                        if (int == timeSec) {
                            Log.e(TAG, "+ showPreviewThumbnail(): time= $int ->\n${TextUtil.formatBundleToString(data)}")
                            thumbnail = data
                            // The break leaves only the inner timeRange loop, so a later bundle
                            // whose range also holds the second replaces an earlier match.
                            break
                        }
                    }
                }
            }
        }

        target = object : CustomTarget<Drawable>() {
            override fun onLoadCleared(placeholder: Drawable?) {}
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                previewThumbImg.setImageDrawable(resource)
                previewThumbContainer.alpha = 1.0f
            }
        }
        thumbnail?.let {
            // Glide's into returns the target it was given, so whenever a thumbnail matched, the
            // method returns here and the box becomes visible only in onResourceReady.
            if (Glide.with(context).load(it.getString("text")).centerCrop().into(target!!) != null) {
                return
            }
        }
        // With no matching second the box is hidden and the old image is dropped, so a stale
        // preview is never shown.
        previewThumbContainer.alpha = 0.0f
        previewThumbImg.setImageDrawable(null)
    }

    /**
     * Only the alpha changes, so the box keeps its place and size in the layout.
     */
    private fun hidePreviewThumbnail() {
        previewThumbContainer.alpha = 0.0f
    }

    /**
     * Stops and clears the current video, then looks up the id in the catalog for the configured
     * account and policy; a found video is logged, added and started, and an error is only logged.
     */
    fun startVideo(videoId: String) {
        if (brightcoveVideoView.isPlaying) {
            brightcoveVideoView.stopPlayback()
        }
        brightcoveVideoView.clear()
        Catalog.Builder(eventEmitter, Key.accountId).setPolicy(Key.policyId).build().findVideoByID(videoId, object : VideoListener() {
            override fun onVideo(video: Video) {
                retrieveMediaData(video)
                brightcoveVideoView.add(video)
                brightcoveVideoView.start()
            }

            override fun onError(errorMsg: String) {
                Log.e(TAG, "+ onError(): $errorMsg")
            }
        })
    }

    /**
     * Opens the portrait player with the doc, position, list and index. The receiver runs on the
     * main looper and stores the returned position as curPlayPosition so the next DID_PLAY seeks
     * there; a "finish" flag closes this activity as well.
     */
    private fun showLessonPlayerVerticalActivity() {
        curDoc?.let {
            val receiver: ResultReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                    curPlayPosition = resultData.getInt("play_position")
                    if (resultData.getBoolean("finish")) finish()
                }
            }
            val intent = Intent(context, LessonPlayerVerticalActivity::class.java).apply {
                putExtra("receiver", receiver)
                putExtra("doc", curDoc)
                putExtra("play_position", brightcoveVideoView.currentPosition)
                putParcelableArrayListExtra("docs", docItems)
                putExtra("index", index)
            }
            startActivityForResult(intent, LessonPlayerVerticalActivity.REQ_VERTICAL_PLAYER)
        }
    }

    /**
     * Opens the lesson list sheet with an action listener that does nothing, and only when there
     * are lessons to list.
     */
    private fun showPlayListFragment() {
        if (docItems.isEmpty()) return
        val fragment = PlayListFragment(object : BottomFragment.OnActionListener {
            override fun onConfirm(resultData: Bundle?) {}

            override fun onCancel() {}

            override fun onDismiss() {}
        })
        fragment.show(this, R.id.bottomFragmentContainer)
    }

    /**
     * The settings sheet is created with a null listener and placed in the shared bottom
     * container.
     */
    override fun showSettingFragment() {
        PlayerSettingFragment(null).show(this, R.id.bottomFragmentContainer)
    }

    /**
     * Hides the settings sheet, found by its class simple name as the tag, while the caption sheet
     * is open, and shows it again on confirm or cancel; a plain dismiss does not restore it.
     */
    override fun showCaptionSettingFragment() {
        setFragmentVisible(PlayerSettingFragment::class.simpleName.toString(), false)
        SubtitleSettingFragment(object : BottomFragment.OnActionListener {
            override fun onConfirm(resultData: Bundle?) {
                setFragmentVisible(PlayerSettingFragment::class.simpleName.toString(), true)
            }

            override fun onCancel() {
                setFragmentVisible(PlayerSettingFragment::class.simpleName.toString(), true)
            }

            override fun onDismiss() {}
        }).show(this, R.id.bottomFragmentContainer)
    }

    /**
     * Works like the caption sheet: the settings sheet is hidden while the speed sheet is open and
     * shown again on confirm or cancel.
     */
    override fun showSpeedSettingFragment() {
        setFragmentVisible(PlayerSettingFragment::class.simpleName.toString(), false)
        SpeedSettingFragment(object : BottomFragment.OnActionListener {
            override fun onConfirm(resultData: Bundle?) {
                setFragmentVisible(PlayerSettingFragment::class.simpleName.toString(), true)
            }

            override fun onCancel() {
                setFragmentVisible(PlayerSettingFragment::class.simpleName.toString(), true)
            }

            override fun onDismiss() {}
        }).show(this, R.id.bottomFragmentContainer)
    }

    /**
     * Does nothing when no fragment has the tag or when it is not a BottomFragment.
     */
    private fun setFragmentVisible(tag: String?, isVisible: Boolean) {
        (supportFragmentManager.findFragmentByTag(tag) as? BottomFragment)?.setVisible(isVisible)
    }

    /**
     * Rebuilds the caption list from the video's caption sources on every DID_PLAY, skipping
     * sources without a language and checking the one that matches the saved language, then
     * applies that saved language. For sources in two languages the list becomes the "not used"
     * entry followed by one entry per language.
     */
    private fun initCaptionProperties(video: Video) {
        videoCaptionList.clear()
        val properties = video.properties.get(Video.Fields.CAPTION_SOURCES)
        Log.e(TAG, "+ initCaptionProperties(): properties=\n$properties")
        if (properties is List<*>) {
            val sources = properties as List<Pair<Uri, BrightcoveCaptionFormat>>
            for (source in sources) {
                source.second.language()?.let { language ->
                    val bundle = Bundle().apply {
                        putString("title", PelviBexUtil.getCaptionLanguageTitle(language))
                        val captionLang = PelviBexUtil.getCaptionLanguageCode(language)
                        putString("language", captionLang)
                        if (Setting.getString("player_caption_language") == captionLang) {
                            putBoolean("checked", true)
                        }
                    }
                    videoCaptionList.add(bundle)
                }
            }

            // The "not used" entry has a null language and is added only when at least one caption
            // exists, so the list is either empty or has two or more entries.
            if (videoCaptionList.size > 0) {
                videoCaptionList.add(0, Bundle().apply {
                    putString("title", getString(R.string.not_used))
                    putString("language", null)
                })
            }
        }
        applyCaption(Setting.getString("player_caption_language"))
        Log.e(TAG, "+ initCaptionProperties(): videoCaptionList=\n${TextUtil.formatBundleListToString(videoCaptionList)}")
    }

    /**
     * Returns the live list, so callers see the checked flags that onSelectCaption changes.
     */
    override fun getCaptionList(): ArrayList<Bundle> {
        return videoCaptionList
    }

    /**
     * A null language turns captions off; the last non-null choice is also saved under its own
     * key. Because the "not used" entry's language is null, selecting null moves the check onto
     * that entry.
     */
    override fun onSelectCaption(selLanguage: String?) {
        Log.e(TAG, "+ onSelectCaption(): selLanguage=$selLanguage")
        if (selLanguage != null) Setting.putString("player_last_caption_language", selLanguage)
        Setting.putString("player_caption_language", selLanguage)
        for (bundle in videoCaptionList) {
            if (bundle.getBoolean("checked")) {
                bundle.putBoolean("checked", false)
            }
            if (bundle.getString("language") == selLanguage) {
                bundle.putBoolean("checked", true)
            }
        }
        applyCaption(selLanguage)
    }

    private fun applyCaption(selLanguage: String?) {
        if (selLanguage != null) {
            brightcoveVideoView.currentVideo?.let { video ->
                getCaptionProperty(video, selLanguage)?.let { properties ->
                    if (properties.first != Uri.EMPTY) {
                        Log.e(TAG, "+ setCaption(): $properties")
                        if (properties.first.toString().startsWith("brightcove://")) {
                            brightcoveVideoView.closedCaptioningController.loadCaptionsService.loadCaptions(properties.first, properties.second.type())
                        }
                        val propertyMap: MutableMap<String, Any?> = HashMap()
                        propertyMap["captionUri"] = properties.first
                        propertyMap["captionFormat"] = properties.second
                        eventEmitter.emit(EventType.SELECT_CLOSED_CAPTION_TRACK, propertyMap)
                        brightcoveVideoView.setClosedCaptioningEnabled(true)
                    }
                }
            }
        } else {
            brightcoveVideoView.setClosedCaptioningEnabled(false)
        }
    }

    /**
     * Returns the first source whose converted language code equals the selection, or null when
     * the video has no caption list or no match.
     */
    private fun getCaptionProperty(video: Video, selLanguage: String?): Pair<Uri, BrightcoveCaptionFormat>? {
        val properties = video.properties.get(Video.Fields.CAPTION_SOURCES)
        Log.e(TAG, "+ getCaptionProperty(): \n$properties")
        if (properties is List<*>) {
            val sources = properties as List<Pair<Uri, BrightcoveCaptionFormat>>
            for (source in sources) {
                if (PelviBexUtil.getCaptionLanguageCode(source.second.language()) == selLanguage) {
                    return source
                }
            }
        }
        return null
    }

    /**
     * Title and value arrays are read in parallel by index; an entry is checked when its value
     * equals the saved speed. When no speed title has been saved yet, entry 1 of both arrays is
     * stored as the default before the saved speed is applied to the player.
     */
    private fun initPlaySpeedProperties() {
        playSpeedList.clear()
        val playerSpeeds = Key.getStringArray(R.array.lesson_player_speed_title)!!
        val playerSpeedsValue = resources.getStringArray(R.array.lesson_player_speed)
        for (i in playerSpeeds.indices) {
            val bundle = Bundle().apply {
                putString("title", playerSpeeds[i])
                val speed = playerSpeedsValue[i].toFloat().also {
                    putFloat("speed", it)
                }
                if (Setting.getFloat("player_speed") == speed) putBoolean("checked", true)
            }
            playSpeedList.add(bundle)
        }
        if (!Setting.contains("player_speed_title")) {
            Setting.putString("player_speed_title", playerSpeeds[1]).run {
                Setting.putFloat("player_speed", playerSpeedsValue[1].toFloat())
            }
        }
        applySpeed(Setting.getFloat("player_speed"))
        Log.e(TAG, "+ initPlaySpeedProperties(): playSpeedList=\n${TextUtil.formatBundleListToString(playSpeedList)}")
    }

    override fun getSpeedList(): ArrayList<Bundle> {
        return playSpeedList
    }

    /**
     * Saves the title and speed at the given index and moves the check to the entry with that
     * speed; an index outside the arrays throws before anything is saved, and the catch prints it.
     */
    override fun onSelectSpeed(index: Int) {
        try {
            val playerSpeeds = Key.getStringArray(R.array.lesson_player_speed_title)!!
            val playerSpeedsValue = resources.getStringArray(R.array.lesson_player_speed)
            val speedSubTitle = playerSpeeds[index]
            val speed = playerSpeedsValue[index].toFloat()
            Setting.putString("player_speed_title", speedSubTitle)
            Setting.putFloat("player_speed", speed)
            for (bundle in playSpeedList) {
                if (bundle.getBoolean("checked")) {
                    bundle.putBoolean("checked", false)
                }
                if (bundle.getFloat("speed") == speed) {
                    bundle.putString("player_speed_title", speedSubTitle)
                    bundle.putFloat("speed", speed)
                    bundle.putBoolean("checked", true)
                }
            }
            applySpeed(speed)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Speed is set with pitch fixed at 1.0, so faster or slower playback keeps the voice pitch
     * unchanged. The display component is cast to the ExoPlayer one and asserted non-null.
     */
    private fun applySpeed(speed: Float) {
        val videoDisplay = brightcoveVideoView.videoDisplay as ExoPlayerVideoDisplayComponent?
        val exoPlayer = videoDisplay!!.exoPlayer
        val parameters = PlaybackParameters(speed, 1.0f)
        exoPlayer.playbackParameters = parameters
    }

    /**
     * Sends a play log built from the current doc: lesson, class and master ids, the plain
     * "videoId" even when the subtitled id is playing, and the position in ms, 0 when null.
     * Nothing is sent while no doc is set.
     */
    private fun sendLog(eventType: String, curPosition: Int?) {
        curDoc?.let {
            val logObject = Bundle().apply {
                putString("subtype", eventType)
                putString("lessonId", it.getString("id"))
                putString("classId", it.getString("parentId"))
                putString("masterId", it.getString("userId"))
                putString("playerId", "")
                putString("videoId", it.getBundle("userData")?.getString("videoId"))
                putInt("videotime", curPosition ?: 0)
            }
            MainActivity.mPlayLogViewModel.sendLog(logObject, eventType)
        }
    }

    /**
     * Skips while an earlier history job is active; the doc id is read at call time, and the
     * request goes out only when the network check passes.
     */
    @Synchronized
    private fun requestWatchHistorySet() {
        if (watchHistorySetJob?.isActive == true) return
        var docId: String? = curDoc?.getString("id")
        if (docId != null) {
            Log.e(TAG, "+ requestWatchHistorySet(): docId = $docId")
            watchHistorySetJob = lifecycleScope.launch {
                if (Network().isAvailableNetworkCheck(context)) {
                    requestWatchHistorySetBlock(docId!!)
                }
            }
        }
    }

    /**
     * Has no job guard, so each call launches a request; the ten-second throttle in the PROGRESS
     * handling limits how often it runs.
     */
    @Synchronized
    private fun requestWatchContinueSet(docId: String, lastPosition: Int, progress: Float) {
        Log.e(TAG, "+ requestWatchContinueSet(): docId / lastPosition / progress= $docId / $lastPosition / $progress")
        lifecycleScope.launch {
            if (Network().isAvailableNetworkCheck(context)) {
                watchContinueSet(this@LessonPlayerLandscapeActivity, docId, lastPosition, progress)
            }
        }
    }

    /**
     * Has no guard either; it runs on every PROGRESS event within the last ten seconds and again
     * on COMPLETED.
     */
    @Synchronized
    private fun requestWatchContinueUnSet(docId: String) {
        Log.e(TAG, "+ requestWatchContinueUnSet(): docId = $docId")
        lifecycleScope.launch {
            if (Network().isAvailableNetworkCheck(context)) {
                requestWatchContinueUnSetBlock(docId)
            }
        }
    }

    /**
     * On success the server's list replaces the local docItems and preferences (RequestLessonsApply)
     * and index is found by the current doc's id; it keeps its old value when the id is not listed.
     */
    @Synchronized
    private fun requestLessons(parentId: String?) {
        if (parentId == null) return
        if (lessonJob?.isActive == true) return
        lifecycleScope.launch {
            if (Network().isAvailableNetworkCheck(context)) {
                RequestLessonsAsync(this@LessonPlayerLandscapeActivity, parentId).start(this)
                // Keeps this coroutine open until lessonJob completes, when it has been set.
                lessonJob?.await()
            }
        }
    }

    /**
     * Returns the first preference whose "parentId" equals the given id; setVideo passes a lesson
     * doc id, so preferences are keyed by lesson. A null id returns null.
     */
    fun getPreference(videoId: String?): Bundle? {
        if (videoId != null) {
            for (document in preferenceItems) {
                if (document.getString("parentId") == videoId) {
                    return document
                }
            }
        }
        return null
    }

    /**
     * Replaces both lists: they are cleared first, so a null or empty docs argument leaves both
     * empty. The first teaser doc is removed from the caller's list, which is then sorted in place
     * with BundleIndexComparator. A doc without userData makes the assertion throw; the catch then
     * leaves docItems empty while preferenceItems is already filled.
     */
    @Synchronized
    fun addListItems(preference: ArrayList<Bundle>?, docs: ArrayList<Bundle>?) {
        try {
            preferenceItems.clear()
            docItems.clear()
            if (docs.isNullOrEmpty()) return
            if (!preference.isNullOrEmpty()) preferenceItems.addAll(preference)
            var teaserDoc: Bundle? = null
            for (doc in docs) {
                val userData = doc.getBundle("userData")
                if (userData?.getBoolean("isTeaser")!!) {
                    teaserDoc = doc
                    break
                }
            }
            if (teaserDoc != null) docs.remove(teaserDoc)
            Collections.sort(docs, BundleIndexComparator)
            docItems.addAll(docs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While dragging, the preview is shown, the dim layer covers the video and all controller
     * chrome is hidden; on release the preview hides and play or pause is shown to match
     * isPlaying.
     */
    fun handleSeekbarDrag(isDragging: Boolean) {
        if (isDragging) {
            showPreviewThumbnail()
            findViewById<View>(R.id.dimView).visibility = View.VISIBLE
            playBtn.visibility = View.INVISIBLE
            pauseBtn.visibility = View.INVISIBLE
        } else {
            hidePreviewThumbnail()
            findViewById<View>(R.id.dimView).visibility = View.GONE
            if (brightcoveVideoView.isPlaying) {
                playBtn.visibility = View.INVISIBLE
                pauseBtn.visibility = View.VISIBLE
            } else {
                playBtn.visibility = View.VISIBLE
                pauseBtn.visibility = View.INVISIBLE
            }
        }
        val visibility = if (isDragging) View.GONE else View.VISIBLE
        lessonNoTxt.visibility = visibility
        titleTxt.visibility = visibility
        rewindBtn.visibility = visibility
        forwardBtn.visibility = visibility
        prevLessonBtn.visibility = visibility
        lessonListBtn.visibility = visibility
        nextLessonBtn.visibility = visibility

        findViewById<ImageButton>(R.id.titleLeftBtn0).visibility = visibility
        // Goes through setScriptButton so the script button stays gone when the lesson has no
        // captions.
        setScriptButton(visibility)
        findViewById<ImageButton>(R.id.titleRightBtn1).visibility = visibility
    }

    /**
     * The requested visibility applies only when captions exist; with an empty caption list the
     * button is forced to GONE.
     */
    fun setScriptButton(visibility: Int) {
        if (getCaptionList().size > 0) {
            findViewById<ImageButton>(R.id.titleRightBtn0).visibility = visibility
        } else {
            findViewById<ImageButton>(R.id.titleRightBtn0).visibility = View.GONE
        }
    }

    /**
     * Runs in onCreate before the controller is bound; the layer starts gone and its buttons are
     * looked up inside it.
     */
    fun initNextLessonPlayback() {
        nextPlayFloatingLayer = findViewById(R.id.nextPlayFloatingLayer)
        nextPlayFloatingLayer.visibility = View.GONE
        nextPlayFloatingLayerPlayBtn = nextPlayFloatingLayer.findViewById<MaterialButton>(R.id.playBtn)
        nextPlayFloatingLayerProgressBar = nextPlayFloatingLayer.findViewById<ProgressBar>(R.id.progressBar)
        nextPlayFloatingLayerCloseBtn = nextPlayFloatingLayer.findViewById<View>(R.id.closeBtn)
    }

    /**
     * Shows the layer: close cancels any countdown and ends the activity, and play starts the next
     * lesson at once. With continuous playback enabled, a 3 s bar from 0 to 100 starts the next
     * lesson when it ends. Each call sets new click listeners and a new animator.
     */
    fun showNextLessonPlayback() {
        nextPlayFloatingLayer.visibility = View.VISIBLE
        nextPlayFloatingLayerCloseBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                nextPlayProgressAnimator?.cancel()
                finish()
            }
        })
        nextPlayFloatingLayerPlayBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setNextVideo()
            }
        })

        if (Setting.getBoolean("continuous_playback_setting")) {
            val progressAnimator = ObjectAnimator.ofInt(nextPlayFloatingLayerProgressBar, "progress", 0, 100)
            nextPlayProgressAnimator = progressAnimator
            progressAnimator.duration = 3000
            progressAnimator.interpolator = DecelerateInterpolator()
            progressAnimator.addListener(object : Animator.AnimatorListener {
                // Android calls onAnimationCancel before onAnimationEnd on cancel, so this flag is
                // what stops a cancelled countdown from advancing.
                private var canceled = false
                override fun onAnimationStart(p0: Animator) {}
                override fun onAnimationEnd(p0: Animator) {
                    if (!canceled) setNextVideo()
                }

                override fun onAnimationCancel(p0: Animator) {
                    canceled = true
                }
                override fun onAnimationRepeat(p0: Animator) {}
            })
            progressAnimator.start();
        }
    }

    fun hideNextLessonPlayback() {
        nextPlayProgressAnimator?.cancel()
        nextPlayFloatingLayer.visibility = View.GONE
    }

    /*================================================================================================
     * mEventListeners
     *================================================================================================*/
    private val mEventListener: EventListener = object : EventListener {
        // Records every event type, then reads the playhead position, 0 when the event carries
        // none.
        override fun processEvent(event: Event) {
            prevEvent = event.type
            val position = event.properties[Event.PLAYHEAD_POSITION] as? Int ?: 0
            when (event.type) {
                EventType.CONFIGURATION_CHANGED -> {
                    // A configuration change can replace the controller views, so they are looked
                    // up and wired again.
                    initPlayerController()
                }
                EventType.PROGRESS -> {
                    // Reporting starts only after 10 s of playback. For position 123456 of 600000
                    // ms the progress is 0.20576, formatted to "0.21" and sent as 0.21.
                    val duration = event.properties[Event.DURATION] as Int
                    if (position >= 10000) {
                        // sentHistory makes the history request go out once per lesson.
                        // The Job check inside requestWatchHistorySet only blocks overlapping
                        // calls.
                        if (!sentHistory) {
                            requestWatchHistorySet()
                            sentHistory = true
                        }
                        val nowTime = System.currentTimeMillis()
                        // Continue positions are throttled by wall-clock time to one every 10 s,
                        // however often PROGRESS fires.
                        if (nowTime - positionSentTime >= 10000) {
                            requestWatchContinueSet(curDoc?.getString("id")!!, position, (String.format("%.2f", ((position.toFloat()) / duration))).toFloat())
                            positionSentTime = nowTime
                            Log.e(TAG, "+ mEventListener: positionSentTime= ${(Key.SDF_DATE_N_TIME_SEC).format(Date(positionSentTime))}")
                        }
                        // Inside the last 10 s, for example at 595000 of 600000 ms, the continue
                        // entry is unset on every PROGRESS event.
                        if (duration - position < 10000) {
                            requestWatchContinueUnSet(curDoc?.getString("id")!!)
                        }
                    }
                }
                EventType.SEEK_TO -> {
                    val seekPosition = event.properties[Event.SEEK_POSITION] as Int
                    Log.e(TAG, "+ mEventListener: SEEK_TO-> $seekPosition")
                }
                EventType.DID_PLAY -> {
                    // Every start rebuilds the caption and speed lists and shows the script and
                    // portrait buttons that DID_SET_SOURCE hid.
                    val video = brightcoveVideoView.currentVideo
                    initCaptionProperties(video)
                    initPlaySpeedProperties()
                    setScriptButton(View.VISIBLE)
                    findViewById<ImageButton>(R.id.titleRightBtn1).visibility = View.VISIBLE
                    playBtn.visibility = View.INVISIBLE
                    pauseBtn.visibility = View.VISIBLE
                    prevEventType = event.type

                    // resume from a pending position once, then forget it
                    curPlayPosition?.let {
                        brightcoveVideoView.seekTo(it)
                        sendLog("PLAY", it)
                        curPlayPosition = null
                    } ?: sendLog("PLAY", position)
                    (getApplicationContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager).let {
                        val curVolume = it.getStreamVolume(AudioManager.STREAM_MUSIC)
                        val maxVolume = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // The volume bar shows the music stream as a percentage: volume 7 of 15
                        // gives rint(46.67) = 47.
                        findViewById<ProgressBar>(R.id.volumeProgress).progress = Math.rint(((curVolume * 100F) / maxVolume).toDouble()).toInt()
                        Log.e(TAG, "+ mEventListener>DID_PLAY>curVolume progress=${findViewById<ProgressBar>(R.id.volumeProgress).progress}")
                    }
                }
                EventType.DID_PAUSE -> {
                    playBtn.visibility = View.VISIBLE
                    pauseBtn.visibility = View.INVISIBLE
                    prevEventType = event.type
                    // No PAUSE is logged while the activity is finishing; onDestroy sends STOP
                    // instead.
                    if (!this@LessonPlayerLandscapeActivity.isFinishing) {
                        sendLog("PAUSE", position)
                    }
                }
                EventType.DID_SET_SOURCE -> {
                    // The script and portrait buttons stay hidden from source change until
                    // DID_PLAY, while the new lesson's captions are not yet known.
                    setScriptButton(View.INVISIBLE)
                    findViewById<ImageButton>(R.id.titleRightBtn1).visibility = View.INVISIBLE
                }
                EventType.COMPLETED -> {
                    // On completion the continue entry is removed, STOP is logged and the
                    // next-lesson layer appears.
                    requestWatchContinueUnSet(curDoc?.getString("id")!!)
                    sendLog("STOP", position)
                    showNextLessonPlayback()
                }
            }
        }
    }

    /*================================================================================================
     * OnSwipeTouchListener
     *================================================================================================*/
    private inner class OnSwipeTouchListener : View.OnTouchListener {

        /**
         * Shared with PlayerGestureListener, which sets these on each scroll step; they are
         * cleared when the finger lifts.
         */
        var direction: String? = null
        var gestureType: String? = null
        private val playerGestureListener = PlayerGestureListener()
        private val gestureDetector = GestureDetector(context, playerGestureListener)
        val GESTURE_BRIGHTNESS: String = "GESTURE_BRIGHTNESS"
        val GESTURE_VOLUME: String = "GESTURE_VOLUME"
        val GESTURE_SEEK: String = "GESTURE_SEEK"

        /**
         * Touches are ignored while the media controller is showing, so the controller's buttons
         * receive them. A tap ends in onSingleTapUp, which returns true, so the lift handling
         * below runs only after a scroll or other gesture that is not a tap.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            with(brightcoveVideoView.brightcoveMediaController) {
                if (isShowing) return false
            }
            if (gestureDetector.onTouchEvent(event)) return true
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    if (gestureType != null && gestureType == GESTURE_SEEK) {
                        // A seek swipe only moves gestureSeekPosition; the player seeks once on
                        // lift, and -1 then marks that no seek is in progress.
                        brightcoveVideoView.seekTo(gestureSeekPosition)
                        gestureSeekPosition = -1
                    }
                    playerGestureListener.clearSwipe()
                    hideGestureController()
                }
            }
            return false
        }

        /**
         * Splits the video view width into quarters: left [0, w/4), centre [w/4, 3w/4) and right
         * [3w/4, w]. For w = 1920 these are 0–480, 480–1440 and 1440–1920; Rect.contains excludes
         * the right and bottom edges.
         */
        private inner class PlayerGestureListener : GestureDetector.SimpleOnGestureListener() {
            private var preX: Float = 0f
            private var preY: Float = 0f
            val TAG = PlayerGestureListener::class.simpleName
            private val SWIPE_THRESHOLD = 100
            private val SWIPE_VELOCITY_THRESHOLD = 100
            private val leftZoneRect = Rect()
            private val centerZoneRect = Rect()
            private val rightZoneRect = Rect()

            fun clearSwipe() {
                gestureType = null
                direction = null
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                Log.e(TAG, "+ onSingleTapUp():\ne-> $e")
                eventEmitter.emit("showMediaControls")
                return true
            }

            /**
             * Returning true on down makes onTouch return true, so the view keeps receiving the
             * rest of the gesture.
             */
            override fun onDown(e: MotionEvent): Boolean {
                Log.e(TAG, "+ onDown():\ne-> $e")
                return true
            }

            /**
             * Left and right swipes need both the start and the current point in the zone and a
             * mostly vertical drag; centre swipes need only the start point and a mostly
             * horizontal drag. Direction comes from movement since the previous scroll step, not
             * since the start, and any other case clears the gesture.
             */
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                Log.e(TAG, "+ onScroll():\ne1-> $e1\ne2-> $e2")
                val leftZoneWidth = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).width / 4
                val leftZoneHeight = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).height
                leftZoneRect.set(0, 0, leftZoneWidth, leftZoneHeight)

                val centerZoneWidth = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).width / 4
                val centerZoneWidth2 = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).width / 4 * 3
                val centerZoneHeight = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).height
                centerZoneRect.set(centerZoneWidth, 0, centerZoneWidth2, centerZoneHeight)

                val rightZoneWidth = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).width / 4 * 3
                val rightZoneWidth2 = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).width
                val rightZoneHeight = findViewById<BrightcoveExoPlayerVideoView>(R.id.brightcove_video_view).height
                rightZoneRect.set(rightZoneWidth, 0, rightZoneWidth2, rightZoneHeight)

                val diffX = e2.x - e1.x
                val diffY = e2.y - e1.y
                var isScroll = false
                // Any exception in a scroll step is swallowed and the step is skipped.
                try {
                    // Zero seeds the previous point on first use; the values then carry over from
                    // one gesture to the next.
                    if (preX == 0f) preX = e2.x
                    if (preY == 0f) preY = e2.y

                    if (leftZoneRect.contains(e1.x.toInt(), e1.y.toInt()) && leftZoneRect.contains(e2.x.toInt(), e2.y.toInt())) { //left
                        if (abs(diffY) > abs(diffX)) {
                            val distanceY = e2.y - preY
                            if (distanceY > 0) {
                                gestureType = GESTURE_BRIGHTNESS
                                direction = "DOWN"
                            } else if (distanceY < 0) {
                                gestureType = GESTURE_BRIGHTNESS
                                direction = "UP"
                            }
                            isScroll = true
                        } else {
                            clearSwipe()
                        }
                    } else if (rightZoneRect.contains(e1.x.toInt(), e1.y.toInt()) && rightZoneRect.contains(e2.x.toInt(), e2.y.toInt())) { //right
                        if (abs(diffY) > abs(diffX)) {
                            val distanceY = e2.y - preY
                            if (distanceY > 0) {
                                gestureType = GESTURE_VOLUME
                                direction = "DOWN"
                            } else if (distanceY < 0) {
                                gestureType = GESTURE_VOLUME
                                direction = "UP"
                            }
                            isScroll = true
                        } else {
                            clearSwipe()
                        }
                    } else if (centerZoneRect.contains(e1.x.toInt(), e1.y.toInt())) { //center
                        if (abs(diffX) > abs(diffY)) {
                            val distanceX = e2.x - preX
                            if (distanceX > 0) {
                                gestureType = GESTURE_SEEK
                                direction = "RIGHT"
                            } else if (distanceX < 0) {
                                gestureType = GESTURE_SEEK
                                direction = "LEFT"
                            }
                            // The seek base is the player position when the first centre step of a
                            // swipe arrives.
                            if (gestureSeekPosition == -1) gestureSeekPosition = brightcoveVideoView.currentPosition
                            isScroll = true
                        } else {
                            clearSwipe()
                        }
                    } else {
                        clearSwipe()
                    }
                    preX = e2.x
                    preY = e2.y

                    // Called on every scroll step, so each step moves one unit: brightness 1 of
                    // 255, volume 1 percent, seek 1000 ms; a cleared gesture changes nothing.
                    showGestureController(gestureType, direction)
                } catch (e3: Exception) {
                }
                return isScroll
            }
        }

        /**
         * Applies one step of the current gesture and shows its indicator; the progress bars clamp
         * to their own range, so brightness stays within 0..255.
         */
        private fun showGestureController(gestureType: String?, direction: String?) {
            if (gestureType == GESTURE_BRIGHTNESS) {
                findViewById<LinearLayout>(R.id.gestureBrightnessView).alpha = 1f
                Log.e(TAG, "+ showGestureController(): curBrightness progress=${findViewById<ProgressBar>(R.id.brightnessProgress).progress}")
                if (direction == "UP") {
                    findViewById<ProgressBar>(R.id.brightnessProgress).progress = findViewById<ProgressBar>(R.id.brightnessProgress).progress + 1
                } else {
                    findViewById<ProgressBar>(R.id.brightnessProgress).progress = findViewById<ProgressBar>(R.id.brightnessProgress).progress - 1
                }
                Log.e(TAG, "+ showGestureController(): newBrightness progress=${findViewById<ProgressBar>(R.id.brightnessProgress).progress}")

                val curBrightness = android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 0)
                Log.e(TAG, "+ showGestureController(): curBrightness=$curBrightness")
                val newBrightness = findViewById<ProgressBar>(R.id.brightnessProgress).progress
                Log.e(TAG, "+ showGestureController(): newBrightness=$newBrightness")
                try {
                    // Writing the system setting needs the write-settings permission; a failure is
                    // printed and the window value below still applies.
                    android.provider.Settings.System.putInt(context.contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, newBrightness)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val layoutParam = window.attributes
                // The window's own brightness follows the bar: 128 gives 128 / 255 ≈ 0.502.
                layoutParam.screenBrightness = newBrightness / 255f
                window.attributes = layoutParam
            } else if (gestureType == GESTURE_VOLUME) {
                findViewById<LinearLayout>(R.id.gestureVolumeView).alpha = 1f
                Log.e(TAG, "+ showGestureController(): curVolume progress=${findViewById<ProgressBar>(R.id.volumeProgress).progress}")
                if (direction == "UP") {
                    findViewById<ProgressBar>(R.id.volumeProgress).progress = findViewById<ProgressBar>(R.id.volumeProgress).progress + 1
                } else {
                    findViewById<ProgressBar>(R.id.volumeProgress).progress = findViewById<ProgressBar>(R.id.volumeProgress).progress - 1
                }
                // The icon shows muted only when the bar is exactly 0.
                if (findViewById<ProgressBar>(R.id.volumeProgress).progress == 0) {
                    findViewById<ImageView>(R.id.volumeIcon).setImageResource(R.drawable.ic_volume_off)
                } else {
                    findViewById<ImageView>(R.id.volumeIcon).setImageResource(R.drawable.ic_volume_on)
                }
                Log.e(TAG, "+ showGestureController(): newVolume progress=${findViewById<ProgressBar>(R.id.volumeProgress).progress}")

                (applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).let { am ->
                    val curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    Log.e(TAG, "+ showGestureController(): system curVolume/maxVolume= $curVolume/$maxVolume")
                    // The bar is read as a percentage of the stream maximum: with max 15 and bar
                    // 47, rint(7.05) gives volume 7.
                    val newVolume = Math.rint(((maxVolume * findViewById<ProgressBar>(R.id.volumeProgress).progress) / 100F).toDouble()).toInt()
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                    Log.e(TAG, "+ showGestureController(): system newVolume= $newVolume")
                }
            } else if (gestureType == GESTURE_SEEK) {
                findViewById<TextView>(R.id.gestureSeekTxt).alpha = 1f
                if (direction == "LEFT") {
                    // Each left step moves 1000 ms back, stopping at 0; the text shows the target
                    // position with a sign for the direction.
                    gestureSeekPosition = if (gestureSeekPosition - 1000 > 0) gestureSeekPosition - 1000 else 0
                    findViewById<TextView>(R.id.gestureSeekTxt).text = "-" + PelviBexUtil.formatTime(gestureSeekPosition)
                } else { //Right
                    // Each right step moves 1000 ms ahead, capped at the duration.
                    gestureSeekPosition = if (gestureSeekPosition + 1000 < brightcoveVideoView.duration) gestureSeekPosition + 1000 else brightcoveVideoView.duration
                    findViewById<TextView>(R.id.gestureSeekTxt).text = "+" + PelviBexUtil.formatTime(gestureSeekPosition)
                }
            }
        }

        /**
         * Fades all three indicators out on lift; their views stay in the layout.
         */
        private fun hideGestureController() {
            findViewById<LinearLayout>(R.id.gestureBrightnessView).alpha = 0f
            findViewById<LinearLayout>(R.id.gestureVolumeView).alpha = 0f
            findViewById<TextView>(R.id.gestureSeekTxt).alpha = 0f
        }
    }
}
