/*
 * Dialog with a title, an optional message and confirm and cancel buttons. The constructors only
 * store the text, the HTML flag, cancelability and the listener. The views are filled later in
 * onViewCreated, so these values must be set before the dialog is shown. The companion show
 * helpers resolve resource ids through the application object, build the dialog and show it on the
 * activity, which must be an AppCompatActivity for the cast to succeed. Both buttons go through
 * one ButtonListener, which hides the dialog and forwards the click to the DialogListener.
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

class ConfirmCancelPopUp : BasicDialog {
    private var contentView: View? = null
    /**
     * One instance serves both buttons and reads listener at click time, so a listener set after
     * construction is still used.
     */
    private val btnListener = ButtonListener(this)
    private var title: String? = null
    private var msg: String? = null
    private var confirmBtnStr: String? = null
    private var cancelBtnStr: String? = null
    /**
     * Internal so that ButtonListener can read it; when null, a click only hides the dialog.
     */
    internal var listener: DialogListener? = null
    /**
     * When true, msg goes through TextUtil.fromHtml instead of being shown as plain text.
     */
    private var isHtmlMsg: Boolean = false

    constructor() {
    }

    constructor(title: String?, msg: String?, cancelable: Boolean, listener: DialogListener?) {
        this.title = title
        this.msg = msg
        this.isCancelable = cancelable
        this.listener = listener
    }

    constructor(title: String?, msg: String?, confirmBtnStr: String?, cancelBtnStr: String?, cancelable: Boolean, listener: DialogListener?) {
        this.title = title
        this.msg = msg
        this.confirmBtnStr = confirmBtnStr
        this.cancelBtnStr = cancelBtnStr
        this.isCancelable = cancelable
        this.listener = listener
    }

    constructor(title: String?, msg: String?, isHtmlMsg: Boolean, confirmBtnStr: String?, cancelBtnStr: String?, cancelable: Boolean, listener: DialogListener?) {
        this.title = title
        this.msg = msg
        this.isHtmlMsg = isHtmlMsg
        this.confirmBtnStr = confirmBtnStr
        this.cancelBtnStr = cancelBtnStr
        this.isCancelable = cancelable
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without a parent, so the root's layout params from the XML are not tied to any
        // container.
        contentView = inflater.inflate(R.layout.confirm_cancel_popup, null, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.titleTxt).text = title

        if (!isHtmlMsg) {
            requireView().findViewById<TextView>(R.id.msgTxt).text = msg
        } else {
            requireView().findViewById<TextView>(R.id.msgTxt).text = TextUtil.fromHtml(msg)
        }

        // The message group is made visible only for a non-null message; an empty string still
        // shows it, and null leaves the visibility the layout sets.
        if (msg != null) {
            requireView().findViewById<Group>(R.id.msgGroup).visibility = View.VISIBLE
        }

        // A null or empty label falls back to the default confirm string, so passing "" gives the
        // same result as passing nothing.
        if (confirmBtnStr == null || confirmBtnStr!!.isEmpty()) {
            requireView().findViewById<MaterialButton>(R.id.confirmBtn).text = Key.getString(R.string.confirm)
        } else {
            requireView().findViewById<MaterialButton>(R.id.confirmBtn).text = confirmBtnStr
        }
        requireView().findViewById<MaterialButton>(R.id.confirmBtn).setOnClickListener(btnListener)

        // The cancel label follows the same fallback.
        if (cancelBtnStr == null || cancelBtnStr!!.isEmpty()) {
            requireView().findViewById<MaterialButton>(R.id.cancelBtn).text = Key.getString(R.string.cancel)
        } else {
            requireView().findViewById<MaterialButton>(R.id.cancelBtn).text = cancelBtnStr
        }
        requireView().findViewById<MaterialButton>(R.id.cancelBtn).setOnClickListener(btnListener)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Each callback fires after ButtonListener has already hidden the dialog.
     */
    interface DialogListener {
        fun onCancel()
        fun onConfirm()
    }

    companion object {
        /**
         * Both ids are resolved through the application object before this delegates to the String
         * overload.
         */
        fun show(activity: Activity, titleId: Int, msgId: Int, cancelable: Boolean, listener: ConfirmCancelPopUp.DialogListener?): ConfirmCancelPopUp {
            return show(activity, MyApp.get().getString(titleId), MyApp.get().getString(msgId), cancelable, listener)
        }

        fun show(activity: Activity, title: String?, msg: String?, cancelable: Boolean, listener: ConfirmCancelPopUp.DialogListener?): ConfirmCancelPopUp {
            val dialog = ConfirmCancelPopUp(title, msg, cancelable, listener)
            // The value returned by show is cast back to ConfirmCancelPopUp, so this throws if
            // that call returns any other type.
            return dialog.show(activity as AppCompatActivity) as ConfirmCancelPopUp
        }

        /**
         * All four ids are resolved, so the default button labels apply only when a resolved
         * string is empty.
         */
        fun show(activity: Activity, titleId: Int, msgId: Int, confirmId: Int, cancelId: Int, cancelable: Boolean, listener: ConfirmCancelPopUp.DialogListener?): ConfirmCancelPopUp {
            return show(activity, MyApp.get().getString(titleId), MyApp.get().getString(msgId), MyApp.get().getString(confirmId), MyApp.get().getString(cancelId), cancelable, listener)
        }

        fun show(activity: Activity, title: String?, msg: String?, confirmStr: String?, cancelStr: String?, cancelable: Boolean, listener: ConfirmCancelPopUp.DialogListener?): ConfirmCancelPopUp {
            val dialog = ConfirmCancelPopUp(title, msg, confirmStr, cancelStr, cancelable, listener)
            return dialog.show(activity as AppCompatActivity) as ConfirmCancelPopUp
        }

        /**
         * The only helper that sets isHtmlMsg; every other overload shows the message as plain
         * text.
         */
        fun show(activity: Activity, title: String?, msg: String?, isHtmlMsg: Boolean, confirmStr: String?, cancelStr: String?, cancelable: Boolean, listener: ConfirmCancelPopUp.DialogListener?): ConfirmCancelPopUp {
            val dialog = ConfirmCancelPopUp(title, msg, isHtmlMsg, confirmStr, cancelStr, cancelable, listener)
            return dialog.show(activity as AppCompatActivity) as ConfirmCancelPopUp
        }
    }

}
