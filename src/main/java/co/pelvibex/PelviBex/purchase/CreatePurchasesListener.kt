package co.pelvibex.PelviBex.purchase

import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * The listener the billing client is built with. The store's purchase updates go on to the
 * screen's listener; without one (the purchase restore in MainActivity) they are only logged.
 */
internal class CreatePurchasesListener(private val block: PurchasesUpdatedListener?) : PurchasesUpdatedListener {
    private val TAG = CreatePurchasesListener::class.java.simpleName

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.i(TAG, "+ onPurchasesUpdated(): responseCode=${billingResult.responseCode}, purchases=${purchases?.size ?: 0}")
        block?.onPurchasesUpdated(billingResult, purchases)
    }
}
