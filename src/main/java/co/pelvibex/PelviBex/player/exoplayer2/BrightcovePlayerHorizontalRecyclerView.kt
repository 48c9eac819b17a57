/*
 * Turns a horizontal, page-snapping list into a feed that plays one Brightcove video at a time,
 * moving a single shared video view into whichever item has settled in place. When scrolling
 * stops, or when the first child attaches, bindPlayer takes the view out of the previous item,
 * attaches it to the new item's container and loads that item's cover image with Glide. The cover
 * fades in, and the end of that fade looks the video up in the catalog and starts it. Player
 * events from the emitter switch the play and pause buttons, cross-fade between the cover and the
 * video, and advance to the next item on completion. A sequence counter discards stale catalog
 * results, and a ResultReceiver brings the playback position back from the full-screen activity so
 * the next DID_PLAY can seek to it.
 */
package co.pelvibex.PelviBex.player.exoplayer2

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.UiThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.player.brightcove.TeaserPlayerLandscapeActivity

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent
import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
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

import java.util.concurrent.atomic.AtomicInteger

class BrightcovePlayerHorizontalRecyclerView constructor(
    context: Context,
    attrs: AttributeSet?,
): RecyclerView(context, attrs), View.OnClickListener {

    var TAG = BrightcovePlayerHorizontalRecyclerView::class.java.simpleName

    internal lateinit var listLayoutManager: LinearLayoutManager
    private lateinit var snapHelper: SnapHelper

    /**
     * Inflated once in init and reused for every item: bindPlayer and unbindPlayer move this one
     * view between item containers instead of creating a player per item.
     */
    private lateinit var brightcoveVideoView: BrightcoveExoPlayerVideoView

    /**
     * Becomes true after the first bindPlayer(0) from the child attach listener, so only the first
     * attach triggers that initial bind.
     */
    internal var itemInit = false

    /**
     * -1 means nothing is bound yet; unbindPlayer returns early on -1 and bindPlayer returns early
     * when asked for the position already bound.
     */
    private var curItemPosition = -1
    /**
     * Holder whose playerContainer currently hosts the video view; it is replaced in bindPlayer
     * only when a holder is found for the new position.
     */
    private var curViewHolder: VideoPlayerViewHolder? = null

    /**
     * Both animators are kept so the next bindPlayer can cancel any fade still running for the
     * previous item.
     */
    private var coverImgFadeInAni: ObjectAnimator? = null
    private var target: CustomTarget<Drawable>? = null
    private var videoViewFadeInAni: AnimatorSet? = null

    private lateinit var eventEmitter: EventEmitter
    /**
     * Taken from the ExoPlayer display component in initPlayerController after DID_SET_SOURCE, so
     * it is null before the first source is set and volume calls do nothing to it until then.
     */
    private var player: SimpleExoPlayer? = null

    private var playBtn: MaterialButton? = null
    private var pauseBtn: MaterialButton? = null
    private var fullScreenBtn: MaterialButton? = null
    private lateinit var muteBtn: MaterialButton

    /**
     * Last DID_PLAY or DID_PAUSE type, used by initPlayerController to restore the matching button
     * state after the buttons are looked up again.
     */
    private var prevEventType: String? = null

    /**
     * Position reported back by the full-screen activity; it is consumed once, on the next
     * DID_PLAY.
     */
    private var curPlayPosition: Int? = null
    private var itemScrollChangeListener: OnItemScrollChangeListener? = null
    /**
     * Incremented on each bind; a catalog result is used only if the value captured at bind time
     * still matches.
     */
    private val videoPlaySeq = AtomicInteger()

    val currentItemPosition: Int get() = curItemPosition

    private fun init(attrs: AttributeSet?) {
        Log.e(TAG, "+ init(): ")

        // The PagerSnapHelper below and the scroll listener both rely on this LinearLayoutManager
        // to find and position the snapped item.
        listLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        layoutManager = listLayoutManager

        setHasFixedSize(true)

        // PagerSnapHelper makes each fling settle on a single item, which findSnapView then
        // reports when scrolling goes idle.
        snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(this)

        addOnChildAttachStateChangeListener(childAttachListener)
        addOnScrollListener(onScrollListener)

        brightcoveVideoView = View.inflate(context, R.layout.teaser_container_brightcove_videoview, null) as BrightcoveExoPlayerVideoView

        // Falls back to the default controller layout only when no custom one was set and no error occurred
        var initControllerWithResourceId = false
        attrs?.apply {
            try {
                val arr: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.BrightcovePlayerRecyclerView, 0, 0)
                // Index 0 is the first attribute of the BrightcovePlayerRecyclerView styleable; a
                // result of 0 means no controller layout was given.
                val resourceId: Int = arr.getResourceId(0, 0)
                arr.recycle()
                if (resourceId != 0) {
                    brightcoveVideoView.setMediaController(BrightcoveMediaController(brightcoveVideoView, resourceId))
                    initControllerWithResourceId = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                initControllerWithResourceId = true
            }
        }
        if (!initControllerWithResourceId) {
            brightcoveVideoView.setMediaController(BrightcoveMediaController(brightcoveVideoView, R.layout.list_brightcove_controller))
        }

        // Needs the inflated video view, so it runs last.
        initEventEmitter(brightcoveVideoView)
    }

    /**
     * One listener is registered for all eleven event types and branches on event.type;
     * READY_TO_PLAY, PAUSE and DID_STOP reach it but have no branch, so they only produce a log
     * line.
     */
    private fun initEventEmitter(videoView: BaseVideoView) {
        eventEmitter = videoView.eventEmitter
        videoView.eventEmitter.on(EventType.DID_SET_SOURCE, mEventListener)
        videoView.eventEmitter.on(EventType.READY_TO_PLAY, mEventListener)
        videoView.eventEmitter.on(EventType.PLAY, mEventListener)
        videoView.eventEmitter.on(EventType.DID_PLAY, mEventListener)
        videoView.eventEmitter.on(EventType.SEEK_TO, mEventListener)
        videoView.eventEmitter.on(EventType.PROGRESS, mEventListener)
        videoView.eventEmitter.on(EventType.PAUSE, mEventListener)
        videoView.eventEmitter.on(EventType.DID_PAUSE, mEventListener)
        videoView.eventEmitter.on(EventType.STOP, mEventListener)
        videoView.eventEmitter.on(EventType.DID_STOP, mEventListener)
        videoView.eventEmitter.on(EventType.COMPLETED, mEventListener)
    }

    /**
     * Runs on every DID_SET_SOURCE. It looks up the player and the controller buttons again and
     * hides play and pause until prevEventType, if set, reveals the right one.
     */
    private fun initPlayerController() {
        val component = brightcoveVideoView.videoDisplay as? ExoPlayerVideoDisplayComponent
        player = component?.exoPlayer as? SimpleExoPlayer

        muteBtn = this.brightcoveVideoView.findViewById(R.id.muteBtn)
        muteBtn.setOnClickListener(this)

        playBtn = this.brightcoveVideoView.findViewById(R.id.playBtn)
        playBtn?.apply {
            visibility = View.INVISIBLE
            setOnClickListener(this@BrightcovePlayerHorizontalRecyclerView)
        }
        pauseBtn = this.brightcoveVideoView.findViewById(R.id.pauseBtn)
        pauseBtn?.apply {
            visibility = View.INVISIBLE
            setOnClickListener(this@BrightcovePlayerHorizontalRecyclerView)
        }
        fullScreenBtn = this.brightcoveVideoView.findViewById(R.id.fullScreenBtn)
        fullScreenBtn?.apply {
            setOnClickListener(this@BrightcovePlayerHorizontalRecyclerView)
        }

        prevEventType?.also {
            when (it) {
                "didPlay" -> {
                    playBtn?.visibility = View.INVISIBLE
                    pauseBtn?.visibility = View.VISIBLE
                }
                "didPause" -> {
                    playBtn?.visibility = View.VISIBLE
                    pauseBtn?.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Play and pause are emitted as events rather than called on the view, so mEventListener sees
     * them like any other playback change; pause is sent only when the view reports it can pause.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.playBtn -> {
                brightcoveVideoView.eventEmitter.emit(EventType.PLAY)
            }
            R.id.pauseBtn -> {
                if (brightcoveVideoView.canPause()) {
                    brightcoveVideoView.eventEmitter.emit(EventType.PAUSE)
                }
            }
            R.id.muteBtn -> {
                toggleMute()
            }
            R.id.fullScreenBtn -> {
                // Opens the full-screen activity for the holder currently hosting the video; if no
                // holder has been bound, the click does nothing.
                curViewHolder?.also {
                    showTeaserPlayerActivity(it.getViewItem(), it.getVideoId())
                }
            }
        }
    }

    /**
     * Smooth-scrolls one item forward. With 5 items and curItemPosition 3 it targets 4; at
     * position 4, 5 <= 4 fails and nothing happens. The scroll ends in SCROLL_STATE_IDLE, which
     * binds the new item.
     */
    private fun selectNextItem() {
        val totalItemCount = this.adapter?.itemCount ?: 0
        val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(context) {
            val MILLISECONDS_PER_INCH = 150f
            // Milliseconds per pixel: at 480 dpi this is 150 / 480 = 0.3125 ms per pixel.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }

        if (curItemPosition + 1 <= totalItemCount-1) {
            smoothScroller.targetPosition = curItemPosition + 1
            layoutManager?.startSmoothScroll(smoothScroller)
        }
    }

    private val mEventListener = EventListener { event ->
        Log.e(TAG, "+ mEventListener: event.type=${event.type}")
        // Defaults to 0 when the property is missing or not an Int, so such PROGRESS events never
        // reveal the video.
        val playheadPosition = (event.properties["playheadPosition"] as? Int) ?: 0
        when (event.type) {
            EventType.PROGRESS -> {
                // Once the playhead reaches 1000, the cover is hidden and the video shown; the
                // alpha check makes this happen once per item rather than on every PROGRESS tick.
                if (playheadPosition >= 1000) {
                    val coverImg = curViewHolder?.itemView?.findViewById<ImageView>(R.id.coverImg)
                    if (coverImg != null && coverImg.alpha != 0.0f) {
                        coverImg.alpha = 0.0f
                        brightcoveVideoView.alpha = 1.0f
                    }
                }
            }
            EventType.DID_SET_SOURCE -> {
                initPlayerController()
                // The player only exists now, so the mute state recorded in isMute is applied
                // here.
                mutePlayer(isMute)
            }
            EventType.DID_PLAY -> {
                playBtn?.visibility = View.INVISIBLE
                pauseBtn?.visibility = View.VISIBLE
                prevEventType = event.type
                // Seeks to the position returned from full screen, then clears it so later
                // DID_PLAY events do not seek again.
                curPlayPosition?.also {
                    brightcoveVideoView.seekTo(it)
                    curPlayPosition = null
                }
                // Alpha is 0 when unbindPlayer or STOP has hidden the view, so the cross-fade runs
                // only when the video is not yet visible.
                if (brightcoveVideoView.alpha == 0.0f) {
                    startVideoViewFadeInAni()
                }
            }
            EventType.PLAY -> {}
            EventType.DID_PAUSE -> {
                playBtn?.visibility = View.VISIBLE
                pauseBtn?.visibility = View.INVISIBLE
                prevEventType = event.type
            }
            EventType.SEEK_TO -> {}
            EventType.COMPLETED -> {
                selectNextItem()
            }
            // Brings the cover back over the stopped video; the alpha check skips the work when
            // the video is already hidden.
            EventType.STOP -> {
                if (brightcoveVideoView.alpha != 0.0f) {
                    curViewHolder?.itemView?.findViewById<ImageView>(R.id.coverImg)?.alpha = 1.0f
                    brightcoveVideoView.alpha = 0.0f
                }
            }
        }
    }

    /**
     * When scrolling settles, binds the snapped item and then notifies the external listener.
     * Because bindPlayer returns early for the bound position, a drag that settles back on the
     * same item does not restart playback.
     */
    private val onScrollListener: OnScrollListener = object : OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {
                    snapHelper.findSnapView(listLayoutManager)?.also {
                        val snapPosition = listLayoutManager.getPosition(it)

                        Log.i(TAG, "onScrollStateChanged: SCROLL_STATE_IDLE / position=$snapPosition")

                        bindPlayer(snapPosition)

                        itemScrollChangeListener?.onScrollStateIdle(snapPosition)
                    }
                }
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }
    }

    private val childAttachListener: OnChildAttachStateChangeListener = object : OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // Posted so the bind runs after the attach callback returns, when the holder for
            // position 0 can be looked up; later attaches do nothing once itemInit is set.
            this@BrightcovePlayerHorizontalRecyclerView.post {
                if (!itemInit) {
                    val position = listLayoutManager.findFirstVisibleItemPosition()
                    Log.e(TAG, "+ onChildViewAttachedToWindow(): $position")

                    bindPlayer(0)
                    itemInit = true
                }
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            // Detached from RecyclerView
        }
    }

    /**
     * Steps run in this order: cancel old fades, unbind the old item, record the new position and
     * sequence, attach the video view, then load the cover, whose fade end starts the video.
     * Cancelling an Android animator also delivers onAnimationEnd, so the old item's startVideo
     * can still run, but its old seqId no longer matches and the catalog result is dropped.
     */
    @UiThread
    @Synchronized
    fun bindPlayer(itemPosition: Int) {
        Log.e(TAG, "+ bindPlayer(): position=$itemPosition")

        if (curItemPosition == itemPosition) {
            return
        }

        cancelCoverImageFadeInAni()
        cancelVideoViewFadeInAni()

        unbindPlayer()

        curItemPosition = itemPosition

        val seqId: Int = videoPlaySeq.incrementAndGet()
        // The holder is null when the item is not laid out; curItemPosition still changes, but
        // nothing is attached or loaded.
        val holder: ViewHolder? = findViewHolderForAdapterPosition(curItemPosition)

        holder?.apply {
            val playerHolder = this as VideoPlayerViewHolder
            curViewHolder = playerHolder
            itemView.findViewById<FrameLayout>(R.id.playerContainer).also {
                // Index 0 puts the video view behind the container's other children.
                it.addView(brightcoveVideoView, 0)
            }

            val videoId = playerHolder.getVideoId()
            val coverImageUrl = playerHolder.getCoverImageUrl()
            if (!coverImageUrl.isNullOrEmpty()) {
                target = object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable, transition: Transition<in Drawable>?,
                    ) {
                        startCoverImageFadeInAni(resource, videoId, seqId,
                            playerHolder.itemView.findViewById(R.id.coverImg))
                    }
                    override fun onLoadCleared(placeholder: Drawable?) { }
                }
                Glide.with(context).load(coverImageUrl)
                    .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false))
                    .into(target!!)
            }
            else {
                // Clears the previous Glide target so a late cover from another item cannot
                // arrive, and blanks this item's cover.
                Glide.with(context).clear(target)
                itemView.findViewById<ImageView>(R.id.coverImg).setImageDrawable(null)
            }
        }
    }

    @UiThread
    @Synchronized
    private fun unbindPlayer() {
        if (curItemPosition == -1) { return }
        Log.e(TAG, "+ unbindPlayer(): position=${curViewHolder?.adapterPosition ?: -1}")

        curViewHolder?.also {
            brightcoveVideoView.alpha = 0.0f
            brightcoveVideoView.stopPlayback()
            brightcoveVideoView.clear()
            it.itemView.findViewById<FrameLayout>(R.id.playerContainer).also { playerContainer ->
                playerContainer.removeView(brightcoveVideoView)
            }
            it.itemView.findViewById<ImageView>(R.id.coverImg).also { coverImg ->
                coverImg.alpha = 0.5f
            }
        }
    }

    internal fun startCoverImageFadeInAni(resource: Drawable, videoId: String?, seqId: Int, coverImg: ImageView) {
        // Starts at 0.5 when a drawable is already showing, matching the dim set by unbindPlayer,
        // or at 0 for a first load.
        val f = if (coverImg.drawable != null) 0.5f else 0f

        val fadeInAni = ObjectAnimator.ofFloat(coverImg, View.ALPHA, f, 1.0f).apply {
            duration = 1000L
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The new drawable is set only when the fade begins, so it appears as it fades
                    // in.
                    coverImg.setImageDrawable(resource)
                }
                override fun onAnimationEnd(animation: Animator) {
                    // The fade's end is the point where playback starts, carrying the sequence id
                    // captured when the item was bound.
                    videoId?.also {
                        startVideo(videoId, seqId)
                    }
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator){}
            })
        }
        coverImgFadeInAni = fadeInAni
        fadeInAni.start()
    }

    private fun cancelCoverImageFadeInAni() {
        coverImgFadeInAni?.cancel()
    }

    /**
     * Cross-fades over one second: the cover goes from 1 to 0 while the video view goes from 0 to
     * 1.
     */
    private fun startVideoViewFadeInAni() {
        val biAnimatorSet = AnimatorSet()
        val coverImg = curViewHolder?.itemView?.findViewById<ImageView>(R.id.coverImg)
        val coverImgFadeOutAni = ObjectAnimator.ofFloat(coverImg, View.ALPHA, 1.0f, 0.0f)
        val videoFadeInAni = ObjectAnimator.ofFloat(brightcoveVideoView, View.ALPHA, 0.0f, 1.0f)
        biAnimatorSet.apply {
            duration = 1000L
            playTogether(coverImgFadeOutAni, videoFadeInAni)
        }
        videoViewFadeInAni = biAnimatorSet
        biAnimatorSet.start()
    }

    private fun cancelVideoViewFadeInAni() {
        videoViewFadeInAni?.cancel()
    }

    /**
     * Builds a catalog from the stored public account and policy values on every call and requests
     * the video by id; the result arrives asynchronously, so it is checked against the current
     * sequence.
     */
    private fun startVideo(videoId: String, seqId: Int) {
        val catalog = Catalog.Builder(eventEmitter, Setting.getString("accountId_public")).setPolicy(
            Setting.getString("policyId_public")).build()
        catalog.findVideoByID(videoId, object : VideoListener() {
            override fun onVideo(video: Video) {
                // Ignore results that arrive after another item was bound
                if (seqId == videoPlaySeq.get()) {
                    brightcoveVideoView.add(video)
                    brightcoveVideoView.start()
                }
            }
            override fun onError(s: String) {
                Log.e(TAG,"+ onError():\n$s")
            }
        })
    }

    private var isPaused = true
    /**
     * Starts true, so each new source is muted by DID_SET_SOURCE until the user or setVolume
     * changes it.
     */
    private var isMute = true
    fun pausePlayer() {
        isPaused = true
        brightcoveVideoView.pause()
    }
    fun resumePlayer() {
        // Calls start only when the view is not already playing.
        if (!brightcoveVideoView.isPlaying) {
            isPaused = false
            brightcoveVideoView.start()
        }
    }
    fun seekPlayer(position: Long) {
        brightcoveVideoView.seekTo(position.toInt())
    }

    /**
     * Has no effect before the player exists. The icon and isMute follow whether the resulting
     * volume is 0.
     */
    fun setVolume(volume: Float) {
        player?.also {
            it.volume = volume

            if (it.volume == 0f) {
                isMute = true
                muteBtn.setIconResource(R.drawable.ic_volume_off)
            }
            else {
                isMute = false
                muteBtn.setIconResource(R.drawable.ic_volume_on)
            }
        }
    }

    private fun toggleMute() {
        player?.apply {
            // Mutes when the volume is non-zero; at 0 it unmutes to full volume 1.
            mutePlayer(volume != 0f)
        }
    }

    /**
     * isMute is recorded even when the player is still null, so the next DID_SET_SOURCE applies
     * it. The icon is updated only once the button has been looked up.
     */
    fun mutePlayer(isChecked: Boolean) {
        if (isChecked) {
            player?.volume = 0f
            isMute = true
            if (::muteBtn.isInitialized) muteBtn.setIconResource(R.drawable.ic_volume_off)
        }
        else {
            player?.volume = 1f
            isMute = false
            if (::muteBtn.isInitialized) muteBtn.setIconResource(R.drawable.ic_volume_on)
        }
    }

    fun releasePlayer() {
        player?.apply {
            release()
            Log.e(TAG, "+ releasePlayer(): released")
        }
    }

    /**
     * Runs on the main thread. It stores the position returned by the full-screen activity for the
     * next DID_PLAY to seek to.
     */
    private val receiver: ResultReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            curPlayPosition = resultData.getInt("play_position")
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order. This block sits after
     * the listener properties that init() registers, which would still be null if it ran earlier.
     */
    init {
        init(attrs)
    }

    /**
     * Passes the receiver, a cloned copy of the item's bundle, the video id and the current
     * position, so the activity can continue from the same point and report back its own position.
     */
    private fun showTeaserPlayerActivity(doc: Bundle, videoId: String?) {
        val intent = Intent(context, TeaserPlayerLandscapeActivity:: class.java)
        val extra = Bundle()

        intent.putExtra("receiver", receiver)
        extra.putBundle("doc", doc.clone() as Bundle)
        extra.putString("videoId", videoId)
        intent.putExtra("play_position", brightcoveVideoView.currentPosition)

        intent.putExtras(extra)
        context.startActivity(intent)
    }

    /**
     * Callback for whoever needs to know which item settled after a scroll; it is called after
     * that item is bound.
     */
    interface OnItemScrollChangeListener {
        fun onScrollStateIdle(position: Int)
    }

    fun setOnItemScrollChangeListener(listener: OnItemScrollChangeListener) {
        itemScrollChangeListener = listener
    }
}
