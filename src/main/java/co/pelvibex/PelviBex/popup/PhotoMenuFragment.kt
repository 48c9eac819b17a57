/*
 * Presents a three-choice photo menu (album, camera, cancel) inside the container supplied by
 * `BottomFragment`. It reports the choice to `BottomFragment.OnActionListener`. `onCreateView`
 * takes the base view, attaches the menu layout into `contentContainer` and sets the button
 * labels. `onViewCreated` then registers this fragment as the click handler. `onClick` hides the
 * fragment and either passes a `Bundle` whose "action" int is a `ProfileFragment` request code, or
 * calls `onCancel`.
 */
package co.pelvibex.PelviBex.popup

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.my.ProfileFragment
import com.google.android.material.button.MaterialButton

class PhotoMenuFragment : BottomFragment, View.OnClickListener {
	/**
	 * With this constructor no listener is passed, so when `mOnActionListener` is null a click
	 * only hides the menu.
	 */
	constructor() : super()

	constructor(listener: BottomFragment.OnActionListener?) : super(listener)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// The base view is obtained first. The menu layout is then attached into
		// `contentContainer`, so lookups on `contentView` find the menu buttons.
		contentView = super.onCreateView(inflater, container, savedInstanceState)
		View.inflate(context, R.layout.photo_menu_fragment, contentContainer)

		val titleTxt = contentView!!.findViewById<TextView>(R.id.titleTxt)
		// All four labels are set in code from `Key.getString`.
		titleTxt.text = Key.getString(R.string.my_photo_change)

		val photoBtn = contentView!!.findViewById<AppCompatButton>(R.id.photoAlbumBtn)
		photoBtn.text = Key.getString(R.string.import_from_photo_book)

		val takeBtn = contentView!!.findViewById<AppCompatButton>(R.id.photoTakeBtn)
		takeBtn.text = Key.getString(R.string.take_picture)

		val cancelBtn = contentView!!.findViewById<MaterialButton>(R.id.cancelBtn)
		cancelBtn.text = Key.getString(R.string.cancel)
		return contentView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Listeners are registered here, after `onCreateView`, so `requireView` returns the view
		// built there.
		requireView().findViewById<AppCompatButton>(R.id.photoAlbumBtn).setOnClickListener(this)
		requireView().findViewById<AppCompatButton>(R.id.photoTakeBtn).setOnClickListener(this)
		requireView().findViewById<MaterialButton>(R.id.cancelBtn).setOnClickListener(this)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
	}

	override fun onClick(v: View) {
		// The base handler runs for every click before the id dispatch below.
		super.onClick(v)
		when (v.id) {
			R.id.photoAlbumBtn -> {
				// The menu is hidden first in every branch, before the listener is notified.
				hide()
				mOnActionListener?.run {
					val bundle = Bundle()
					// For example, an album tap delivers {"action" =
					// `ProfileFragment.REQ_GALLERY`} and a camera tap delivers `REQ_CAMERA`. The
					// receiver tells them apart by that key.
					bundle.putInt("action", ProfileFragment.REQ_GALLERY)
					onConfirm(bundle)
				}
			}
			R.id.photoTakeBtn -> {
				hide()
				mOnActionListener?.run {
					val bundle = Bundle()
					bundle.putInt("action", ProfileFragment.REQ_CAMERA)
					onConfirm(bundle)
				}
			}
			R.id.cancelBtn -> {
				hide()
				// Cancel sends no `Bundle`, only `onCancel`.
				mOnActionListener?.onCancel()
			}
		}
	}

	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		super.onActivityResult(requestCode, resultCode, data)
	}
}
