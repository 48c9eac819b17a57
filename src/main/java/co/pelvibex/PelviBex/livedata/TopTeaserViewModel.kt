/*
 * Loads teaser docs from a REST collection on an IO thread, with no headers or payload, and keeps
 * them unescaped in docsItems. Each request() ends by posting an UPDATE_LIST Bundle to liveData,
 * after which observers read docsItems. A call made while a load is still running is ignored.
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

class TopTeaserViewModel : ViewModel() {

    companion object {
        const val UPDATE_LIST = 0
    }

    val TAG = TopTeaserViewModel::class.simpleName

    private var teaserJob: Job? = null

    var docsItems: ArrayList<Bundle> = ArrayList()

    var liveData: MutableLiveData<Bundle> = MutableLiveData()

    fun request() {
        if (teaserJob?.isActive == true) {
            return
        }

        teaserJob = viewModelScope.launch {
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                val result = PelviBexRestRequestor.get(
                    "https://apiv2.service.example/v2/collections/SVCCollection_697723552813056/docs",
                    null,
                    null,
                    showDebug = false,
                    includeResStr = true
                )
                // On failure docsItems keeps its earlier contents, but UPDATE_LIST is still posted
                // below. Unlike the top-10 list, this list is replaced without a lock.
                if (result != null && PelviBexRestRequestor.isAvailable(result)) {
                    val data = result.getBundle("resBody")!!

                    docsItems.clear()
                    data.getParcelableArrayList<Bundle>("docs")?.apply {
                        PelviBexUtil.unescapedDocs(this)
                        docsItems.addAll(this)
                    }
                }

                val resultData = Bundle().apply {
                    putInt("type", UPDATE_LIST)
                }
                liveData.postValue(resultData)
            }

            Log.e(TAG, "+ request()#ViewModel finish")
        }
    }

}
