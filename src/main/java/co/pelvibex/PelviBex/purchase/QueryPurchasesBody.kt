package co.pelvibex.PelviBex.purchase

import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Finds the purchases the store holds that were never finished (paid, but not yet acknowledged or
 * consumed) and pairs each with its product from the server, keyed by sku. Both maps stay empty
 * when there is nothing to finish; a purchase whose product is unknown is left out.
 */
internal suspend fun QueryPurchasesBody(
    manager: InAppManager,
    block: (HashMap<String, Bundle>, HashMap<String, Purchase>) -> Unit
) {
    val productMap = HashMap<String, Bundle>()
    val purchaseMap = HashMap<String, Purchase>()

    val purchases = ArrayList<Purchase>(queryPurchases(manager, BillingClient.SkuType.INAPP))
    if (manager.isSubscriptionSupported) {
        purchases.addAll(queryPurchases(manager, BillingClient.SkuType.SUBS))
    }
    val unfinished = purchases.filter {
        it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged
    }
    Log.i(manager.TAG, "+ queryPurchasesAsync(): purchases=${purchases.size}, unfinished=${unfinished.size}")

    if (unfinished.isNotEmpty()) {
        val products = ArrayList<Bundle>()
        manager.requestInAppProducts(null, false).await()["docs"]?.let { products.addAll(it) }
        manager.requestSubscriptionProducts().await()?.let { products.addAll(it) }
        for (purchase in unfinished) {
            for (sku in purchase.skus) {
                manager.findProduct(products, sku)?.let {
                    productMap[sku] = it
                    purchaseMap[sku] = purchase
                }
            }
        }
    }
    block(productMap, purchaseMap)
}

/**
 * The purchases of one sku type; a failed query gives an empty list.
 */
private suspend fun queryPurchases(manager: InAppManager, skuType: String): List<Purchase> =
    suspendCancellableCoroutine { continuation ->
        manager.billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w(manager.TAG, "+ queryPurchases($skuType): ${billingResult.responseCode} ${billingResult.debugMessage}")
            }
            if (continuation.isActive) {
                continuation.resume(
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) purchases else emptyList()
                )
            }
        }
    }
