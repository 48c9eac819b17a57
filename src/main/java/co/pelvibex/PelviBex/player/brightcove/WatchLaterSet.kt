/*
 * Sets or clears a document's see-later preference on the server. startWatchLaterSet starts an
 * async job, stores it on the fragment, and runs watchLaterSetRequest in an IO context.
 * watchLaterSetRequest builds the URL, bearer header and JSON body, then posts them.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import com.zenronex.library.util.Setting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

fun CoroutineScope.startWatchLaterSet(
        fragment: PlayListFragment,
        docId: String, checked: Boolean,
        item: Bundle
) {

    // The Deferred is kept in fragment.watchLaterSetJob and completes with true once the request
    // call returns.
    fragment.watchLaterSetJob = async {
        // Adding Dispatchers.IO overrides the lifecycle scope's dispatcher, so the blocking
        // network call runs off the main thread.
        withContext(fragment.lifecycleScope.coroutineContext
                + Dispatchers.IO) {
            watchLaterSetRequest(docId, checked)
        }
        Log.e(fragment.TAG, "+ requestWatchLaterSet(): watchLaterSetJob finished")
        true
    }
}

private suspend fun watchLaterSetRequest(
    docId: String,
    favorite: Boolean
) {
    // The docId is substituted as-is, with no URL encoding.
    val url = "https://api.example/v2/docs/{docId}/preferences"
        .replace("{docId}", docId)

    val headerParams = JSONObject().apply {
        // The access token is read from Setting on every call.
        put("Authorization", "Bearer ${Setting.getString("accessToken")}")
    }
    // The body is a one-element array, e.g. [{"type":"SEELATER","userData":{"checked":true}}].
    val params = JSONArray().apply {
        val json = JSONObject().apply {
            put("type", "SEELATER")
        }
        val userData = JSONObject().apply {
            put("checked", favorite)
        }
        json.put("userData", userData)
        put(json)
    }
    PelviBexRestRequestor.post(
        url,
        headerParams,
        null,
        params,
        true,false)?.let {result->
        withContext(Dispatchers.Main) {
        }
    }
}
