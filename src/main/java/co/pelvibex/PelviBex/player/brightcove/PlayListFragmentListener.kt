package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

import co.pelvibex.PelviBex.popup.BottomFragment

/** Simple listener for Cancel, Dismiss and Confirm actions on the play list fragment */
class PlayListFragmentListener: BottomFragment.OnActionListener {
   override fun onCancel() {}

   /**
    * Confirm ignores its result data, like the other two actions.
    */
   override fun onConfirm(resultData: Bundle?) {}

   override fun onDismiss() {}
}
