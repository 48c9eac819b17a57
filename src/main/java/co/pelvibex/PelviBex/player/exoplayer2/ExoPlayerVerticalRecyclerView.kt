/*
 * A vertical RecyclerView that shares one SimpleExoPlayer and one inflated PlayerView among its
 * items, moving that view into whichever item's edge lies closest to a horizontal trigger line at
 * mid-height. Construction builds the layout manager, an HTTP-backed data source factory, the
 * player and the mute and full-screen buttons. The first child attach binds item 0, and every
 * scroll recomputes the nearest item and calls bindPlayer, which unbinds the previous item before
 * adding the view to the new item's playerContainer and preparing its media source.
 * curItemPosition and curViewHolder record the bound item, while defaultVolume is read and written
 * by mute toggling and by the full-screen round trip through ExoPlayerLandscapeActivity and a
 * ResultReceiver. The player is released only in releasePlayer.
 */
package co.pelvibex.PelviBex.player.exoplayer2

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.app.Key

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
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.checkbox.MaterialCheckBox
import com.zenronex.library.util.TextUtil

open class ExoPlayerVerticalRecyclerView : RecyclerView {
    private lateinit var player: SimpleExoPlayer
    private lateinit var factory: DefaultDataSourceFactory
    lateinit var listLayoutManager: LinearLayoutManager
    private lateinit var playerView: PlayerView
    var TAG = ExoPlayerVerticalRecyclerView::class.java.simpleName

    /**
     * -1 means nothing is bound: unbindPlayer returns early on it, and bindPlayer compares against
     * it so asking for the already bound position does nothing.
     */
    private var curItemPosition = -1
    /**
     * Holder whose playerContainer currently hosts playerView; it is left pointing at the previous
     * holder when bindPlayer finds no holder for the new position.
     */
    private var curViewHolder: VideoPlayerViewHolder? = null

    // Play Trigger line
    private var playTriggerLine: Rect = Rect()
    private var triggerPaint = Paint()

    // Player
    private var defaultVolume: Float = 0F
    private var currentPosition: Long = 0
    /**
     * Nothing in this class changes it from 0, so seekPlayer always seeks within window 0.
     */
    private var currentWindowIndex: Int = 0
    private var currentVolume: Float = 0F
    private var isPaused: Boolean = false

    /**
     * Stays false until the first child attach has bound item 0, so later attaches don't rebind to
     * 0.
     */
    internal var itemsEnabled: Boolean = false
    private var itemScrollChangeListener: OnItemScrollChangeListener? = null

    interface OnItemScrollChangeListener {
        fun onScrollStateIdle(position: Int)
    }

    /**
     * When true, draw paints the trigger line as a 1-pixel strip in themeRed.
     */
    var drawDebugLine: Boolean = false


    /**
     * init() runs from the constructor body, after all property initializers, so playerListener,
     * childAttachListener, onScrollListener and receiver, declared further down, are already set
     * when it uses them.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    /**
     * The player must exist before playerView.player is set and before mutePlayer, which reads
     * player.volume.
     */
    private fun init() {
        Log.e(TAG, "+ init(): ")
        listLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        layoutManager = listLayoutManager
        setHasFixedSize(true)

        // Passed to an HTTP source with 8000 ms connect and read timeouts and cross-protocol
        // redirects allowed; DefaultDataSourceFactory wraps it so non-HTTP URIs can be opened too.
        val userAgent = Util.getUserAgent(context, context.applicationInfo.packageName)
        // Player
        factory = DefaultDataSourceFactory(
                context,
                null,
                DefaultHttpDataSourceFactory(
                        userAgent, null, 8000,
                        8000, true
                )
        )
        player = ExoPlayerFactory.newSimpleInstance(context, DefaultTrackSelector())
        player.addListener(playerListener)

        // 플레이어 초기화
        playerView = View.inflate(context, R.layout.player_view_comingsoon, null) as PlayerView
        // Inflated with no parent; bindPlayer adds it to an item's playerContainer and
        // unbindPlayer removes it, since a view can have only one parent at a time.
        playerView.player = player

        // 무음 초기 설정
        mutePlayer(true)

        // 무음 켜기/끄기
        val muteBtn: CheckBox? = playerView.findViewById(R.id.muteBtn)
        // Starts checked because mutePlayer(true) has just set the volume to 0; each toggle goes
        // back through mutePlayer.
        muteBtn?.apply {
            isChecked = player.volume == 0f
            setOnCheckedChangeListener { buttonView, isChecked ->
                mutePlayer(isChecked)
            }
        }
        // 풀스크린으로 보기
        val fullScreenBtn: View? = playerView.findViewById(R.id.fullScreenBtn)
        // Does nothing until a holder has been bound; otherwise it hands the holder's bundle and
        // video id to the landscape activity along with receiver.
        fullScreenBtn?.setOnClickListener {
            curViewHolder?.let { _curViewHolder: VideoPlayerViewHolder ->
                showExoPlayerActivity(
                    _curViewHolder.getViewItem(),
                    _curViewHolder.getVideoId(),
                    receiver
                )
            }
        }

        addOnChildAttachStateChangeListener(childAttachListener)
        addOnScrollListener(onScrollListener)

        triggerPaint.color = ContextCompat.getColor(context, R.color.themeRed)
        triggerPaint.style = Paint.Style.FILL

    }

