/*
 * Shows a progress dialog with an HTML-rendered title, a progress bar and a cancel button. The
 * `init` block turns off back-press and outside-touch dismissal, so the dialog closes through the
 * cancel button or through `hide`. `updateProgress` pushes new values into the bar while the view
 * exists. The cancel button hides the dialog and calls `onCancel` on the listener. The companion
 * `show` functions create and display it on an `AppCompatActivity`.
 */
package co.pelvibex.PelviBex.popup

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.MyApp
import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicDialog
import com.zenronex.library.util.TextUtil

class ProgressPopUp (
	private var title: String?,
	cancelable: Boolean,
	private var listener: DialogListener?
) : BasicDialog() {
	private var contentView: View? = null

	interface DialogListener {
		fun onCancel()
	}

	init {
		// Runs at construction time, so the setting is in place when the dialog is shown.
		this.isCancelable = false
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		contentView = inflater.inflate(R.layout.progress_popup, null, false)
		return contentView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val titleTxt = requireView().findViewById<TextView>(R.id.titleTxt)
		// `fromHtml` lets markup in the title render.
		titleTxt.text = TextUtil.fromHtml(title)

		val cancelBtn = requireView().findViewById<MaterialButton>(R.id.cancelBtn)
		cancelBtn.setOnClickListener(btnListener)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
	}

	private val btnListener = View.OnClickListener { view ->
		when (view.id) {
			R.id.cancelBtn -> {
				// The dialog is hidden before `onCancel`, so the callback runs after dismissal has
				// been requested.
				hide()
				listener?.onCancel()
			}
		}
	}

	/**
	 * `requireView` throws if this is called before `onCreateView` or after the view is destroyed.
	 * The value is read against the bar's maximum from the layout; for example, a maximum of 100
	 * and a value of 40 fills 40%.
	 */
	fun updateProgress(value: Int) {
		val progress = requireView().findViewById<ProgressBar>(R.id.elapsedProgress)
		progress?.let {
			it.progress = value
		}
	}

	companion object {
		/**
		 * Resolves `titleId` through the application from `MyApp.get()` and delegates to the
		 * string overload.
		 */
		fun show(
			activity: Activity?,
			titleId: Int,
			msgId: Int,
			cancelable: Boolean,
			listener: DialogListener?,
		) = show(activity, MyApp.get().getString(titleId), cancelable, listener)

		fun show(
			activity: Activity?,
			title: String?,
			cancelable: Boolean,
			listener: DialogListener?,
		): ProgressPopUp {
			// `activity` must be an `AppCompatActivity`; null or any other type makes the cast
			// throw. The returned `ProgressPopUp` is the handle for later `updateProgress` calls.
			return ProgressPopUp(title, cancelable, listener)
				.show(activity as AppCompatActivity) as ProgressPopUp
		}
	}
}
