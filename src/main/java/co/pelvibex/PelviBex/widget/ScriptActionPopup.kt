/*
 * Builds a popup menu of text items on a PopupWindow and reports which item was tapped. Each
 * setMenu call with MODE_NEW appends three items (highlight, memo, share) without clearing earlier
 * ones. A tap is passed to the listener registered through setMenuClickListener, which receives
 * the item's child index. getPopUpViewHeight can be called before showing, so the caller can
 * position the popup from its natural height.
 */
package co.pelvibex.PelviBex.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.PopupWindow
import android.widget.TextView
import co.pelvibex.PelviBex.R

class ScriptActionPopup(private val context: Context) {
	var TAG: String? = ScriptActionPopup::class.java.simpleName

	private val contentView: ViewGroup = View.inflate(context, R.layout.script_action_popup, null) as ViewGroup
	/**
	 * The popup is sized to wrap its content, and the final true makes it focusable.
	 */
	private var popWin = PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true)


	fun setMenu(mode: Int) {
		if (mode == MODE_NEW) {
			addMenu(R.string.highlight)
			addMenu(R.string.memo)
			addMenu(R.string.share)
		}
	}

	private fun addMenu(id: Int) {
		val tv = View.inflate(context, R.layout.script_action_popup_menu, null) as TextView
		tv.text = context.resources.getString(id)
		contentView.addView(tv)
		tv?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				if (listener != null) {
					// The index is the view's position among contentView's children, which follows
					// the order of addMenu calls after any children the inflated layout already
					// holds.
					listener!!.onClick(contentView.indexOfChild(view))
				}
			}
		})
	}

	fun getPopUpViewHeight(): Int {
		// An UNSPECIFIED spec with size 0 sets no limit, so the content measures to its natural
		// size even though it has not been shown yet.
		val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
		val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
		contentView.measure(w, h)

		return contentView.measuredHeight
	}
	
	fun show(anchorView: View, xoff: Int, yoff: Int, gravity: Int) {
		popWin.showAsDropDown(anchorView, xoff, yoff, gravity)
	}
	
	fun showAtLocation(gravity: Int, x: Int, y: Int) {
		popWin.showAtLocation(contentView, gravity, x, y)
	}
	
	fun updateLocation(x: Int, y: Int, width: Int, height: Int) {
		popWin.update(x, y, width, height)
	}

	fun dismiss() {
		popWin.dismiss()
	}
	
	fun setOnDismissListener(listener: PopupWindow.OnDismissListener?) {
		popWin.setOnDismissListener(listener)
	}

	private var listener: OnMenuClickListener? = null
	fun setMenuClickListener(listener: OnMenuClickListener?) {
		this.listener = listener
	}
	interface OnMenuClickListener {
		fun onClick(index: Int)
	}

	companion object {
		const val MODE_NEW = 0
	}
}
