/*
 * Loads three lists from the same remote bucket (master docs, categories and class-info
 * collections) and announces them through a single liveData message. request() starts one IO
 * coroutine that calls requestMasterList, requestCategory and requestClassList one after another,
 * and each call blocks until its response is handled. After all three it posts one Bundle with
 * "type" UPDATE_LIST. Observers should re-read masterItems, categoryItems and classItems only
 * after that post, since all three lists are written before it.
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

class MastersViewModel: ViewModel() {
    val TAG = MastersViewModel::class.java.simpleName

    companion object {
        const val UPDATE_LIST = 0
    }

    var coroutineJob: Job? = null
    var categoriesJob: Job? = null
    var liveData = MutableLiveData<Bundle>()
    var masterItems: ArrayList<Bundle> = ArrayList()
    var categoryItems: ArrayList<Bundle> = ArrayList()
    var classItems: ArrayList<Bundle> = ArrayList()
    fun request() {
        // While a previous load is still active the call is dropped, and the running load's post
        // will report its results.
        if (null != coroutineJob && coroutineJob?.isActive == true) {
            return
        }
        coroutineJob = viewModelScope.launch {
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                // Each loader writes only its own list, so an unavailable response in one leaves
                // the other two lists as they were.
                requestMasterList()
                requestCategory()
                requestClassList()

                val data = Bundle()
                data.putInt("type", UPDATE_LIST)
                // This update is posted even if some or all requests returned nothing usable, and
                // the lists from those requests keep their earlier contents.
                liveData.postValue(data)
            }
        }
    }

    private fun requestMasterList() {
        val requestUrl = "https://api.app.example/v2/buckets/SVCBucket_676229477912576/docs"
        var dataObj = PelviBexRestRequestor.buildPayload()
        // Only the first 100 MASTER documents are requested, with fetchLinkedIds set, and no
        // further page is ever fetched.
        dataObj.put("types", "MASTER")
        dataObj.put("fetchLinkedIds", true)
        dataObj.put("page", 0)
        dataObj.put("pageSize", 100)

        val reqResult = PelviBexRestRequestor.get(requestUrl, null, dataObj, false, true)
        reqResult?.let {
            if (PelviBexRestRequestor.isAvailable(it)) {
                val reqData = it.getBundle("resBody")!!
                // As in the other two loaders, the list is cleared only once a usable response
                // arrives.
                masterItems.clear()
                val docs: ArrayList<Bundle>? =
                    reqData.getParcelableArrayList<Bundle>("docs")
                docs?.let {
                    PelviBexUtil.unescapedDocs(it)
                    masterItems.addAll(it)
                }
            }
        }

        Log.e(TAG, "+ request() master finish")
    }

    private fun requestCategory() {
        val requestUrl = "https://api.app.example/v2/buckets/SVCBucket_676229477912576/categories"
        var dataObj = PelviBexRestRequestor.buildPayload()
        dataObj.put("types", "category")
        dataObj.put("fetchDocTotalsWithTypes", "CLASS")
        dataObj.put("orderDirection", "ASC")
        // Categories are asked for in ascending order of the index field inside userData, together
        // with totals for their CLASS documents.
        dataObj.put("orderBy", "userData.`index`")
        dataObj.put("page", 0)
        dataObj.put("pageSize", 100)

        val reqResult = PelviBexRestRequestor.get(requestUrl, null, dataObj, false, true)
        reqResult?.let {
            if (PelviBexRestRequestor.isAvailable(it)) {
                val reqData = it.getBundle("resBody")!!
                categoryItems.clear()
                reqData.let {
                    val categories = it.getParcelableArrayList<Bundle>("categories")
                    categories?.let{
                        // An empty categories array skips unescapedDocs, and categoryItems stays
                        // empty either way because it was cleared above.
                        if(categories.isNotEmpty()) {
                            PelviBexUtil.unescapedDocs(it)
                            categoryItems.addAll(it)
                        }
                    }
                }
            }
        }
        
        Log.e(TAG, "+ request() category finish")
    }

    private fun requestClassList() {
        val requestUrl = "https://api.app.example/v2/buckets/SVCBucket_676229477912576/collections"
        var dataObj = PelviBexRestRequestor.buildPayload()
        // CLASS_INFO collections are requested with fetchDocs set, but only the top-level "docs"
        // array of the response is kept in classItems.
        dataObj.put("types", "CLASS_INFO")
        dataObj.put("fetchDocs", true)
        dataObj.put("page", 0)
        dataObj.put("pageSize", 100)

        val reqResult = PelviBexRestRequestor.get(requestUrl, null, dataObj, false, true)
        reqResult?.let {
            if (PelviBexRestRequestor.isAvailable(it)) {
                val reqData = it.getBundle("resBody")!!
                classItems.clear()
                val docs: ArrayList<Bundle>? =
                    reqData.getParcelableArrayList<Bundle>("docs")
                docs?.let {
                    PelviBexUtil.unescapedDocs(it)
                    classItems.addAll(it)
                }
            }
        }
        
        Log.e(TAG, "+ request()#class info finish")
    }
}
