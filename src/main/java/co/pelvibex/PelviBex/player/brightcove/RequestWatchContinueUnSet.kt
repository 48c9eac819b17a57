/*
 * Removes the PAUSED preference for one document on the lessons API and, on success, tells other
 * screens about the change. The request runs on the IO dispatcher. The reply is read on the main
 * thread, and a broadcast goes out only when both the transport code and the header code are 200.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor

import com.zenronex.library.util.Setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun BrightcovePlayerActivity.requestWatchContinueUnSetBlock(docId: String) {
    // Keeps the activity's lifecycle job while switching to IO, so the request is cancelled when
    // that scope ends.
    val resPayLoad = withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
        // Placeholders are filled by plain text replacement. For example, docId 42 gives
        // .../v2/docs/42/preferences?types=PAUSED, and docId is not URL-encoded.
        val reqUrl: String = "https://api.lessons.example/v2/docs/{docId}/preferences?types={types}"
                .replace("{docId}", docId)
                .replace("{types}", "PAUSED")
        val reqHeader = JSONObject().apply {
            put("Authorization", "Bearer ${Setting.getString("accessToken")}")
        }
        PelviBexRestRequestor.delete(reqUrl, reqHeader, null, null, true, false)
    }

    // When the result is null, the reply is not handled at all.
    resPayLoad?.let {
        withContext<Unit>(Dispatchers.Main) {
            try {
                val resCode: Int = it.getInt("resCode", -1)
                val resMsg: String? = it.getString("resMessage")
                val resBody: Bundle = it.getBundle("resBody")!!
                when(resCode) {
                    200 -> {
                        val header: Bundle = resBody.getBundle("header")!!
                        val respCode: Int = header.getInt("code")
                        val version: String? = header.getString("version")
                        val message: String? = header.getString("message")
                        when (respCode) {
                            200 -> {
                                // Let other screens refresh their "continue watching" lists
                                val intent = Intent(Key.ACTION_UPDATE_WATCH_CONTINUE)
                                LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent);
                            }
                        }
                    }
                }
            } catch (e : Exception) {
                // A missing resBody or header bundle, or a null context, throws at its !! check
                // and ends up here, where the error is only printed.
                e.printStackTrace()
                e.message
            }
        }
    }
}
