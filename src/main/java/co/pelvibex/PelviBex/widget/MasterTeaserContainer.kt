/*
 * A ConstraintLayout that shows a teaser for one bound item. When an item is bound, it loads the
 * item's cover image with Glide, fades that image in and slides up the text labels. When the fade
 * finishes, it looks up a Brightcove video by id and plays it, then cross-fades from the cover to
 * the video view. Each bind increments a sequence counter, and the Glide target and the catalog
 * callback both carry the value from their own bind, so results that arrive after a newer bind are
 * dropped. Player events drive the alpha swaps between the cover and the video. A completed video
 * asks mastersList to select its next item, and the mute choice held in isMute is reapplied
 * whenever a new source is set.
 */
package co.pelvibex.PelviBex.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.constraintlayout.widget.ConstraintLayout

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.master_class.MasterClassActivity

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventListener
import com.brightcove.player.event.EventType
import com.brightcove.player.mediacontroller.BrightcoveMediaController
import com.brightcove.player.model.Video
import com.brightcove.player.view.BaseVideoView
import com.brightcove.player.view.BrightcoveExoPlayerVideoView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.Setting

import kotlinx.android.synthetic.main.master_teaser_container.view.*

import java.util.concurrent.atomic.AtomicInteger

class MasterTeaserContainer : ConstraintLayout, View.OnClickListener, PlayerContainer {
    var TAG: String? = MasterTeaserContainer::class.java.simpleName

    /**
     * Key into the "files" bundle for the cover image file ids; videoIdKey is the matching key
     * into "userData" for the video id.
     */
    var coverImgKey = "classImage2on3"
    var videoIdKey = "videoId2on3"

    /**
     * The currently bound item; bindVideo compares against it with ==, which for a Bundle is
     * identity, so only the same instance counts as already bound.
     */
    private var curItem: Bundle? = null