    /**
     * The trigger line is rebuilt on every draw as a full-width, 1-pixel-high rect at half the
     * height, e.g. height 1800 gives top 900 and bottom 901. Until the first draw the rect is all
     * zeros.
     */
    override fun draw(c: Canvas) {
        super.draw(c)

        val playTriggerLineWidth = 0 + width
        val playTriggerLineHeight = 0 + height / 2
        playTriggerLine.apply {
            left = 0
            right = playTriggerLineWidth
            top = playTriggerLineHeight
            bottom = playTriggerLineHeight + 1
        }
        if (drawDebugLine) {
            c.drawRect(playTriggerLine, triggerPaint)
        }
    }

    /**
     *  처음 아이템이 붙으면 0번째 아이템에 Player를 바인딩한다.
     */
    private var childAttachListener: OnChildAttachStateChangeListener =
        object : OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
            }

            // post defers the work until after the pending layout pass, so
            // findViewHolderForAdapterPosition(0) inside bindPlayer can see the laid-out holder.
            override fun onChildViewAttachedToWindow(view: View) {
                post {
                    if (itemsEnabled == false) {
                        Log.e(TAG, "+ onChildViewAttachedToWindow(): " + listLayoutManager.findFirstVisibleItemPosition())
                        bindPlayer(0)
                        itemsEnabled = true
                    }
                }
            }
        }

    /**
     *  트리거 라인을 기준으로 가장 가까운 아이템에 Player를 바인딩한다.
     */
    private var onScrollListener: OnScrollListener = object : OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        // Runs on every scroll step, but bindPlayer is reached only when the nearest item differs
        // from the bound one.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstItem = listLayoutManager.findFirstVisibleItemPosition()
            val lastItem = listLayoutManager.findLastVisibleItemPosition()
            Log.i(TAG, "+ onScrollStateChanged(): firstItem=$firstItem / lastItem=$lastItem")

            val nearestItem = findNearestItemToTriggerLine(firstItem, lastItem)
            if (nearestItem == -1) {
                return
            }

            if (nearestItem == curItemPosition) {
                return
            }
            bindPlayer(nearestItem)
        }

        /**
         *  캔버스에 그려지는 재생 트리거 라인에 위·아래 끝이 가장 가까운 아이템 위치를 찾는다.
         */
        private fun findNearestItemToTriggerLine(firstItem: Int, lastItem: Int): Int {
            // Distance is the smaller of the gaps from the trigger line to the item's top and
            // bottom edges. E.g. with triggerBottom 901, an item spanning 300–900 scores min(601,
            // 1) = 1 and the next item spanning 900–1500 scores min(1, 599) = 1; the strict
            // comparison keeps the first, so the earlier position wins ties.
            var ret = -1

            // findFirstVisibleItemPosition returns NO_POSITION (-1) when nothing is visible.
            if (firstItem < 0) {
                return ret
            }

            val triggerBottom = playTriggerLine.bottom
            var nearestDistance = 0
            for (i in firstItem..lastItem) {
                val viewHolder: ViewHolder? = findViewHolderForAdapterPosition(i)
                // Positions whose holder isn't laid out yet are skipped.
                val itemView = viewHolder?.itemView ?: continue
                // getY is the child's top plus its translationY, in this RecyclerView's
                // coordinates.
                val itemTop = (itemView.getY() + itemView.scrollY).toInt()
                val itemBottom = itemTop + itemView.height
                val distToItemTop = Math.abs(triggerBottom - itemTop)
                val distToItemBottom = Math.abs(triggerBottom - itemBottom)

                val distance: Int = distToItemTop.let { item1 ->
                    distToItemBottom.let { item2 ->
                        if (item1 < item2) item1 else item2
                    }
                }
                Log.e(TAG, "+ findNearestItemToTriggerLine(): " + i + " -> top:" + itemTop + " / bottom:" + itemBottom + " / triggerBottom:" + triggerBottom)
                Log.e(TAG, "+ findNearestItemToTriggerLine(): " + distToItemTop + " / " + distToItemBottom + " -> " + distance)
                // The first measured item seeds nearestDistance whatever its value, because the
                // starting 0 could never be beaten.
                if (ret == -1 || distance < nearestDistance) {
                    ret = i
                    nearestDistance = distance
                }
            }
            Log.e(TAG, "+ findNearestItemToTriggerLine(): nearest item= " + ret)
            return ret
        }
    }

    /**
     * Hides playerView only while buffering at position 0, so the item's own content stays visible
     * until the first frames arrive; the item layout must contain loadingProgress, since a null
     * result is assigned to a non-null type.
     */
    fun setBuffering(bufferingFlag: Boolean) {
        curViewHolder?.let {
            Log.e(TAG, "+ setBuffering() position: ${it.adapterPosition} / buffering: $bufferingFlag / progress: ${player.currentPosition}")
            if (bufferingFlag) {
                // 로딩 시작
                if (player.currentPosition == 0L) {
                    playerView.visibility = View.INVISIBLE
                }
                // findViewById searches the bound item's view, so the progress bar belongs to the
                // current item.
                val progressBar: ContentLoadingProgressBar = it.itemView.findViewById(R.id.loadingProgress)
                progressBar.visibility = View.VISIBLE
            } else {
                // 로딩 끝
                playerView.visibility = View.VISIBLE
                val progressBar: ContentLoadingProgressBar = it.itemView.findViewById(R.id.loadingProgress)
                progressBar.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * 실제 Player를 아이템에 붙여준다.
     */
    @Synchronized
    fun bindPlayer(itemPosition: Int) {
        Log.e(TAG, "+ bindPlayer(): position=$itemPosition")

        // Rebinding the same position would stop and re-prepare the same video.
        if (curItemPosition == itemPosition) {
            return
        }
        // Must run before curItemPosition and curViewHolder change, because unbindPlayer works
        // from the old values.
        unbindPlayer()

        // Updated even when no holder is found for the position.
        curItemPosition = itemPosition
        // A holder of any other type throws ClassCastException here.
        val viewHolder = findViewHolderForAdapterPosition(itemPosition) as VideoPlayerViewHolder?
        viewHolder?.also {
            curViewHolder = it
            val dimForeground: View = it.itemView.findViewById(R.id.dimForeground)
            val animation = dimForeground.animation
            animation?.cancel()
            // The bound item's dim overlay fades from 0.5 to fully clear over 1000 ms;
            // unbindPlayer fades it back to 1.0.
            ObjectAnimator.ofFloat(dimForeground, View.ALPHA, 0.5f, 0.0f).apply {
                duration = 1000
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animator: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                    }

                    override fun onAnimationCancel(animator: Animator) {
                    }

                    override fun onAnimationStart(animator: Animator) {
                    }
                })
            }.start()

            // play video
            it.getVideoId()?.also { _videoUrl ->
                it.itemView.findViewById<FrameLayout>(R.id.playerContainer).addView(playerView)
                // prepare loads the new source into the stopped player without changing
                // playWhenReady, so playback starts only if playWhenReady is already true or
                // resumePlayer is called.
                player.prepare(
                    ProgressiveMediaSource.Factory(factory)
                        .createMediaSource(Uri.parse(_videoUrl))
                )
            }
        }
    }

    /**
     * curItemPosition and curViewHolder are not reset here; bindPlayer overwrites them right
     * after.
     */
    @Synchronized
    private fun unbindPlayer() {
        if (curItemPosition == -1) {
            return
        }
        Log.e(TAG, "+ unbindPlayer(): position=${curViewHolder?.adapterPosition ?: -1}")

        curViewHolder?.also {
            val dimForeground: View = it.itemView.findViewById(R.id.dimForeground)
            dimForeground.animation?.cancel()
            ObjectAnimator.ofFloat(dimForeground, View.ALPHA, 0.9f, 1.0f).apply { duration = 400 }.start()
            // Stopped before playerView leaves the container, so the outgoing item stops playing
            // before the view moves on.
            player.stop()
            it.itemView.findViewById<FrameLayout>(R.id.playerContainer).removeView(playerView)
        }
    }

    fun pausePlayer() {
        isPaused = true
        player.playWhenReady = false
    }

    fun resumePlayer() {
        isPaused = false
        player.playWhenReady = true
    }


    /**
     * Also sets playWhenReady, so a seek always resumes playback.
     */
    fun seekPlayer(currentPosition: Long) {
        this.currentPosition = currentPosition
        player.seekTo(currentWindowIndex, currentPosition)
        player.playWhenReady = true
    }

    /**
     * Only sets the checkbox; its change listener then calls mutePlayer, and CompoundButton fires
     * that listener only when the checked state actually changes. findViewById searches this
     * RecyclerView's descendants, so the button is found through the playerView attached to the
     * bound item.
     */
    fun setVolume(currentVolume: Float) {
        if (currentVolume == 0f) {
            (findViewById<MaterialCheckBox>(R.id.muteBtn)).isChecked = true
        } else {
            (findViewById<MaterialCheckBox>(R.id.muteBtn)).isChecked = false
        }
    }

    /**
     * Muting saves the current volume before zeroing it and unmuting restores it, e.g. 1.0 → mute
     * → defaultVolume 1.0, volume 0 → unmute → 1.0.
     */
    fun mutePlayer(isChecked: Boolean) {
        if (isChecked) {
            defaultVolume = player.volume
            player.volume = 0f
        } else {
            player.volume = defaultVolume
        }
    }

    /**
     * 플레이어 해제
     */
    fun releasePlayer() {
        // Nothing in this class creates a new player after this.
        player.release()
        Log.e(TAG, "+ releasePlayer(): released")
    }

    fun getCurrentItemPosition(): Int {
        return curItemPosition
    }

    /**
     * The bundle carries the URL, playback position, current and saved volume, and a cloned copy
     * of the item bundle under "doc". FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from the application context rather than from an activity.
     */
    fun showExoPlayerActivity(item: Bundle, url: String?, receiver: ResultReceiver?) {
        val intent = Intent(context, ExoPlayerLandscapeActivity::class.java)
        val bundle = Bundle()
        intent.putExtra("receiver", receiver)
        bundle.apply {
            putString("url", url)
            putLong("position", player.currentPosition)
            putFloat("volume", player.volume)
            putFloat("defaultVolume", defaultVolume)
        }
        bundle.putBundle("doc", item.clone() as Bundle)
        intent.putExtras(bundle)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MyApp.get().startActivity(intent)
    }

    /**
     * Only playback-state changes are logged; all other events are ignored.
     */
    private var playerListener: Player.EventListener = object : Player.EventListener {
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        override fun onSeekProcessed() {}
        override fun onPositionDiscontinuity(reason: Int) {}
        override fun onRepeatModeChanged(repeatMode: Int) {}
        override fun onPlayerError(error: ExoPlaybackException) {}
        override fun onLoadingChanged(isLoading: Boolean) {}
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> Log.e(TAG, "onPlayerStateChanged: STATE_READY")
                Player.STATE_IDLE -> Log.e(TAG, "onPlayerStateChanged: STATE_IDLE")
                Player.STATE_BUFFERING -> Log.e(TAG, "onPlayerStateChanged: STATE_BUFFERING")
                Player.STATE_ENDED -> Log.e(TAG, "onPlayerStateChanged: STATE_ENDED")
            }
        }
    }

    /**
     * Built on a main-looper Handler, so results arrive on the UI thread and can touch the views.
     * A full-screen result seeks to the returned position, restores defaultVolume (100f if absent)
     * and syncs the mute checkbox from the returned volume.
     */
    private var receiver: ResultReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            if (resultCode == Key.RESULT_PLAYER_FULL_SCREEN) {
                Log.i(TAG, "onReceiveResult: " + TextUtil.formatBundleToString(resultData))
                resultData.let {
                    seekPlayer(it.getLong("position"))
                    defaultVolume = it.getFloat("defaultVolume", 100f)
                    setVolume(it.getFloat("volume"))
                }
            }
        }
    }

    fun setOnItemScrollChangeListener(itemScrollChangeListener: OnItemScrollChangeListener) {
        this.itemScrollChangeListener = itemScrollChangeListener
    }
}
