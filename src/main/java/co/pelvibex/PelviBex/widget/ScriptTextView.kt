/*
 * Text view that forwards selection events to one optional listener. Selection changes go to
 * onTextSelected or onTextUnselected. On finger lift, the current selection bounds go to
 * onTextTouched.
 */
package co.pelvibex.PelviBex.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.View.OnTouchListener
import androidx.appcompat.widget.AppCompatTextView

class ScriptTextView : AppCompatTextView, OnTouchListener {
	val TAG = ScriptTextView::class.simpleName

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init()
	}

	private fun init() {
		setOnTouchListener(this)
	}

	override fun onTouch(v: View?, event: MotionEvent?): Boolean {
		if (event?.action == ACTION_UP) {
			// Read the selection after the touch has been handled by the view
			post {
				Log.e(TAG, "+ onTouch(): start/end= $selectionStart / $selectionEnd")
				listener?.onTextTouched(selectionStart, selectionEnd)
			}
		}

		// Returning false lets the view still handle the touch itself, so text selection keeps
		// working.
		return false
	}

	override fun onSelectionChanged(selStart: Int, selEnd: Int) {
		super.onSelectionChanged(selStart, selEnd)
		// With no listener set, selection changes are ignored. hasSelection is true only when
		// start and end differ.
		listener?.let {
			if (hasSelection()) {
				it.onTextSelected()
			} else
				it.onTextUnselected()
		}
	}

	private var listener: SelectionChangeListener? = null
	fun setSelectionChangeListener(listener: SelectionChangeListener) {
		this.listener = listener
	}
	interface SelectionChangeListener {
		fun onTextSelected()
		fun onTextUnselected()
		fun onTextTouched(start: Int, end: Int)
	}
	
}
