/*
 * Clears the PAUSED preference for a document with an authorized DELETE request. If the reply
 * reports success, it broadcasts a local intent so that listeners can refresh their watch-continue
 * state. The request runs on IO and the reply is read on Main, in that order.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun watchContinueUnSet(
    activity: LessonPlayerLandscapeActivity,
    docId: String
) {
    // Adding the lifecycle scope's context makes the request a child of that scope's job, so it is
    // cancelled along with the activity's lifecycle.
    val response = withContext(activity.lifecycleScope.coroutineContext + Dispatchers.IO) {
        // The placeholders are filled by plain text replacement, so the types query is always
        // PAUSED.
        val url =
            "https://api.lessonapp.example/v2/docs/{docId}/preferences?types={types}"
                .replace("{docId}", docId)
                .replace("{types}", "PAUSED")

        val headers = JSONObject()
            .apply {
                put("Authorization", "Bearer ${Setting.getString("accessToken")}")
            }

        PelviBexRestRequestor.delete(
            url,
            headers,
            null,
            null,
            true,
            false
        )
    }

    if (response != null) {
        withContext<Unit>(Dispatchers.Main) {
            try {
                // A missing resCode becomes -1, which fails the 200 check, so no broadcast is
                // sent.
                val resCode = response.getInt("resCode", -1)
                val resMessage = response.getString("resMessage")
                // If resBody is absent, the !! throws, and the catch below handles it.
                val resBody = response.getBundle("resBody")!!
                if (resCode == 200) {
                    val header = resBody.getBundle("header")!!
                    val code = header.getInt("code")
                    val version = header.getString("version")
                    val message = header.getString("message")
                    // Both the outer resCode and the header code must be 200 before the broadcast
                    // is sent.
                    if (code == 200) {

                        val intent =
                            Intent(Key.ACTION_UPDATE_WATCH_CONTINUE)
                        LocalBroadcastManager.getInstance(activity.context!!)
                            .sendBroadcast(intent)

                    }
                }

            } catch (e: Exception) {
                // Any failure is printed and then dropped, so the caller never sees an exception.
                e.printStackTrace()
                e.message
            }
        }
    }
}
