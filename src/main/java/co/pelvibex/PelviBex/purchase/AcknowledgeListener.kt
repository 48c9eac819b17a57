package co.pelvibex.PelviBex.purchase

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Logs the end of an acknowledge and gives the result, with the purchase token, to the caller.
 */
internal class AcknowledgeListener(
    private val purchase: Purchase,
    private val block: ((BillingResult, String?) -> Unit)?
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        InAppManager.sendFirebaseEventAcknowledgePurchases("acknowledgedPurchase end", purchase.orderId,
            purchase.purchaseToken, purchase.skus[0], billingResult.responseCode)
        block?.invoke(billingResult, purchase.purchaseToken)
    }
}
