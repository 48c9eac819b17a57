/*
 * Shows the photo menu as an animated dialog. It uses `PopupAnimation` and the `photo_menu_popup`
 * layout. The companion `show` creates it with a listener and displays it on an
 * `AppCompatActivity`. All three buttons share `btnListener`. The album and take-picture buttons
 * only hide the dialog, while cancel hides it and calls `onCancel`.
 */
package co.pelvibex.PelviBex.popup

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import co.pelvibex.PelviBex.R
import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicDialog

class PhotoMenuPopUp(private var listener: DialogListener?) : BasicDialog() {
	interface DialogListener {
		fun onConfirm()
		fun onCancel()
	}

	private var contentView: View? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)

		// The dialog and its window must already exist when `onCreateView` runs; otherwise `!!`
		// throws. The animation style is applied before the content is inflated.
		val window = dialog!!.window!!
		window.setWindowAnimations(R.style.PopupAnimation)

		contentView = inflater.inflate(R.layout.photo_menu_popup, null, false)
		return contentView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		/**
		 * 버튼 팝업 설정
		 */
		requireView().findViewById<AppCompatButton>(R.id.photoAlbumBtn).setOnClickListener(btnListener)
		requireView().findViewById<AppCompatButton>(R.id.photoTakeBtn).setOnClickListener(btnListener)
		requireView().findViewById<MaterialButton>(R.id.cancelBtn).setOnClickListener(btnListener)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
	}

	/**
	 * A single handler dispatches on the clicked view's id.
	 */
	private val btnListener = View.OnClickListener { view ->
		when (view.id) {
			R.id.photoAlbumBtn -> {
				hide()
			}
			R.id.photoTakeBtn -> {
				hide()
			}
			R.id.cancelBtn -> {
				hide()
				listener?.onCancel()
			}
		}
	}

	companion object {
		/**
		 * `activity` must be an `AppCompatActivity`; null or any other type makes the cast throw.
		 */
		fun show(activity: Activity?, listener: DialogListener?)
				: PhotoMenuPopUp = PhotoMenuPopUp(listener).show(activity as AppCompatActivity) as PhotoMenuPopUp
	}
}
