package co.pelvibex.PelviBex.comingsoon

import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.util.PelviBexAppUtil

/**
 * Answers the "app notifications are off" popup of the coming-soon alarm buttons: confirming opens
 * the system's notification settings for the app; cancelling leaves everything as it is.
 */
class AppNotificationDisabledListener : ConfirmCancelPopUp.DialogListener {

    override fun onConfirm() {
        PelviBexAppUtil.openNotificationsSettings()
    }

    override fun onCancel() {
        // Nothing to undo: no request was sent while notifications were off.
    }
}
