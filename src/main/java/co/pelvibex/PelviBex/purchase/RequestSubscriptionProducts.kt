/*
 * Fetches product documents from a REST service and returns them as a list of bundles, or null.
 * The request runs on the IO dispatcher within the manager's lifecycle scope, and the response is
 * checked on the main thread before the list is returned.
 */
package co.pelvibex.PelviBex.purchase

import android.os.Bundle

import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InAppManager.requestSubscriptionProducts(): ArrayList<*>? {
    var ret: ArrayList<*>? = null
    withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
        val uriText = "https://api.service.example/v2/buckets/SVCBucket_676229477912576/docs"
        val headers = null
        val payload = PelviBexRestRequestor.buildPayload()
        payload.put("page", "0")
        payload.put("pageSize", "30")
        payload.put("types", "PRODUCT")
        payload.put("subtypes", "ALL")
        // A null response skips parsing, so ret stays null and the caller gets null instead of an
        // empty list.
        val response = PelviBexRestRequestor.get(
            uriText,
            headers,
            payload,
            false,
            true
        ) ?: return@withContext

        // The product list is read back on the main thread
        withContext(Dispatchers.Main) {
            if (PelviBexRestRequestor.isAvailable(response)) {
                val resBody = response.getBundle("resBody")!!
                val docs = resBody.getParcelableArrayList<Bundle>("docs")
                // Only a non-empty docs list is unescaped and returned; an empty or missing one
                // also yields null.
                if (docs != null && docs.isNotEmpty()) {
                    PelviBexUtil.unescapedDocs(docs)
                    ret = docs
                }
            }
        }
    }
    return ret
}
