/*
 * Reads a delete result stored as a Bundle with resCode, resMessage and resBody, and treats it as
 * success only when the HTTP status and the body header's code both equal 200. On success the
 * fragment's span for the id is removed and an ACTION_UPDATE_MY_NOTE broadcast carries the current
 * document id; every other outcome ends in a toast.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.pelvibex.PelviBex.app.Key
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref

internal class DeleteNoteResponseHandler(
    private val fragment: ScriptFragment,
    private val response: Ref.ObjectRef<Any>,
    private val id: String
) {
    // On success removes the note span and notifies listeners; otherwise shows the error message
    suspend operator fun invoke() {
        try {
            // A missing resCode reads as -1, which is not 200, so resMessage is shown instead.
            val resCode = (response.element as Bundle).getInt("resCode", -1)
            val resMessage = (response.element as Bundle).getString("resMessage")
            var resBody = (response.element as Bundle).getBundle("resBody")
            if (resCode == HttpURLConnection.HTTP_OK) {
                // A missing resBody or header throws here and is caught below, becoming a toast
                // with the exception message.
                val header: Bundle? = resBody!!.getBundle("header")
                val code: Int = header!!.getInt("code")
                val version: String? = header!!.getString("version")
                val message: String? = header!!.getString("message")
                // For example, HTTP 200 with header code 403 shows the header's message rather
                // than deleting the span.
                if (code == HttpURLConnection.HTTP_OK) {
                    // !! throws if userNoteItems has no entry for this id; the catch turns that
                    // into a toast.
                    val userNoteSpan = fragment.userNoteItems[id]!!
                    fragment.deleteUserNoteSpan(userNoteSpan)
                    val intent = Intent(Key.ACTION_UPDATE_MY_NOTE)
                    intent.putExtra("id", fragment.host.curDoc?.getString("id"))
                    LocalBroadcastManager.getInstance(fragment.context!!).sendBroadcast(intent)
                    return
                } else fragment.showToast(message, false)
            } else fragment.showToast(resMessage, false)
        } catch (e: Exception) {
            // Also catches a ClassCastException when response.element is not a Bundle.
            e.printStackTrace()
            fragment.showToast(e.message, false)
        }
    }
}