    /**
     * Kept so the previous Glide request can be cleared before the next load starts.
     */
    private var target: CustomTarget<Drawable>? = null
    private var coverImgFadeInAni: ObjectAnimator? = null
    private var classInfoSlideUpAni: AnimatorSet? = null
    private lateinit var brightcoveVideoView: BrightcoveExoPlayerVideoView
    private lateinit var eventEmitter: EventEmitter
    private lateinit var muteBtn: MaterialButton
    /**
     * Null until a DID_SET_SOURCE event runs initPlayerController, so volume changes made before
     * then do nothing.
     */
    private var player: SimpleExoPlayer? = null
    private var videoViewFadeInAni: AnimatorSet? = null
    private val mEventListener = object : EventListener {
        override fun processEvent(event: Event) {
            // A missing or non-Int playheadPosition becomes 0, so that PROGRESS event never
            // triggers the swap below.
            val playheadPosition = (event.properties["playheadPosition"] as? Int) ?: 0
            when (event.type) {
                EventType.PROGRESS -> {
                    // Forces the swap once the playhead reaches 1000. For example, a PROGRESS at
                    // 1200 that arrives while the cover fade-out sits at alpha 0.4 snaps the cover
                    // to 0 and the video to 1.
                    if (playheadPosition >= 1000 && coverImg.alpha != 0f) {
                        coverImg.alpha = 0f
                        brightcoveVideoView.alpha = 1f
                    }
                }
                // On STOP the cover is shown over the video again.
                EventType.STOP -> {
                    if (brightcoveVideoView.alpha != 0f) {
                        coverImg.alpha = 1f
                        brightcoveVideoView.alpha = 0f
                    }
                }
                EventType.PLAY, EventType.DID_PAUSE, EventType.SEEK_TO -> {
                }
                EventType.COMPLETED -> {
                    mastersList.selectINextItem()
                }
                // The ExoPlayer exists only once a source is set, so the player and the mute
                // button are looked up here, and the current mute choice is applied to each new
                // video.
                EventType.DID_SET_SOURCE -> {
                    initPlayerController()
                    mutePlayer(isMute)
                }
                EventType.DID_PLAY -> {
                    // Fades in only from hidden. bindVideo sets the alpha to 0, so the first
                    // DID_PLAY after a bind cross-fades, while a resume with the video already at
                    // alpha 1 does not.
                    if (brightcoveVideoView.alpha == 0f) {
                        startVideoViewFadeInAni()
                    }
                }
            }
        }
    }
    /**
     * Bumped on every bind; async callbacks carry the value they started with and act
     * only if it still matches, so results for an earlier item are dropped.
     */
    private val videoPlaySeq = AtomicInteger()
    private var isPaused: Boolean = true
    /**
     * Starts true, so the first video is played muted.
     */
    private var isMute: Boolean = true

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Inflates the layout into this view before the synthetic view accessors and findViewById are
     * used; any exception is only printed.
     */
    private fun init() {
        try {
            View.inflate(context, R.layout.master_teaser_container, this)

            mastersList.host = this

            brightcoveVideoView = findViewById(R.id.brightcove_video_view)
            // This controller layout holds the muteBtn that initPlayerController looks up.
            brightcoveVideoView.setMediaController(
                BrightcoveMediaController(brightcoveVideoView, R.layout.master_teaser_player_controller))
            initEventEmitter(brightcoveVideoView)

            watchClassTxt.setOnClickListener(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.watchClassTxt -> showMasterClassActivity()
        }
    }

    private fun showMasterClassActivity() {
        // Does nothing while no item is bound; only the item's "id" is passed to the next screen.
        curItem ?: return
        val bundle = Bundle()
        bundle.putString("id", curItem?.getString("id"))
        val targetActivity = MasterClassActivity::class.java
        val intent = Intent(context, targetActivity)
        intent.putExtras(bundle)
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out)
            .toBundle())
    }

    /**
     * Registers one listener for every type listed here. Types with no branch in processEvent,
     * such as READY_TO_PLAY, PAUSE and DID_STOP, reach no branch there.
     */
    private fun initEventEmitter(brightcoveVideoView: BaseVideoView) {
        eventEmitter = brightcoveVideoView.eventEmitter
        brightcoveVideoView.eventEmitter.on(EventType.DID_SET_SOURCE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.READY_TO_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PLAY, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.SEEK_TO, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PROGRESS, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_PAUSE, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.STOP, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.DID_STOP, mEventListener)
        brightcoveVideoView.eventEmitter.on(EventType.COMPLETED, mEventListener)
    }

    /**
     * Runs on every DID_SET_SOURCE. If the display is not the ExoPlayer-based component, the safe
     * casts leave player null, and setting the click listener again replaces the previous one.
     */
    private fun initPlayerController() {
        val videoDisplay = brightcoveVideoView.videoDisplay as? ExoPlayerVideoDisplayComponent
        player = videoDisplay?.exoPlayer as? SimpleExoPlayer

        muteBtn = brightcoveVideoView.findViewById(R.id.muteBtn)
        muteBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleMute()
            }
        })

    }

    override fun playVideo(item: Bundle?) {
        bindVideo(item)
    }

    /**
     * Synchronized on this view, so concurrent binds cannot interleave the teardown and the
     * counter update.
     */
    @Synchronized
    fun bindVideo(item: Bundle?) {
        try {
            if (curItem == item) return
            // Tears down the previous item's animations and playback before curItem changes, so no
            // old animation or video stays on screen.
            cancelCoverImageFadeInAni()
            cancelClassInfoSlideUpAni()
            cancelVideoViewFadeInAni()
            brightcoveVideoView.alpha = 0f

            brightcoveVideoView.stopPlayback()
            brightcoveVideoView.clear()

            curItem = item
            // Incremented even when item is null, so any pending callback for the old item is
            // invalidated.
            val seqId = videoPlaySeq.incrementAndGet()
            // A null item leaves the view cleared and skips applyLanguage.
            item ?: return

            val userData = item.getBundle("userData")
            if (userData != null) {
                categoryNameTxt.text = "#" + userData.getString("categoryName", "")

                val videoId = userData.getString(videoIdKey)
                Log.e(TAG, "+ bindVideo(): $videoIdKey=$videoId")

                // If "files" is missing, this throws; the catch below prints it and applyLanguage
                // is skipped.
                val files = item.getBundle("files")!!
                val fileIds = files.getStringArrayList(coverImgKey)
                // Only the first file id is used for the cover URL.
                val coverImgUrl = if (fileIds?.isNotEmpty() == true) {
                    "https://files.example/v2/files/{fileId}".replace("{fileId}", fileIds[0])
                } else null
                Log.e(TAG, "+ bindVideo(): coverImgUrl=$coverImgUrl")

                // Playback is started only when the cover fade-in ends, so on this branch no video
                // is started for the item.
                if (coverImgUrl.isNullOrEmpty()) {
                    Glide.with(context).clear(target)
                    coverImg.setImageDrawable(null)
                } else {
                    Glide.with(context).clear(target)
                    target = object: CustomTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable,
                                                     transition: Transition<in Drawable>?) {
                            // Drops an image that finishes loading after a newer bind.
                            if (seqId != videoPlaySeq.get()) return
                            startCoverImageFadeInAni(resource, videoId, seqId)
                            startClassInfoSlideUpAni()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    }
                    Glide.with(context).load(coverImgUrl)
                        .apply(RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .skipMemoryCache(false))
                        .into(target!!)
                }
            }
            applyLanguage()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fades the cover from 0 to 1 over 1000 ms, sets the drawable when the fade starts, and starts
     * the video when it ends. Android calls onAnimationEnd after a cancel too, so a fade cancelled
     * by bindVideo still calls startVideo with its old seqId, and the check in onVideo discards
     * that result.
     */
    private fun startCoverImageFadeInAni(resource: Drawable, videoId: String?, seqId: Int) {
        coverImgFadeInAni = ObjectAnimator.ofFloat(coverImg, View.ALPHA, 0f, 1f)
            .apply {
                duration = 1000

                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        coverImg.setImageDrawable(resource)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        videoId ?: return
                        startVideo(videoId, seqId)
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                    }
                })

                start()
            }
    }

    private fun cancelCoverImageFadeInAni() {
        coverImgFadeInAni?.cancel()
    }

    /**
     * A new catalog is built on every call, with the account and policy read from Setting, and the
     * emitter from initEventEmitter is passed to it.
     */
    private fun startVideo(videoId: String, seqId: Int) {
        val catalog = Catalog.Builder(eventEmitter, Setting.getString("accountId_public"))
            .setPolicy(Setting.getString("policyId_public"))
            .build()

        catalog.findVideoByID(videoId, object: VideoListener() {
            override fun onVideo(video: Video) {
                // Ignore results that arrive after another item was bound
                if (seqId == videoPlaySeq.get()) {
                    brightcoveVideoView.add(video)
                    brightcoveVideoView.start()
                }
            }

            // Errors are only logged, so the cover image stays visible.
            override fun onError(error: String) {
                Log.e(TAG, "+ onError():\n$error")
            }
        })
    }

    /**
     * A 500 ms cross-fade from the cover to the video. It is started from DID_PLAY only while the
     * video view is hidden.
     */
    private fun startVideoViewFadeInAni() {
        videoViewFadeInAni = AnimatorSet().apply {
            val coverImgFadeOut = ObjectAnimator.ofFloat(coverImg, View.ALPHA, 1f, 0f)
            val playerFadeIn = ObjectAnimator.ofFloat(brightcoveVideoView, View.ALPHA, 0f, 1f)

            duration = 500
            playTogether(coverImgFadeOut, playerFadeIn)
            start()
        }
    }

    private fun cancelVideoViewFadeInAni() {
        videoViewFadeInAni?.cancel()
    }

    /**
     * Each label is measured with unspecified specs to get its height. It then rises from half
     * that height (the full height for watchClassTxt) to 0 while fading in. The labels play one
     * after another in the order 600, 500, 400 and 300 ms, about 1800 ms in total, so the button
     * appears first and the category last.
     */
    private fun startClassInfoSlideUpAni() {
        classInfoSlideUpAni = AnimatorSet().apply {
            //클라스범주
            categoryNameTxt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val categoryNamePropertyTranY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                categoryNameTxt.measuredHeight / 2f, 0f)
            val categoryNamePropertyAlpha = PropertyValuesHolder.ofFloat(View.ALPHA,
                0f, 1f)
            val categoryNameAni = ObjectAnimator.ofPropertyValuesHolder(categoryNameTxt,
                categoryNamePropertyTranY, categoryNamePropertyAlpha)
                .apply {
                    duration = 300
                    interpolator = AccelerateDecelerateInterpolator()
                }

            //Master 이름
            masterNameTxt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val masterNamePropertyTranY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                masterNameTxt.measuredHeight / 2f, 0f)
            val masterNamePropertyAlpha = PropertyValuesHolder.ofFloat(View.ALPHA,
                0f, 1f)
            val masterNameAni = ObjectAnimator.ofPropertyValuesHolder(masterNameTxt,
                masterNamePropertyTranY, masterNamePropertyAlpha)
                .apply {
                    duration = 400
                    interpolator = AccelerateDecelerateInterpolator()
                }

            //클라스이름
            classNameTxt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val classNamePropertyTranY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                classNameTxt.measuredHeight / 2f, 0f)
            val classNamePropertyAlpha = PropertyValuesHolder.ofFloat(View.ALPHA,
                0f, 1f)
            val classNameAni = ObjectAnimator.ofPropertyValuesHolder(classNameTxt,
                classNamePropertyTranY, classNamePropertyAlpha)
                .apply {
                    duration = 500
                    interpolator = AccelerateDecelerateInterpolator()
                }

            //클라스보기
            watchClassTxt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val watchClassPropertyTranY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                watchClassTxt.measuredHeight.toFloat(), 0f)
            val watchClassPropertyAlpha = PropertyValuesHolder.ofFloat(View.ALPHA,
                0f, 1f)
            val watchClassAni = ObjectAnimator.ofPropertyValuesHolder(watchClassTxt,
                watchClassPropertyTranY, watchClassPropertyAlpha)
                .apply {
                    duration = 600
                    interpolator = AccelerateDecelerateInterpolator()
                }

            playSequentially(watchClassAni, classNameAni, masterNameAni, categoryNameAni)
            start()
        }
    }

    /**
     * Sets every label's alpha to 0, so the labels stay hidden until the next slide-up starts.
     */
    private fun cancelClassInfoSlideUpAni() {
        classInfoSlideUpAni?.cancel()
        categoryNameTxt.alpha = 0f
        masterNameTxt.alpha = 0f
        classNameTxt.alpha = 0f
        watchClassTxt.alpha = 0f
    }

    /**
     * The language code from Setting, defaulting to Key.Language.kr, is the key into the localized
     * name and title bundles. A missing key gives null text.
     */
    fun applyLanguage() {
        curItem ?: return

        val lang = Setting.getString("language", Key.Language.kr.toString())
        masterNameTxt.text = curItem?.getBundle("userData")?.getBundle("name")?.getString(lang)
        classNameTxt.text = curItem?.getBundle("title")?.getString(lang)
        watchClassTxt.text = Key.getString(R.string.watch_class)
    }

    override fun pausePlayer() {
        isPaused = true
        brightcoveVideoView.pause()
    }

    override fun resumePlayer() {
        // Starting is skipped while already playing, so isPaused changes only when playback
        // actually resumes.
        if (!brightcoveVideoView.isPlaying) {
            isPaused = false
            brightcoveVideoView.start()
        }
    }

    override fun seekPlayer(position: Long) {
        // Narrowed to Int, so a position beyond Int.MAX_VALUE wraps around.
        brightcoveVideoView.seekTo(position.toInt())
    }

    /**
     * Does nothing until the player exists. The button icon and isMute follow the volume that was
     * set: 0 counts as muted, and any other value counts as unmuted.
     */
    override fun setVolume(volume: Float) {
        player?.apply {
            this.volume = volume
            if (this.volume == 0f) {
                isMute = true
                muteBtn.setIconResource(R.drawable.ic_volume_off)
            } else {
                isMute = false
                muteBtn.setIconResource(R.drawable.ic_volume_on)
            }
        }
    }

    private fun toggleMute() {
        // Returns when no player has been obtained yet.
        player?.volume ?: return
        // Mutes for any volume that is not 0: a volume of 1 or of 0.5 becomes 0, and only 0
        // becomes 1.
        mutePlayer(player!!.volume != 0f)
    }

    /**
     * True means mute. isMute is updated even when player is null, so DID_SET_SOURCE applies the
     * choice to the next video. The button checks are needed because this can run before
     * initPlayerController has set muteBtn.
     */
    override fun mutePlayer(isChecked: Boolean) {
        if (isChecked) {
            player?.volume = 0f

            isMute = true
            if (::muteBtn.isInitialized) muteBtn.setIconResource(R.drawable.ic_volume_off)
        } else {
            player?.volume = 1f

            isMute = false
            if (::muteBtn.isInitialized) muteBtn.setIconResource(R.drawable.ic_volume_on)
        }
    }

    override fun releasePlayer() {
        // Releases the ExoPlayer instance only; the player field keeps its reference.
        player?.let { it.release(); Log.e(TAG, "+ releasePlayer(): released") }
    }
}
