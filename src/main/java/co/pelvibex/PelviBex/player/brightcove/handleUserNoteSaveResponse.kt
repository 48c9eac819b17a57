/*
 * Reads the response bundle of a note save. When both the outer resCode and the header code are
 * 200, it adds a span for the returned note id and broadcasts a local note update carrying the
 * current document id. Otherwise it shows a toast.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.pelvibex.PelviBex.app.Key
import kotlin.jvm.internal.Ref

fun ScriptFragment.handleUserNoteSaveResponse(userNote: Bundle, response: Ref.ObjectRef<Any?>) {
	var resMsg: String? = null
	try {
		val resCode = (response.element as Bundle).getInt("resCode", -1)
		resMsg = (response.element as Bundle).getString("resMessage")
		val resBody = (response.element as Bundle).getBundle("resBody")
		if (resCode == 200) {
			val header = resBody!!.getBundle("header")
			val headerCode = header!!.getInt("code")
			header.getString("version")
			resMsg = header.getString("message")
			if (headerCode == 200) {
				val docs = resBody.getParcelableArrayList<Bundle?>("docs")
				val noteId = docs!![0]!!.getString("id")!!
				addUserNoteSpan(noteId, userNote)
				val intent = Intent(Key.ACTION_UPDATE_MY_NOTE)
				intent.putExtra("id", host.curDoc?.getString("id"))
				LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
				return
			}
		}
	} catch (e: Exception) {
		e.printStackTrace()
		resMsg = e.message
	}
	// Reached on a non-200 code or a caught exception, so the toast shows resMessage, the header
	// message or the exception text.
	showToast(resMsg, false)
}
