/*
 * Pauses the lesson activity's player as soon as a touch starts on this view, without consuming
 * the touch. Call init with the host before any touch arrives.
 */
package co.pelvibex.PelviBex.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

import co.pelvibex.PelviBex.player.brightcove.LessonPlayerVerticalActivity

class PlayerStopTouchView : View, View.OnTouchListener {
    val TAG = PlayerStopTouchView::class.simpleName
    private lateinit var host: LessonPlayerVerticalActivity

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Must run before the first touch, because onTouch reads the lateinit host and throws if it is
     * still unset.
     */
    fun init(host: LessonPlayerVerticalActivity) {
        this.host = host
        setOnTouchListener(this)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        Log.e(TAG, "+ onTouch(): $event")
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // 일시정지
                host.pausePlayer()
            }
        }
        // Returning false leaves the event unconsumed by this listener, so normal touch dispatch
        // continues after the pause.
        return false
    }
}
