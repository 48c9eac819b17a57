/*
 * Shows a modal dialog with an HTML-rendered title, an optional plain-text message and a single
 * confirm button. The button's label can be overridden. The companion `show` functions build an
 * instance from strings or string resource ids and display it on the given activity. The
 * constructors only store the title, message, label and listener. `onViewCreated` copies them into
 * the inflated `confirm_popup` views, so they must be set before the dialog is shown. Tapping
 * confirm hides the dialog and then calls `onConfirm` on the listener.
 */
package co.pelvibex.PelviBex.popup

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicDialog
import com.zenronex.library.util.TextUtil

class ConfirmPopUp : BasicDialog {
	/**
	 * Callback passed in through the constructors and reached from `btnListener`.
	 */
	interface DialogListener {
		fun onConfirm()
		fun onCancel()
	}

	private var contentView: View? = null
	private var title: String? = null
	private var msg: String? = null
	/**
	 * When this is null or empty, the button shows `R.string.confirm` instead. Only the
	 * five-argument constructor sets it.
	 */
	private var confirmBtnStr: String? = null

	/**
	 * This overload leaves `confirmBtnStr` null, so the button gets the default label.
	 */
	constructor(
		title: String?,
		msg: String?,
		cancelable: Boolean,
		listener: DialogListener?
	) {
		this.title = title
		this.msg = msg

		// Set at construction time, so the setting is already in place when the dialog is shown.
		this.isCancelable = cancelable
		this.listener = listener
	}

	constructor(
		title: String?,
		msg: String?,
		confirmBtnStr: String?,
		cancelable: Boolean,
		listener: DialogListener?
	) {
		this.title = title
		this.msg = msg
		this.confirmBtnStr = confirmBtnStr

		this.isCancelable = cancelable
		this.listener = listener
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

		// The layout is inflated without a parent. The view is kept in `contentView` and returned
		// for the dialog to host.
		contentView = inflater.inflate(R.layout.confirm_popup, null, false)
		return contentView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val titleTxt = requireView().findViewById<TextView>(R.id.titleTxt)
		// The title goes through `TextUtil.fromHtml`, so markup in it is rendered. The message on
		// the next lines is assigned as-is.
		titleTxt.text = TextUtil.fromHtml(title)

		val msgTxt = requireView().findViewById<TextView>(R.id.msgTxt)
		msgTxt.text = msg

		/**
		 * 1. 확인 버튼 명칭을 설정하지 않은 경우: "확인"
		 * 2. 확인 버튼 명칭을 설정한 경우: 설정한 명칭으로 표시
		 * 3. 메세지가 설정된 경우에만 메세지 컬럼을 표시
		 */
		msg?.let {
			// The group is made visible only when `msg` is non-null. An empty string still shows
			// it; for null, the group keeps the visibility set in the layout.
			val msgGroup = requireView().findViewById<Group>(R.id.msgGroup)
			msgGroup.visibility = View.VISIBLE
		}

		// For example, "Delete" gives the label "Delete", while null or "" falls back to
		// `Key.getString(R.string.confirm)`.
		if (!confirmBtnStr.isNullOrEmpty()) {
			val confirmBtn = requireView().findViewById<MaterialButton>(R.id.confirmBtn)
			confirmBtn.text = confirmBtnStr
		} else {
			val confirmBtn = requireView().findViewById<MaterialButton>(R.id.confirmBtn)
			confirmBtn.text = Key.getString(R.string.confirm)
		}

		/**
		 * 버튼 팝업 설정
		 */
		val confirmBtn = requireView().findViewById<MaterialButton>(R.id.confirmBtn)
		confirmBtn.setOnClickListener(btnListener)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
	}

	/**
	 * This is a property initializer, so it runs during construction, before `onViewCreated`
	 * attaches it. The listener dispatches on the clicked view's id.
	 */
	private val btnListener = View.OnClickListener { view ->
		when (view.id) {
			R.id.confirmBtn -> {
				// The dialog is hidden before `onConfirm` runs, so the callback happens after
				// dismissal has been requested.
				hide()
				listener?.onConfirm()
			}
		}
	}

	companion object {
		/**
		 * Resolves the ids to strings through the application from `MyApp.get()`, then delegates
		 * to the string overload.
		 */
		fun show(
			activity: Activity?,
			titleId: Int,
			msgId: Int,
			cancelable: Boolean,
			listener: DialogListener?
		) = show(
			activity,
			MyApp.get().getString(titleId),
			MyApp.get().getString(msgId),
			cancelable,
			listener
		)

		/**
		 * `activity` must be an `AppCompatActivity`. Null or any other `Activity` type makes the
		 * cast throw. The result of `BasicDialog.show` is cast back to `ConfirmPopUp`.
		 */
		fun show(
			activity: Activity?,
			title: String?,
			msg: String?,
			cancelable: Boolean,
			listener: DialogListener?
		): ConfirmPopUp = ConfirmPopUp(title, msg, cancelable, listener)
			.show(activity as AppCompatActivity) as ConfirmPopUp

		fun show(
			activity: Activity?,
			titleId: Int,
			msgId: Int,
			confirmId: Int,
			cancelable: Boolean,
			listener: DialogListener?
		) = show(
			activity,
			MyApp.get().getString(titleId),
			MyApp.get().getString(msgId),
			MyApp.get().getString(confirmId),
			cancelable,
			listener
		)

		fun show(
			activity: Activity?,
			title: String?,
			msg: String?,
			confirmStr: String?,
			cancelable: Boolean,
			listener: DialogListener?
		): ConfirmPopUp = ConfirmPopUp(title, msg, confirmStr, cancelable, listener)
			.show(activity as AppCompatActivity) as ConfirmPopUp
	}

	/**
	 * Even though this is declared last, its `= null` initializer runs before the secondary
	 * constructor bodies, so the listener assigned there is kept.
	 */
	internal var listener: DialogListener? = null
}
