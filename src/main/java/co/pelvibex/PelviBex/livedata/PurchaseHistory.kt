/*
 * Fetches the user's receipts, along with their products and parents, from a REST endpoint on a
 * background coroutine and caches them. It then splits the receipts into not-expired and expired
 * lists. The job started by request hands the response's "resBody" bundle to applyPurchaseResult,
 * which replaces the three cached lists and calls sortByExpired to tag and split the receipts. The
 * query methods only read these lists, so they reflect the last usable response and return null or
 * "" before one arrives. applyPurchaseResult and sortByExpired are synchronized on the instance,
 * while the lookup methods are not.
 */
package co.pelvibex.PelviBex.livedata

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.zenronex.library.util.DateUtil
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

class PurchaseHistory {
    val TAG = PurchaseHistory::class.simpleName
    companion object {
        /**
         * Subtype for a receipt that covers every class: the access checks accept it whatever
         * parent id is asked for.
         */
        const val TYPE_ALL              = "ALL"
        /**
         * Subtype tied to one parent: it only matches when the receipt's parentId equals the id
         * asked for, and sortBySubtype places it before all other subtypes.
         */
        const val TYPE_CLASS            = "CLASS"
    }

    /**
     * Every receipt from the last response, expired or not, in response order.
     */
    private var receiptsItems  : ArrayList<Bundle> = ArrayList()
    private var productsItems  : ArrayList<Bundle> = ArrayList()
    private var parentsItems   : ArrayList<Bundle> = ArrayList()
    /**
     * Rebuilt by sortByExpired on each call, so a caller holding this list sees its contents
     * replaced.
     */
    val noExpiredItems : ArrayList<Bundle> = ArrayList()
    val expiredItems : ArrayList<Bundle> = ArrayList()
    /**
     * Last job launched, kept so that a call made while it is still running reuses it instead of
     * fetching twice.
     */
    private var purchaseHistoryJob: Deferred<Boolean>? = null

