package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MemoEditSaveListener(
	private val fragment: ScriptFragment,
	private val srcUserNote: Bundle
) : MemoEditFragment.OnSaveListener {
	override fun onSave(userNote: Bundle) {
		val srcUserNoteId = srcUserNote.getString("id")
		// An existing note is deleted first and then saved again as a new one
		if (srcUserNoteId == null || fragment.lifecycleScope.launch {
				// Same coroutine, so the save follows the delete.
				fragment.requestUserNoteDelete(srcUserNoteId)
				fragment.requestUserNoteSave(userNote)
			} == null) fragment.lifecycleScope.launch { fragment.requestUserNoteSave(userNote) }
	}

	override fun onCancel() {}
}
