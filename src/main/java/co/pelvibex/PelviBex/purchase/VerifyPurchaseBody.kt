package co.pelvibex.PelviBex.purchase

import android.os.Bundle
import com.android.billingclient.api.Purchase

/**
 * Verifies each purchase with the server, one after the other, and gives the products whose
 * purchase the server did not accept to block (empty when all passed).
 */
internal suspend fun VerifyPurchaseBody(
    manager: InAppManager,
    purchaseMap: HashMap<String, Purchase>,
    productMap: HashMap<String, Bundle>,
    block: (ArrayList<Bundle>) -> Unit
) {
    val failedProducts = ArrayList<Bundle>()
    for ((sku, purchase) in purchaseMap) {
        val product = productMap[sku] ?: continue
        if (!VerifyPurchaseLambda(manager, purchase, product)()) {
            failedProducts.add(product)
        }
    }
    block(failedProducts)
}
