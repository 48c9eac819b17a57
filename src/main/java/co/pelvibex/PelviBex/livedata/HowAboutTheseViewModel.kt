/*
 * Fetches one page of documents from a remote collection on a background coroutine, stores them in
 * docsItems, then posts a Bundle with "type" UPDATE_LIST through liveData so an observer knows to
 * re-read docsItems. Only one fetch runs at a time, because the running Job is kept in
 * coroutineJob and checked before a new one starts.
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

class HowAboutTheseViewModel: ViewModel() {
    val TAG = HowAboutTheseViewModel::class.java.simpleName

    companion object {
        const val UPDATE_LIST = 0
    }

    var coroutineJob: Job? = null
    var liveData = MutableLiveData<Bundle>()
    var docsItems: ArrayList<Bundle> = ArrayList()
    fun request() {
        request(0, 30)
    }

    private fun request(page: Int, pageSize: Int) {
        // A call made while a fetch is still active returns at once and posts nothing, so the
        // running fetch's own post covers it.
        if (null != coroutineJob && coroutineJob?.isActive == true) {
            return
        }
        coroutineJob = viewModelScope.launch {
            // The blocking get runs on the IO dispatcher, which is why postValue rather than
            // setValue is used below.
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                val requestUrl = "https://api.app.example/v2/collections/SVCCollection_698735337127936/docs"

                var dataObj = PelviBexRestRequestor.buildPayload()
                if (page < 0) {
                    // Negative page falls back to the first page with the default size
                    val onePageSize = 30
                    dataObj.put("page", 0)
                    dataObj.put("pageSize", onePageSize)
                }
                else {
                    dataObj.put("page", page)
                    dataObj.put("pageSize", pageSize)
                }
                val reqResult = PelviBexRestRequestor.get(requestUrl, null, dataObj, false, true)
                // If the result is null or not available, docsItems is left untouched and the
                // observer sees the previous list again.
                reqResult?.let {
                    if (PelviBexRestRequestor.isAvailable(it)) {
                        val reqData = it.getBundle("resBody")!!
                        val docs: ArrayList<Bundle>? = reqData.getParcelableArrayList<Bundle>("docs")
                        // The list is cleared only after a usable response, so a response without
                        // "docs" leaves it empty.
                        docsItems.clear()
                        docs?.let {
                            PelviBexUtil.unescapedDocs(it)
                            docsItems.addAll(it)
                        }
                    }
                }


                // This update is posted whether or not the request succeeded.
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
