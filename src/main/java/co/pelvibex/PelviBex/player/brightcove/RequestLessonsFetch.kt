/*
 * Requests up to 100 lesson docs under one parent, ordered ascending by userData.index, and passes
 * the response to RequestLessonsApply on the main thread. When an access token is stored, the
 * request sends a bearer header and also asks for the SEELATER and PAUSED preferences; without a
 * token it is sent with no headers.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

import co.pelvibex.PelviBex.http.PelviBexRestRequestor

import com.zenronex.library.util.Setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RequestLessonsFetch(
    private val activity: LessonPlayerLandscapeActivity,
    private val parentId: String
){
    suspend fun run() {
        val bucketId = "YOUR_BUCKET_ID"
        val url = "https://api.lessons.example/v2/buckets/{bucketId}/docs".replace("{bucketId}", bucketId, ignoreCase = true)
        val payload = PelviBexRestRequestor.buildPayload()
        payload.put("page", "0")
        payload.put("pageSize", "100")
        payload.put("types", "LESSON")
        payload.put("parentIds", parentId)
        // The field name is sent wrapped in literal double quotes.
        payload.put("orderBy", "\"userData.index\"")
        payload.put("orderDirection", "ASC")
        var headers: JSONObject? = null
        val saveToken = Setting.getString("accessToken")
        if (saveToken != null) {
            headers = JSONObject()
            headers.put("Authorization", "Bearer " + Setting.getString("accessToken"))
            payload.put("fetchPreferenceTypes", "SEELATER,PAUSED")
        }

        val response = PelviBexRestRequestor.get(url, headers, payload, false, true)
        // A null response ends the call silently and leaves the activity unchanged.
        if (response==null) {
            return
        }

        withContext(Dispatchers.Main) {
            RequestLessonsApply(activity, response).run()
        }
    }
}
