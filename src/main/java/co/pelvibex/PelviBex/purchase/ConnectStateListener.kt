package co.pelvibex.PelviBex.purchase

import android.util.Log
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * Hands the result of the billing setup to the caller of InAppManager.connect, whatever its
 * response code, so the caller decides what a failed setup means.
 */
internal class ConnectStateListener(private val block: (BillingResult) -> Unit) : BillingClientStateListener {
    private val TAG = ConnectStateListener::class.java.simpleName

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.i(TAG, "+ onBillingSetupFinished(): responseCode=${billingResult.responseCode} ${billingResult.debugMessage}")
        block(billingResult)
    }

    /**
     * The next InAppManager.connect starts a new connection.
     */
    override fun onBillingServiceDisconnected() {
        Log.w(TAG, "+ onBillingServiceDisconnected()")
    }
}
