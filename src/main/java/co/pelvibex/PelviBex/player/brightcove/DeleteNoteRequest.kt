/*
 * Sends an authenticated DELETE for one document id and leaves the requestor's result in a shared
 * reference for a caller to read afterwards.
 */
package co.pelvibex.PelviBex.player.brightcove

import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import com.zenronex.library.util.Setting
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DeleteNoteRequest(private val id: String?, private val response: Ref.ObjectRef<Any>){
    suspend operator fun invoke() {
        // id!! throws NullPointerException when id is null, so no request is sent without an id.
        val uri: String = "https://api.example/v2/docs/{docId}".replace("{docId}", id!!)
        val headers = JSONObject()
        // The access token is read again on every call.
        @Suppress("DEPRECATION") headers.put("Authorization", "Bearer " + Setting.getString("accessToken"))
        response.element = PelviBexRestRequestor.delete(uri, headers, null, null, true, false)
    }
}
