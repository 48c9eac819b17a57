/*
 * Tells the lessons API that a document was played on Android by posting one LESSONPLAYED
 * preference entry. The request runs on the IO dispatcher, and the reply is checked on the main
 * thread. Neither success nor failure changes any state or sends any notice.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.http.PelviBexRestRequestor

import com.zenronex.library.util.Setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BrightcovePlayerActivity.requestWatchHistorySetBlock(docId: String) {
    val resPayLoad = withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
        val reqUrl: String = "https://api.lessons.example/v2/docs/{docId}/preferences".replace("{docId}", docId)
        val reqHeader = JSONObject().apply {
            put("Authorization", "Bearer ${Setting.getString("accessToken")}")
        }
        // The body is an array holding a single entry, with type LESSONPLAYED and userData that
        // marks the platform as android.
        val reqData = JSONArray().apply {
            put(JSONObject().apply {
                put( "type", "LESSONPLAYED")
                put("userData", JSONObject().apply{
                    put("platform", "android")
                })
            })
        }
        PelviBexRestRequestor.post(reqUrl, reqHeader, null, reqData, true, false)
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
                        // A 200 header code is accepted with no follow-up action, and any other
                        // code falls through silently.
                        when(respCode) {
                            200 -> {}
                        }
                    }
                }
            } catch (e : Exception) {
                // A missing resBody or header bundle throws at its !! check, and the error is only
                // printed here.
                e.printStackTrace()
                e.message
            }
        }
    }
}
