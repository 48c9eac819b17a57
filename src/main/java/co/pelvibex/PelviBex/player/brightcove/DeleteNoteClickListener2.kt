/*
 * Deletes the note attached to the given span when the view is clicked: the span's user note must
 * hold an "id", and the delete request, popup dismissal and clearing of script text focus run in
 * order in the fragment's lifecycle coroutine.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.view.View
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.widget.ScriptTextView
import co.pelvibex.PelviBex.widget.UserNoteSpan
import kotlinx.coroutines.launch

internal class DeleteNoteClickListener2(private val fragment: ScriptFragment, private val savedNoteSpan: UserNoteSpan?) : View.OnClickListener {

    override fun onClick(view: View) {
        if (savedNoteSpan != null) {
            val userNote = savedNoteSpan.getUserNote()
            val id: String? = userNote?.getString("id")
            // A null span, a null user note or a missing "id" ends the click without a request.
            if (id != null) {
                fragment.lifecycleScope.launch {
                    fragment.requestUserNoteDelete(id)
                    fragment.scriptPopup.dismiss()
                    val scriptTxt = fragment.view?.findViewById<ScriptTextView>(R.id.scriptTxt)
                    scriptTxt?.clearFocus()
                }
            }

        }
    }

}
