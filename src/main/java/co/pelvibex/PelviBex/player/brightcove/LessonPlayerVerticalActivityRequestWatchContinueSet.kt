/*
 * Posts a PAUSED preference entry holding the last position, progress and platform for one
 * document. If the response succeeds, it then sends the local ACTION_UPDATE_WATCH_CONTINUE
 * broadcast. The request runs on the IO dispatcher, while response parsing and the broadcast run
 * on the main dispatcher. A null response ends the call without further action.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// -------------------------------------
// > START: Request Watch Continue
// -------------------------------------
suspend fun LessonPlayerVerticalActivity.requestWatchContinueSetBlock(docId: String, lastPosition: Int, progress: Float) {
    var res: Bundle? = null

    withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
        // The placeholder has no $, so it is a literal and is replaced by hand; for example, docId
        // "abc" yields .../docs/abc/preferences.
        val url = "https://apiv2.example/v2/docs/{docId}/preferences".replace("{docId}", docId)

        val header = JSONObject()
        header.put("Authorization", "Bearer ${Setting.getString("accessToken")}")

        val body = JSONArray()

        // Saves the paused playback position of the document
        val elements = JSONObject()
        elements.put("type", "PAUSED")
        body.put(elements)

        val userData = JSONObject()
        userData.put("lastPosition", lastPosition)
        userData.put("progress", progress)
        userData.put("platform", "android")
        // userData is attached after elements was put into body; the array holds the same object
        // reference, so the sent entry still includes it.
        elements.put("userData", userData)

        res = PelviBexRestRequestor.post(url, header, null, body, true, false)
    }

    res?.let {
        withContext(Dispatchers.Main) {
            try {
                // The default of -1 stands for a missing resCode and fails the 200 check.
                val resCode = res!!.getInt("resCode", -1)
                val resMessage = res!!.getString("resMessage")
                val resBody = res!!.getBundle("resBody")!!

                if (resCode == 200) {
                    val bundleHeader = resBody.getBundle("header")!!

                    val headerCode = bundleHeader.getInt("code")
                    val headerVersion = bundleHeader.getString("version")
                    val headerMessage = bundleHeader.getString("message")

                    // The broadcast needs both the outer resCode and the inner header code to
                    // equal 200.
                    if (headerCode == 200) {
                        val i = Intent(Key.ACTION_UPDATE_WATCH_CONTINUE)
                        LocalBroadcastManager.getInstance(context!!).sendBroadcast(i)
                    }
                }
            } catch (e: Exception) {
                // A missing bundle or a null context throws at the !! calls; the exception is
                // printed and no broadcast is sent.
                e.printStackTrace()
            }
        }
    }
}
