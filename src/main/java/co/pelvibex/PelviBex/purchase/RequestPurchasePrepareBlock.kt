/*
 * Prepares an order for a single product and returns the first receipt the server sends back. The
 * payload carries a bucket id, the product's parentId and id as one-element arrays, an amount
 * taken from userData and the KRW currency. It is posted on the IO dispatcher with the stored
 * access token as a bearer Authorization header. The reply is read on Main. The method returns
 * null when the response is null, reports failure (its message is toasted) or holds no receipts.
 */
package co.pelvibex.PelviBex.purchase

import android.os.Bundle
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class RequestPurchasePrepareBlock(private val manager: InAppManager,
                                           private val product: Bundle) {
    /**
     * The result is carried out of the nested withContext blocks through docsNode, which stays
     * null unless a receipt is found.
     */
    suspend operator fun invoke() : Bundle? {
        var docsNode: Bundle? = null
        val scope = manager.lifecycleScope.coroutineContext + Dispatchers.IO
        withContext(scope) {
            val additional = JSONObject().apply {
                // The token is read from Setting at call time, so a token stored before this call
                // is the one sent.
                this.put("Authorization", "Bearer ${Setting.getString("accessToken")}")
            }
            val payload = PelviBexRestRequestor.buildPayload().apply {
                this.put("bucketId", "SVCBucket_702720250142720")

                val parentIds = JSONArray().apply {
                    put(product.getString("parentId"))
                }
                this.put("parentIds", parentIds)

                val productIds = JSONArray().apply {
                    put(product.getString("id"))
                }
                this.put("productIds", productIds)

                // userData
                val userDataNode = product.getBundle("userData")
                // Without userData, no amount is sent at all.
                if (userDataNode != null) {
                    val strPrice = userDataNode.getString("price", "0")
                    // The price string is integer-divided by 1000, e.g. "15000" gives 15 and "999"
                    // gives 0; a price that is not an integer makes toInt throw.
                    this.put("amount", strPrice.toInt() / 1000)
                }

                // currency
                this.put("currency", "KRW")
            }

            val response = PelviBexRestRequestor.post(
                "https://api.app.example/v2/orders/eximbay/prepare",
                additional,
                payload,
                null,
                showDebug = true,
                includeResStr = false)
            if (response != null) {
                withContext(Dispatchers.Main) {
                    if (PelviBexRestRequestor.isAvailable(response)) {
                        val scrapBody = response.getBundle("resBody")!!
                        val scrapDocs: ArrayList<Bundle>? = scrapBody.getParcelableArrayList("receipts")
                        if (!scrapDocs.isNullOrEmpty()) {
                            PelviBexUtil.unescapedDocs(scrapDocs)
                            // Only the first receipt is returned; any others are unescaped but
                            // dropped.
                            docsNode = scrapDocs!![0]
                        }
                    } else {
                        manager.showToast(response.getString("resMessage"), false)
                    }
                }
            }
        }
        return docsNode
    }
}
