/*
 * Handles a response already stored in a shared Ref. It writes the unescaped "docs" list into the
 * docs Ref, or toasts the server message when the response is not available. The caller must set
 * response.element to the response Bundle before invoking and reads the result back from
 * docs.element.
 */
package co.pelvibex.PelviBex.purchase

import android.os.Bundle
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import kotlin.jvm.internal.Ref

internal class SubscriptionProductsResponseHandler(
    private val manager: InAppManager,
    private val docs: Ref.ObjectRef<ArrayList<Bundle>?>,
    private val response: Ref.ObjectRef<Any?>) {
    operator fun invoke() {
        if (PelviBexRestRequestor.isAvailable(response.element as Bundle?)) {
            val scrapBody = (response.element as Bundle).getBundle("resBody")!!
            // If resBody has no "docs" list, docs.element becomes null.
            docs.element = scrapBody.getParcelableArrayList("docs")
            if (!docs.element.isNullOrEmpty()) {
                PelviBexUtil.unescapedDocs(docs.element!!)
            }
        }
        else {
            manager.showToast((response.element as Bundle).getString("resMessage"), false)
        }
    }
}
