/*
 * Fetches one page of up to 30 PRODUCT documents from a REST docs endpoint, optionally narrowed to
 * a parent id and optionally with parent documents, and returns them in a map under "docs" and
 * "parents". The request runs on the IO dispatcher joined to the manager's lifecycle context.
 * Parsing and the error toast then switch to Main. A null or unavailable response yields an empty
 * map.
 */
package co.pelvibex.PelviBex.purchase

import android.os.Bundle
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestInAppProductsBlock(private val manager: InAppManager,
                                         private val classId: String?,
                                         private val isFetchParents: Boolean) {
    /**
     * Suspends until the request and parsing finish; both map entries are set only on an available
     * response, and either value may still be null.
     */
    suspend operator fun invoke() : HashMap<String, ArrayList<Bundle>?> {
        val result = HashMap<String, ArrayList<Bundle>?>()
        var docs: ArrayList<Bundle>? = null
        var parents: ArrayList<Bundle>? = null
        val scope = manager.lifecycleScope.coroutineContext + Dispatchers.IO
        return withContext(scope) {
            val payload = PelviBexRestRequestor.buildPayload()
            val parentIds = classId
            payload.put("page", "0")
            payload.put("pageSize", "30")
            payload.put("types", "PRODUCT")
            // When classId is null, no parentIds filter is sent, so products are not limited to
            // one parent.
            if (parentIds != null) {
                payload.put("parentIds", parentIds)
            }
            if (isFetchParents) {
                payload.put("fetchParents", true)
            }
            val path = "https://api.app.example/v2/buckets/SVCBucket_676229477912576/docs"
            val response = PelviBexRestRequestor.get(path, null, payload, showDebug = false, includeResStr = true)
            if (response != null) {
                // Assigning result here on Main is complete before the enclosing withContext
                // returns it.
                withContext(Dispatchers.Main) {
                    if (PelviBexRestRequestor.isAvailable(response)) {
                        val scrapBody = response.getBundle("resBody")!!
                        docs = scrapBody.getParcelableArrayList("docs")
                        parents = scrapBody.getParcelableArrayList("parents")
                        if (!docs.isNullOrEmpty()) {
                            PelviBexUtil.unescapedDocs(docs!!)
                        }
                        // Parents may be absent even when docs exist, so they are unescaped only
                        // if present.
                        parents?.let { PelviBexUtil.unescapedDocs(it) }
                        result["docs"] = docs
                        result["parents"] = parents
                    } else {
                        manager.showToast(response.getString("resMessage"), false)
                    }
                }
            }
            result
        }
    }
}
