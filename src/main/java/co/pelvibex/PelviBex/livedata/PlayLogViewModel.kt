/*
 * Sends one playback log entry for a document to a log endpoint. sendLog launches a coroutine in
 * the ViewModel scope and builds an Authorization header from the stored access token. It then
 * wraps a single LOG object in a JSON array and posts it on the IO dispatcher. Each call is
 * independent: nothing is stored or handed back to the caller, and progress shows only in the
 * start and finish log lines.
 */
package co.pelvibex.PelviBex.livedata

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import com.zenronex.library.util.DeviceUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PlayLogViewModel : ViewModel() {

    val TAG: String = PlayLogViewModel::class.java.simpleName


    /**
     * doc should carry lessonId, classId, masterId, videotime, playerId and videoId. A missing
     * string key gives null, and org.json's put then leaves that key out of userData. A missing
     * videotime is sent as 0.
     */
    fun sendLog(doc: Bundle, subtype: String) {

        viewModelScope.launch {

            async {
                Log.e(TAG, "+ sendLog(): start > $subtype / doc=\n${TextUtil.formatBundleToString(doc)}")

                withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                    val headerJson = JSONObject()
                    headerJson.put("Authorization", "Bearer ${Setting.getString("accessToken")}")

                    // The payload is an array holding one log object. subtype appears both on that
                    // object and inside its userData.
                    val payloadArr = JSONArray()

                    val logObj = JSONObject()
                    payloadArr.put(logObj)
                    logObj.put("name", "")
                    logObj.put("type", "LOG")
                    logObj.put("subtype", subtype)

                    val packed = JSONObject()
                    logObj.put("userData", packed)
                    packed.put("platform", "android")
                    packed.put("subtype", subtype)
                    packed.put("lessonId", doc.getString("lessonId"))
                    packed.put("classId", doc.getString("classId"))
                    packed.put("masterId", doc.getString("masterId"))
                    packed.put("videotime", doc.getInt("videotime"))
                    packed.put("playerId", doc.getString("playerId"))
                    packed.put("videoId", doc.getString("videoId"))
                    packed.put("appVersion", DeviceUtil.getAppVersionName())

                    val resultBundle = PelviBexRestRequestor.post(
                        "https://api.example/v2/buckets/SVCBucket_702720250142720/logs",
                        headerJson, null, payloadArr,
                        true, false
                    )

                    if (resultBundle != null && PelviBexRestRequestor.isAvailable(resultBundle)) {
                        val resBody = resultBundle.getBundle("resBody")!!
                    }

                    // This line is logged after the post whether or not the request succeeded.
                    Log.e(TAG, "+ sendLog(): finish > $subtype / doc=\n${TextUtil.formatBundleToString(doc)}")
                }
            }


        }

    }
}
