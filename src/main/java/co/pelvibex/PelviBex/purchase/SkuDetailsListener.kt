package co.pelvibex.PelviBex.purchase

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Logs the end of a sku query and gives the result to the caller; a failed query gives an empty
 * list.
 */
internal class SkuDetailsListener(
    private val sku: String,
    private val skuType: String,
    private val block: (BillingResult, List<SkuDetails>) -> Unit
) : SkuDetailsResponseListener {

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        InAppManager.sendFirebaseEventQuerySkuDetails("querySkuDetails end", sku, skuType, billingResult.responseCode)
        block(billingResult, skuDetailsList ?: emptyList())
    }
}
