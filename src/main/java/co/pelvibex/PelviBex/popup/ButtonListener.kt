/*
 * Handles both ConfirmCancelPopUp buttons: each click hides the dialog, then calls the matching
 * listener method if one is set; clicks on other views do nothing.
 */
package co.pelvibex.PelviBex.popup

import android.view.View

import co.pelvibex.PelviBex.R

/**
 * Dialog cancel/confirm button click delegation
 */
internal class ButtonListener(private val dialog: ConfirmCancelPopUp) : View.OnClickListener {
    override fun onClick(view: View) {
        val id = view.id
        when (id) {
            R.id.confirmBtn -> {
                dialog.hide()
                dialog.listener?.onConfirm()
            }
            R.id.cancelBtn -> {
                dialog.hide()
                dialog.listener?.onCancel()
            }
        }
    }
}
