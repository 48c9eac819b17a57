/*
 * Fetches promotion teaser documents over HTTP on the IO dispatcher, stores them in docsItems in
 * the order given by the first collection's idList, and then posts a Bundle whose type is
 * UPDATE_LIST to liveData. Observers react to that message by rereading docsItems. A new request
 * is ignored while the previous job is still active.
 */
package co.pelvibex.PelviBex.livedata

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PromotionViewModel : ViewModel() {

    val TAG: String? = PromotionViewModel::class.simpleName

    var liveData : MutableLiveData<Bundle> = MutableLiveData()
    var coroutineJob : Job?= null
    /**
     * Cleared and refilled on each available response rather than appended, so it holds only the
     * latest page; it is written from the IO thread.
     */
    var docsItems : ArrayList<Bundle> = ArrayList()

    companion object {
        const val UPDATE_LIST = 0
    }

    fun request() {
        // Loads the first page with 30 entries.
        request(0, 30)
    }

    private fun request(page: Int, pageSize: Int) {

        // Skip while a previous request is still running
        coroutineJob?.let {
            if (it.isActive) return
        }
        coroutineJob = viewModelScope.launch {
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {

                var args = PelviBexRestRequestor.buildPayload()
                args.put("types", "PROMOTION_TEASER")
                args.put("fetchDocs", true)
                // A negative page falls back to the defaults, so request(-1, 10) sends page 0 with
                // pageSize 30.
                if (page < 0) {
                    args.put("page", 0)
                    args.put("pageSize", 30)
                } else {
                    args.put("page", page)
                    args.put("pageSize", pageSize)
                }

                PelviBexRestRequestor.get("https://api.promo-service.example/v2/buckets/BUCKET_ID/collections", null, args, false, true)?.let { response ->
                    if (PelviBexRestRequestor.isAvailable(response)) {
                        val resBody = response.getBundle("resBody")!!
                        val docs = resBody.getParcelableArrayList<Bundle>("docs")!!
                        val collections = resBody.getParcelableArrayList<Bundle>("collections")!!
                        val idList = collections[0].getStringArrayList("idList")!!
                        // Orders docs by idList; a null result leaves docsItems empty after the
                        // clear.
                        val page = PelviBexUtil.extractDocsWithId(idList, docs)

                        docsItems.clear()
                        page?.let {
                            PelviBexUtil.unescapedDocs(it)
                            docsItems.addAll(page)
                        }
                    }
                }

                // Also posted when the response is null or unavailable, so observers still learn
                // the request finished.
                val data = Bundle()
                data.putInt("type", UPDATE_LIST)
                liveData.postValue(data)

                Log.e(TAG, "+ request()#ViewModel finish")
            }
        }
    }

    fun requestNext() {
    }
}