    fun request(lifecycleScope: LifecycleCoroutineScope): Deferred<Boolean>? {
        // 이미 진행 중인 요청이 있으면 그 작업을 돌려준다.
        if (purchaseHistoryJob != null && purchaseHistoryJob!!.isActive) {
            return purchaseHistoryJob
        }

        // The deferred completes with true whether or not the response was usable, so its value
        // does not report success.
        purchaseHistoryJob = lifecycleScope.async {
            // Runs the network call on the IO dispatcher while staying inside the lifecycle
            // scope's job.
            withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                val headerData = JSONObject().apply {
                    put("Authorization", "Bearer ${Setting.getString("accessToken")}")
                }

                // Only page 0 is requested, with up to 100 receipts; the parents and products
                // included in the reply fill parentsItems and productsItems.
                val payload = PelviBexRestRequestor.buildPayload().apply {
                    put("types", "RECEIPT")
                    put("page", 0)
                    put("pageSize", 100)
                    put("fetchParents", true)
                    put("fetchProducts", true)
                }

                val jsoBundle = PelviBexRestRequestor.get(
                    "https://api.example-store.example/v2/buckets/YOUR_BUCKET_ID/receipts",
                    headerData,
                    payload,
                    false,
                    true
                )
                // A null or unavailable response leaves every cached list exactly as it was
                // before.
                if (jsoBundle != null && PelviBexRestRequestor.isAvailable(jsoBundle)) {
                    applyPurchaseResult(jsoBundle.getBundle("resBody")!!)
                }
                Log.e(TAG, "+ request()#Job finish")
            }
            true
        }
        return purchaseHistoryJob
    }

    /**
     * 스튜디오 클래스 구매 정보
     *
     * 응답의 receipts, products, parents 목록을 저장하고 만료 여부로 분류한다.
     */
    @Synchronized internal fun applyPurchaseResult(resBody: Bundle) {
        // An exception is printed and swallowed, so a failure part way leaves the lists already
        // replaced and the later ones unchanged.
        try {
            // 구독 정보
            receiptsItems.clear()
            // A missing key leaves the list empty after the clear; each list goes through
            // unescapedDocs before it is copied in.
            val receiptList = resBody.getParcelableArrayList<Bundle>("receipts")
            if (receiptList != null) {
                PelviBexUtil.unescapedDocs(receiptList)
                receiptsItems.addAll(receiptList)
            }

            // 제품 정보
            productsItems.clear()
            val products = resBody.getParcelableArrayList<Bundle>("products")
            if (products != null) {
                PelviBexUtil.unescapedDocs(products)
                productsItems.addAll(products)
            }

            // 부모(스튜디오) 정보
            parentsItems.clear()
            val parents = resBody.getParcelableArrayList<Bundle>("parents")
            if (parents != null) {
                PelviBexUtil.unescapedDocs(parents)
                parentsItems.addAll(parents)
            }

            // Must come after receiptsItems is refilled, because it classifies from that list.
            sortByExpired()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    // 만료된 구독 정보와 아닌 정보를 걸러내서 별도의 ArrayList로 관리하고
    // 이것은 구독의 유무를 관리할 때 사용된다.
    @Synchronized fun sortByExpired() {
        // The same Bundle objects are shared with receiptsItems, so the "expired" flag put below
        // is also visible through receiptsItems.
        noExpiredItems.clear()
        expiredItems.clear()

        // The language is used only to pick localized names for the log line.
        val language = Setting.getString("language", Key.Language.kr.toString())
        val today = Calendar.getInstance()
        val todayInMillis = today.timeInMillis

        for (receipt in receiptsItems) {
            val id = receipt.getString("id")
            val subtype = receipt.getString("subtype")
            val orderDate = receipt.getLong("orderDate")
            val expireDate = receipt.getLong("expireDate")
            // Positive means time is left. For example, an expiry one hour ahead gives 3600 and
            // the receipt is not expired, while an expiry now or in the past gives 0 or less and
            // the receipt is expired.
            val remainedSecs = DateUtil.secondsBetween(todayInMillis, expireDate)
            val parentId = receipt.getString("parentId")

            // Both known subtypes follow the same rule; any other subtype, including a missing
            // one, is never expired and goes to noExpiredItems.
            val expired = when (subtype) {
                TYPE_ALL -> {
                    when {
                        remainedSecs > 0 -> false
                        else -> true
                    }
                }
                TYPE_CLASS -> {
                    when {
                        remainedSecs > 0 -> false
                        else -> true
                    }
                }
                else -> false
            }
            receipt.putBoolean("expired", expired)

            // for debugging
            val parent = getParent(parentId)
            var parentName  : String? = ""
            var productName : String? = ""
            if (parent != null) {
                parentName = parent.getBundle("userData")?.getBundle("name")?.getString(language)
                productName = parent.getBundle("title")?.getString(language)
            }

            Log.e(TAG, "+ sortReceiptByExpired(): $id / $subtype / $parentName / $productName" +
                    " / expired: $expired / remainedSecs: $remainedSecs" +
                    " / order date: ${Key.SDF_DATE_N_TIME_SEC.format(Date(orderDate))}" +
                    " / expired date: ${Key.SDF_DATE_N_TIME_SEC.format(Date(expireDate))}" +
                    " / today: ${Key.SDF_DATE_N_TIME_SEC.format(today.time)}")

            if (!expired) {
                noExpiredItems.add(receipt)
            }
            else {
                expiredItems.add(receipt)
            }

        }

        // Each list is sorted only after every receipt has been classified.
        sortBySubtype(noExpiredItems)
        sortBySubtype(expiredItems)
    }

    private fun sortBySubtype(list: ArrayList<Bundle>) {
        // CLASS comes before everything else, and all other pairs compare equal, so the stable
        // sort keeps their order. For example, [ALL, CLASS, ALL] becomes [CLASS, ALL, ALL]. A
        // missing subtype is read as "".
        list.sortWith(Comparator { receipt1, receipt2 ->
            val subtype1 = receipt1.getString("subtype", "")
            val subtype2 = receipt2.getString("subtype", "")

            when {
                subtype1 == subtype2 -> 0
                subtype1 == TYPE_CLASS -> -1
                subtype2 == TYPE_CLASS -> 1
                else -> 0
            }
        })

        // for debugging
        val language = Setting.getString("language", Key.Language.kr.toString())
        for (receipt in list) {
            val id = receipt.getString("id")
            val subtype = receipt.getString("subtype")
            val parentId = receipt.getString("parentId")

            val parent = getParent(parentId)
            var parentName  = ""
            var productName = ""
            if (parent != null) {
                parentName = parent.getBundle("userData")?.getBundle("name")?.getString(language).toString()
                productName = parent.getBundle("title")?.getString(language).toString()
            }

            val expired = receipt.getBoolean("expired")

            Log.e(TAG, "+ sortBySubtype(): $id / $subtype / $parentName / $productName" +
                        " / expired: $expired")
        }
    }

    /**
     * Linear search by "id": a null id returns null, and with duplicate ids the first match wins.
     */
    fun getProduct(productId: String?): Bundle? {
        if (productId == null) {
            return null
        }

        for (product in productsItems) {
            if (product.getString("id") == productId) {
                return product
            }
        }

        return null
    }

    /**
     * Same search as getProduct, but over the parents from the last response.
     */
    fun getParent(parentId: String?): Bundle? {
        if (parentId == null) {
            return null
        }

        for (parent in parentsItems) {
            if (parent.getString("id") == parentId) {
                return parent
            }
        }

        return null
    }

    // 구독을 한 사용자인지 여부를 얻을 때 사용된다.
    fun isPurchasingUser(): Boolean {
        // NOTE: 하나의 구독 정보라도 갖고 있으면 구독을 한 유저이다.
        if (receiptsItems.isEmpty()) return false

        // Reads receiptsItems rather than noExpiredItems, so an expired ALL or CLASS receipt still
        // counts as a purchasing user.
        for (receipt in receiptsItems) {
            val subtype = receipt.getString("subtype")
            if (subtype == TYPE_ALL) {
                return true
            }
            if (subtype == TYPE_CLASS) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first not-expired receipt that grants access: any ALL receipt, or a CLASS
     * receipt whose parentId equals searchParentId. Because CLASS sorts first, a matching CLASS
     * receipt is returned ahead of an ALL one, and a null id can only match through ALL.
     */
    fun isAvailableClass(searchParentId: String?): Bundle? {
        if (noExpiredItems.isEmpty()) {
            return null
        }

        for (receipt in noExpiredItems) {
            val subtype = receipt.getString("subtype")
            if (subtype == TYPE_ALL) {
                return receipt
            }
            if (subtype == TYPE_CLASS) {
                val parentId = receipt.getString("parentId")
                if (parentId != null && parentId == searchParentId) {
                    return receipt
                }
            }
        }
        return null
    }

    /**
     * Formats the expiry of the first not-expired ALL receipt with SDF_DATE; CLASS receipts are
     * ignored, and "" means none was found.
     */
    fun getExpiredDate(): String {
        if (noExpiredItems.isEmpty()) {
            return ""
        }

        for (receipt in noExpiredItems) {
            if (receipt.getString("subtype") == TYPE_ALL) {
                val expireDate = receipt.getLong("expireDate")
                return Key.SDF_DATE.format(Date(expireDate))
            }
        }
        return ""
    }

    /**
     * Uses the same matching as isAvailableClass but returns the subtype string instead of the
     * receipt.
     */
    fun getPurchaseType(searchParentId: String?): String? {
        if (noExpiredItems.isEmpty()) {
            return null
        }

        for (receipt in noExpiredItems) {
            val subtype = receipt.getString("subtype")
            if (subtype == TYPE_ALL) {
                return subtype
            }
            if (subtype == TYPE_CLASS) {
                val parentId = receipt.getString("parentId")
                if (parentId != null && parentId == searchParentId) {
                    return subtype
                }
            }
        }
        return null
    }

    /**
     * 지정된 아이디를 갖고 있는 구매 정보를 얻을 때 사용된다.
     */
    fun hasReceipt(id: String?): Bundle? {
        // Searches every receipt, expired ones included; a null id never matches because
        // purchaseId must be non-null.
        if (receiptsItems.isEmpty()) {
            return null
        }

        for (receipt in receiptsItems) {
            val purchaseId = receipt.getString("id")
            if (purchaseId != null && purchaseId == id) {
                return receipt
            }
        }
        return null
    }

    /**
     * 지정된 구매 토큰을 갖고 있는 구매 정보를 얻을 때 사용된다.
     */
    fun getReceipt(token: String?): Bundle? {
        // Matches on userData's "purchaseToken"; receipts without userData are skipped, and a null
        // token never matches.
        if (receiptsItems.isEmpty()) {
            return null
        }

        for (receipt in receiptsItems) {
            val userData = receipt.getBundle("userData") ?: continue
            val purchaseToken = userData.getString("purchaseToken")
            if (purchaseToken != null && purchaseToken == token) {
                return receipt
            }
        }
        return null
    }
}
