/*
 * Callback that takes a billing result and an optional item string, and only logs the response
 * code under the parent manager's tag.
 */
package co.pelvibex.PelviBex.purchase

import android.util.Log

import com.android.billingclient.api.BillingResult

class VerifyPurchaseCallback(private val parent: VerifyPurchaseLambda) :
    (BillingResult, String?) -> Unit {

    override fun invoke(billingResult: BillingResult, item: String?) {
        with(parent) {
            Log.e(
                manager.TAG,
                "processingPurchases() billingResult.responseCode : " + billingResult.responseCode
            )
        }
    }
}
