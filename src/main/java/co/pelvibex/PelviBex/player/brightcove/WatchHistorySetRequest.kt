/*
 * Builds an authorized POST to a document's preferences endpoint that records a LESSONPLAYED event
 * from Android. It returns the requestor's Bundle to the caller without reading it.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import com.zenronex.library.util.Setting
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun watchHistorySetRequest(
    docId: String
): Bundle? {
    val url =
        "https://api.lessonapp.example/v2/docs/{docId}/preferences"
            .replace("{docId}", docId)

    val headers = JSONObject()
        .apply {
            put("Authorization", "Bearer ${Setting.getString("accessToken")}")
        }

    // The body is a JSON array holding one preference entry, with the platform nested under
    // userData.
    val body = JSONArray()

    body.put(
        JSONObject()
            .apply {
                put("type", "LESSONPLAYED")
                put("userData", JSONObject()
                    .apply {
                        put("platform", "android")
                    })
            }
    )
    return PelviBexRestRequestor.post(
        url,
        headers,
        null,
        body,
        true,
        false
    )
}
