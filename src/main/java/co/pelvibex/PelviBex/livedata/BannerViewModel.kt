/*
 * Fetches banner documents from a REST endpoint on the IO dispatcher. On a successful response it
 * replaces docsItems with the unescaped docs. It then notifies observers through liveData with a
 * Bundle whose "type" is UPDATE_LIST, and observers read docsItems after that signal. The signal
 * is posted even when the request fails, in which case docsItems keeps its previous contents.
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

class BannerViewModel : ViewModel() {
    val TAG = BannerViewModel::class.simpleName
    companion object{
        /**
         * Value stored under "type" in each posted Bundle.
         */
        const val UPDATE_LIST = 0
    }

    var liveData: MutableLiveData<Bundle> = MutableLiveData()

    /**
     * Written from the IO thread inside request and read by observers after the liveData
     * notification.
     */
    var docsItems: ArrayList<Bundle> = arrayListOf()

    var coroutineJob: Job? = null

    fun request(){
        // Always requests the first page with 30 items per page.
        request(0, 30)
    }

    fun requestNext() {
    }

    private fun request(page: Int, pageSize: Int) {
        // Skip while a previous request is still running
        if (coroutineJob?.isActive == true) {
            return
        }

        coroutineJob = viewModelScope.launch {
            // Adding Dispatchers.IO moves the network call off the main thread while keeping it a
            // child of viewModelScope, so clearing the ViewModel cancels it.
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                val payload = PelviBexRestRequestor.buildPayload()
                payload.put("types", "BANNER")

                // A negative page resets the query to page 0 with 30 items; pageSize itself is
                // passed through unchecked.
                if (page < 0) {
                    payload.put("page", 0)
                    payload.put("pageSize", 30)
                } else {
                    payload.put("page", page)
                    payload.put("pageSize", pageSize)
                }

                val uri = "https://api.streaming.example/v2/buckets/YOUR_BUCKET_ID/docs"

                var res = PelviBexRestRequestor.get(uri, null, payload, showDebug = false, includeResStr = true)
                if (res != null && PelviBexRestRequestor.isAvailable(res)) {
                    res = res.getBundle("resBody")

                    val jsonArray = res!!.getParcelableArrayList<Bundle>("docs")
                    // Cleared only after an available response, so a failed call keeps the old
                    // list, while a response without "docs" empties it.
                    docsItems.clear()

                    if(jsonArray != null) {
                        PelviBexUtil.unescapedDocs(jsonArray)
                        docsItems.addAll(jsonArray)
                    }
                }

                val bundle = Bundle()
                bundle.putInt("type", UPDATE_LIST)
                // postValue is used because this runs on an IO thread; it is sent whether or not
                // the fetch succeeded.
                liveData.postValue(bundle)

                Log.e(TAG, "+ request()#ViewModel finish")
            }
        }
    }
}
