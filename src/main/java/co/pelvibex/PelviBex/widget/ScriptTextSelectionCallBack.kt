package co.pelvibex.PelviBex.widget

import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/**
 * Selection action mode of the script text (ScriptFragment's ScriptTextView). The selection itself
 * is kept, but the system's floating menu (copy, share, select all, ...) is emptied, so only the
 * fragment's own script popup with Highlight and Memo shows over the selected text.
 */
class ScriptTextSelectionCallBack : ActionMode.Callback {
    val TAG = ScriptTextSelectionCallBack::class.simpleName

    /**
     * Returning true keeps the text selection; returning false would make the TextView drop it.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.clear()
        return true
    }

    /**
     * Runs again whenever the selection changes, and the system may have refilled the menu.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.clear()
        return true
    }

    /**
     * The menu is empty, so no item of it is handled here.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return false
    }

    /**
     * The selection has ended; ScriptTextView's selection listener dismisses the script popup.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        Log.e(TAG, "+ onDestroyActionMode(): $mode")
    }
}
