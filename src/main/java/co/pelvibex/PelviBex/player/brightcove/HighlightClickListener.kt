/*
 * Saves the current script text selection as a highlight note: the fragment's selection Bundle is
 * tagged with type HIGHLIGHT, then a lifecycle-scoped coroutine requests the save, dismisses the
 * popup and clears focus from the script text.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.view.View
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.widget.ScriptTextView
import kotlinx.coroutines.launch

internal class HighlightClickListener(private val fragment: ScriptFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // The selection is captured on the click itself, before the coroutine runs and before
        // focus is cleared.
        val scriptBody = fragment.getScriptTextSelection()
        scriptBody.putString("type", "HIGHLIGHT")
        fragment.lifecycleScope.launch {
            fragment.requestUserNoteSave(scriptBody)
            fragment.scriptPopup.dismiss()
            val scriptTxt = fragment.view?.findViewById<ScriptTextView>(R.id.scriptTxt)
            scriptTxt?.clearFocus()
        }
    }

}
