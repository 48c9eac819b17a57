package co.pelvibex.PelviBex.purchase

import android.os.Bundle
import com.android.billingclient.api.Purchase

/**
 * One purchase's turn in VerifyPurchaseBody: the purchase is sent to the server, and once the
 * server answers with a receipt it is finished in the store (acknowledged or consumed).
 */
class VerifyPurchaseLambda(
    val manager: InAppManager,
    private val purchase: Purchase,
    private val product: Bundle
) {
    /**
     * True when the server kept a receipt for the purchase.
     */
    suspend operator fun invoke(): Boolean {
        val receipt = manager.sendPurchaseResult(product, purchase).await() ?: return false
        manager.processingPurchases(purchase, receipt, VerifyPurchaseCallback(this))
        return true
    }
}
