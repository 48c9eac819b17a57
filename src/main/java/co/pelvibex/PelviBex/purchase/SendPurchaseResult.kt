/*
 * Sends a completed Play Billing purchase to a receipt endpoint and returns the first receipt
 * bundle from the reply, or null. A start event is logged before the post. An end event follows
 * with the receipt status, response code and message. The post runs on the IO dispatcher and the
 * reply is handled on the main thread.
 */
package co.pelvibex.PelviBex.purchase

import android.os.Bundle

import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.android.billingclient.api.Purchase
import com.zenronex.library.util.Setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun InAppManager.sendPurchaseResult(
    purchase: Purchase,
    product: Bundle
): Bundle? {
    var ret: Bundle? = null
    withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
        val orderId = purchase.orderId
        val purchaseToken = purchase.purchaseToken
        // Only the first SKU of the purchase is reported in the events.
        val sku = purchase.skus[0]
        InAppManager.sendFirebaseEventVerityPurchase(
            "sendPurchaseResult start",
            orderId,
            purchaseToken,
            sku,
            null,
            null,
            null
        )
        val uri = "https://api.service.example/v2/orders/google/receipt"
        val authorization = JSONObject()
        // The bearer token is read from Setting under accessToken at call time and passed as the
        // request's header object.
        authorization.put("Authorization", "Bearer " + Setting.getString("accessToken"))
        val payload = PelviBexRestRequestor.buildPayload()
        payload.put("bucketId", "SVCBucket_702720250142720")
        // The product bundle's parentId and id fill the class and product ids, and the purchase's
        // order id doubles as the receipt code.
        payload.put("classId", product.getString("parentId"))
        payload.put("productId", product.getString("id"))
        payload.put("receiptCode", purchase.orderId)
        val userData = JSONObject()
        userData.put("purchaseToken", purchase.purchaseToken)
        payload.put("userData", userData)
        // If post returns null, the block exits early, no end event is sent and null is returned.
        val res = PelviBexRestRequestor.post(
            uri,
            authorization,
            payload,
            null,
            true,
            false
        ) ?: return@withContext

        withContext(Dispatchers.Main) {
            if (PelviBexRestRequestor.isAvailable(res)) {
                val resBody = res.getBundle("resBody")!!
                val receipts = resBody.getParcelableArrayList<Bundle>("receipts")
                if (receipts != null && receipts.isNotEmpty()) {
                    PelviBexUtil.unescapedDocs(receipts)
                    ret = receipts[0]
                }
            }
            // This runs whether or not a receipt came back, so the logged status can be null while
            // the response code and message still come from res.
            InAppManager.sendFirebaseEventVerityPurchase(
                "sendPurchaseResult end",
                purchase.orderId,
                purchase.purchaseToken,
                purchase.skus[0],
                ret?.getString("status"),
                res.getInt("resCode"),
                res.getString("resMessage")
            )
        }
    }
    return ret
}
