package co.pelvibex.PelviBex.purchase

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LifecycleCoroutineScope
import co.pelvibex.PelviBex.analytics.MyAnalytics
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.purchase.requestSubscriptionProducts as fetchSubscriptionProducts
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class InAppManager(
    lifecycleScope: LifecycleCoroutineScope,
    private val activity: Activity,
    block: PurchasesUpdatedListener?
) {

    internal var TAG = ""
    internal lateinit var billingClient: BillingClient
    internal var lifecycleScope: LifecycleCoroutineScope

    fun create(block: PurchasesUpdatedListener?) {
        try {
            // If building fails, the exception is only printed. billingClient then stays unset,
            // and connect or any other use throws UninitializedPropertyAccessException.
            billingClient = BillingClient.newBuilder(MyApp.get()!!)
                .enablePendingPurchases()
                .setListener(CreatePurchasesListener(block))
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun connect(
        block: ((BillingResult) -> Unit)
    ) {
        billingClient.startConnection(ConnectStateListener(block))
    }

    fun endConnection() {
        billingClient.endConnection()
    }

    internal val isSubscriptionSupported: Boolean
        get() {
            val billingResult = billingClient.isFeatureSupported(
                BillingClient.FeatureType.SUBSCRIPTIONS
            )
            var succeeded = false
            // Only OK counts as supported. Every other response code is logged and reads as false.
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> succeeded = true
                else -> Log.w(
                    TAG, "isSubscriptionSupported() error: "
                            + billingResult.debugMessage
                )
            }
            return succeeded
        }

    fun queryPurchasesAsync(
        block: ((HashMap<String, Bundle>, HashMap<String, Purchase>) -> Unit)
    ) {
        // Coroutines in lifecycleScope are cancelled when the lifecycle is destroyed, so block may
        // never run if the screen goes away first.
        lifecycleScope.launch {
            QueryPurchasesBody(
                this@InAppManager,
                block
            )
        }
    }

    internal fun findProduct(docs: ArrayList<Bundle>?, sku: String?): Bundle? {
        if (docs != null) {
            for (product in docs) {
                val userData = product.getBundle("userData")
                // A null sku also matches a product whose userData or androidId is missing,
                // because null == null. The first match in list order wins.
                if (sku == userData?.getString("androidId")) {
                    return product
                }
            }
        }
        return null
    }

    fun verifyPurchase(
        productMap: HashMap<String, Bundle>,
        purchaseMap: HashMap<String, Purchase>,
        block: (ArrayList<Bundle>) -> Unit,
    ) {
        lifecycleScope.launch {
            VerifyPurchaseBody(
                this@InAppManager,
                purchaseMap,
                productMap,
                block
            )
        }
    }

    fun sendPurchaseResultAsync(product: Bundle?, purchase: Purchase, block: ((Bundle?) -> Unit)) {
        lifecycleScope.launch {
            // With a null product, nothing is sent and block is never called.
            if (product != null) {
                val deferred = sendPurchaseResult(product, purchase)
                val receipt = deferred.await()
                block(receipt)
            }
        }
    }

    fun sendPurchaseResult(product: Bundle, purchase: Purchase): Deferred<Bundle?> =
        lifecycleScope.async {
            sendPurchaseResult(purchase, product)
        }

    fun requestProductsAsync(
        classId: String?,
        isFetchParents: Boolean,
        justSub: Boolean,
        block: ((HashMap<String, ArrayList<Bundle>?>?, ArrayList<Bundle>?) -> Unit)
    ) {
        // The in-app request is awaited before subscriptions are requested, so the two run one
        // after the other. paymentProducts stays null when justSub is true.
        lifecycleScope.launch {
            var paymentProducts: HashMap<String, ArrayList<Bundle>?>? = null
            if (!justSub) {
                val deferredPayment = requestInAppProducts(classId, isFetchParents)
                paymentProducts = deferredPayment.await()
            }
            val deferredSubs = requestSubscriptionProducts()
            val subProducts = deferredSubs.await()
            block(paymentProducts, subProducts)
        }
    }

    fun requestInAppProducts(classId: String?, isFetchParents: Boolean): Deferred<HashMap<String, ArrayList<Bundle>?>> =
        lifecycleScope.async {
            RequestInAppProductsBlock(this@InAppManager, classId, isFetchParents)()
        }

    fun requestSubscriptionProducts(): Deferred<ArrayList<Bundle>?> =
        lifecycleScope.async {
            this@InAppManager.fetchSubscriptionProducts() as ArrayList<Bundle>?
        }

    fun prepare(product: Bundle, block: ((Bundle?) -> Unit)) {
        lifecycleScope.launch {
            val deferred = requestPurchasePrepare(product)
            val subProducts = deferred.await()
            block(subProducts)
        }
    }

    private fun requestPurchasePrepare(product: Bundle): Deferred<Bundle?> =
        lifecycleScope.async {
            RequestPurchasePrepareBlock(this@InAppManager, product)()
        }

    fun processingPurchases(
        purchase: Purchase,
        receipt: Bundle,
        block: ((BillingResult, String?) -> Unit)?
    ) {
        // Subscriptions ("ALL") are acknowledged, single class purchases ("CLASS") are consumed
        val subType = receipt.getString("subtype")
        // A subtype other than "ALL" or "CLASS", or a missing one, does nothing at all: no
        // acknowledge, no consume, and block is not invoked.
        when (subType) {
            "ALL" -> {
                // Acknowledge the purchase if it hasn't already been acknowledged.
                acknowledgePurchasesAsync(purchase) { billingResult, purchaseToken ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The analytics event is sent only on OK. block is still invoked
                        // afterwards whatever the response code.
                        sendPurchaseEvent(purchase, receipt)
                    }
                    block?.invoke(billingResult, purchaseToken)
                }
            }
            "CLASS" -> {
                consumePurchasesAsync(purchase) { billingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        sendPurchaseEvent(purchase, receipt)
                    }
                    block?.invoke(billingResult, null)
                }
            }
        }
    }

    public fun acknowledgePurchasesAsync(
        purchase: Purchase,
        block: ((BillingResult, String?) -> Unit)?
    ) {

        // When the purchase is already acknowledged, nothing is sent and block is never invoked,
        // so callers waiting on it get no answer.
        if (!purchase.isAcknowledged) {
            sendFirebaseEventAcknowledgePurchases("acknowledgedPurchase start", purchase.orderId,
                purchase.purchaseToken, purchase.skus[0], null)
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                AcknowledgeListener(
                    purchase,
                    block
                )
            )
        }
    }

    /**
     * A consumed purchase can be bought again, which suits single class purchases. The consume
     * request is sent without first checking isAcknowledged.
     */
    private fun consumePurchasesAsync(purchase: Purchase, block: (BillingResult) -> Unit) {
        sendFirebaseEventConsumePurchases("consumePurchasesAsync start", purchase.orderId,
            purchase.purchaseToken, purchase.skus[0], null)
        val acknowledgePurchaseParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.consumeAsync(acknowledgePurchaseParams,
            ConsumeListener(
                purchase,
                block
            )
        )
    }

    fun querySkuDetailsAsync(
        product: Bundle?,
        block: ((BillingResult, List<SkuDetails>) -> Unit)
    ) {
        // A null product, or a subtype other than "CLASS" or "ALL", returns without calling block.
        if (product == null) return
        var skuType = ""
        var sku = ""
        when (product.getString("subtype")) {
            "CLASS" -> {
                skuType = BillingClient.SkuType.INAPP
                val userData = product.getBundle("userData")
                if (userData != null) {
                    // Without userData the sku stays "", and the query is still sent with that
                    // empty id.
                    sku = userData.getString("androidId", "")
                }
            }
            "ALL" -> {
                skuType = BillingClient.SkuType.SUBS
                val userData = product.getBundle("userData")
                if (userData != null) {
                    sku = userData.getString("androidId", "")
                }
            }
            else -> {
                return
            }
        }

        val skuList: ArrayList<String> = ArrayList()
        skuList.add(sku)

        // Exactly one sku is queried, with the type chosen above: INAPP for "CLASS" and SUBS for
        // "ALL".
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(skuType)

        sendFirebaseEventQuerySkuDetails("querySkuDetails start", sku, skuType, null)
        billingClient.querySkuDetailsAsync(
            params.build(),
            SkuDetailsListener(sku, skuType, block)
        )
    }

    /**
     * Only the launch result is logged here. The outcome of the purchase itself arrives through
     * the listener set in create.
     */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val billingFlowParams =
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()

        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        // billingResult can be one of [FEATURE_NOT_SUPPORTED, SERVICE_DISCONNECTED, OK, USER_CANCELED, SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE,     ITEM_UNAVAILABLE, DEVELOPER_ERROR, ERROR, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED].
        Log.e(
            TAG,
            "launchBillingFlow(), item billing result : $billingResult"
        )
    }

    fun sendPurchaseEvent(purchase: Purchase, receipt: Bundle) {
        when (receipt.getString("subtype")) {
            "ALL" -> {
                // Bundle.getDouble gives 0.0 for a missing "price", and the Double is narrowed to
                // Float, so 9.99 is logged as 9.99f.
                MyAnalytics.logEventSubscribe(receipt.getDouble("price").toFloat(),
                    receipt.getString("currency", ""))
            }
            "CLASS" -> {
                MyAnalytics.logEventPurchase(
                    purchase.skus[0],
                    "SINGLE",
                    receipt.getString("receiptCode", ""),
                    receipt.getDouble("price").toFloat(),
                    receipt.getString("currency", "")
                )
            }
        }
    }

    companion object {
        /**
         * All of these helpers log under the one event name "android_iab" and are told apart by
         * "step". responseCode is added only when result is non-null.
         */
        fun sendFirebaseEventOnPurchasesUpdated(
            step: String,
            sku: String,
            skuType: String,
            result: Int?
        ) {
            val firebaseBundle = Bundle()
            firebaseBundle!!.putString("step", step)
            firebaseBundle!!.putString("sku", sku)
            firebaseBundle!!.putString("skuType", skuType)
            result?.let { firebaseBundle!!.putInt("responseCode", it) }
            MyAnalytics.firebaseLogEvent("android_iab", firebaseBundle)
        }

        fun sendFirebaseEventQuerySkuDetails(
            step: String,
            sku: String,
            skuType: String,
            result: Int?
        ) {
            val firebaseBundle = Bundle()
            firebaseBundle!!.putString("step", step)
            firebaseBundle!!.putString("sku", sku)
            firebaseBundle!!.putString("skuType", skuType)
            result?.let { firebaseBundle!!.putInt("responseCode", it) }
            MyAnalytics.firebaseLogEvent("android_iab", firebaseBundle)
        }

        fun sendFirebaseEventAcknowledgePurchases(
            step: String,
            orderId: String,
            purchaseToken: String,
            sku: String,
            result: Int?
        ) {
            val firebaseBundle = Bundle()
            firebaseBundle!!.putString("step", step)
            firebaseBundle!!.putString("orderId", orderId)
            firebaseBundle!!.putString("purchaseToken", purchaseToken)
            firebaseBundle!!.putString("sku", sku)
            result?.let { firebaseBundle!!.putInt("responseCode", it) }
            MyAnalytics.firebaseLogEvent("android_iab", firebaseBundle)
        }

        fun sendFirebaseEventConsumePurchases(
            step: String,
            orderId: String,
            purchaseToken: String,
            sku: String,
            result: Int?
        ) {
            val firebaseBundle = Bundle()
            firebaseBundle!!.putString("step", step)
            firebaseBundle!!.putString("orderId", orderId)
            firebaseBundle!!.putString("purchaseToken", purchaseToken)
            firebaseBundle!!.putString("sku", sku)
            result?.let { firebaseBundle!!.putInt("responseCode", it) }
            MyAnalytics.firebaseLogEvent("android_iab", firebaseBundle)
        }

        fun sendFirebaseEventVerityPurchase(
            step: String,
            orderId: String,
            purchaseToken: String,
            sku: String?,
            status: String?,
            resCode: Int?,
            resMessage: String?
        ) {
            val firebaseBundle = Bundle()
            firebaseBundle!!.putString("step", step)
            firebaseBundle!!.putString("orderId", orderId)
            firebaseBundle!!.putString("purchaseToken", purchaseToken)
            // sku may be null here, in which case the key is stored with a null value.
            firebaseBundle!!.putString("sku", sku)
            status?.let { firebaseBundle!!.putString("receiptStatus", it) }
            resCode?.let { firebaseBundle!!.putInt("responseCode", it) }
            resMessage?.let { firebaseBundle!!.putString("responseMessage", it) }
            MyAnalytics.firebaseLogEvent("android_iab", firebaseBundle)
        }
    }

    /**
     * Runs after the property initializers above, so TAG is replaced and lifecycleScope is
     * assigned before create builds the client. The client therefore exists once construction
     * finishes, but it is not connected until connect is called.
     */
    init {
        TAG = this.javaClass.simpleName
        this.lifecycleScope = lifecycleScope;
        create(block)
    }

    internal fun showToast(s: String, isShort: Boolean) {
        if (isShort)
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()
        else
            Toast.makeText(activity, s, Toast.LENGTH_LONG).show()
    }

}
