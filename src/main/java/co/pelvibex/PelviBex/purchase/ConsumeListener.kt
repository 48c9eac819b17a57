package co.pelvibex.PelviBex.purchase

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase

/**
 * Logs the end of a consume and gives the result to the caller.
 */
internal class ConsumeListener(
    private val purchase: Purchase,
    private val block: (BillingResult) -> Unit
) : ConsumeResponseListener {

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        InAppManager.sendFirebaseEventConsumePurchases("consumePurchasesAsync end", purchase.orderId,
            purchaseToken, purchase.skus[0], billingResult.responseCode)
        block(billingResult)
    }
}
