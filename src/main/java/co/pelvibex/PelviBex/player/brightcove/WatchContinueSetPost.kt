/*
 * Builds and posts a PAUSED preference for one doc, recording the last playback position, the
 * progress and the platform. It returns the bundle from PelviBexRestRequestor.post, which may be
 * null.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

import co.pelvibex.PelviBex.http.PelviBexRestRequestor

import com.zenronex.library.util.Setting

import org.json.JSONArray
import org.json.JSONObject

class WatchContinueSetPost(
    private val docId: String,
    private val lastPosition: Any,
    private val progress: Float
){

    fun run(): Bundle? {
        val url = "https://api.lessons.example/v2/docs/{docId}/preferences".replace("{docId}", docId, ignoreCase = false)
        val headers = JSONObject()
        headers.put("Authorization", "Bearer " + Setting.getString("accessToken"))

        // The body is a JSON array holding a single preference object, whose userData carries the
        // playback state.
        val params = JSONArray()

        val preferences = JSONObject()
        params.put(preferences)

        preferences.put("type", "PAUSED")

        val userData = JSONObject()
        preferences.put("userData", userData)

        userData.put("lastPosition", lastPosition)
        userData.put("progress", progress)
        userData.put("platform", "android")

        return PelviBexRestRequestor.post(url, headers, null, params, true, false)
    }
}
