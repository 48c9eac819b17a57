/*
 * Loads the editor's pick collection from the REST service without any auth header, replaces
 * docsItems on the IO thread, and posts an UPDATE_LIST bundle through liveData for observers to
 * reread the list. The public request() always asks for page 0 with 30 items, and a call made
 * while the previous job is still active is ignored.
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

class EditorPickViewModel : ViewModel() {
    val TAG: String? = EditorPickViewModel::class.simpleName
    var coroutineJob: Job? = null
    var liveData = MutableLiveData<Bundle>()
    var docsItems: ArrayList<Bundle> = ArrayList()

    companion object {
        const val UPDATE_LIST = 0
    }

    fun request() {
        request(0, 30)
    }

    /**
     * Private, so page and pageSize always arrive as 0 and 30 through request().
     */
    private fun request(page: Int, pageSize: Int) {
        // Skip while a previous request is still running
        coroutineJob?.let {
            if (it.isActive) return
        }

        coroutineJob = this.viewModelScope.launch {
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                val payload = PelviBexRestRequestor.buildPayload()
                // A negative page would be replaced by page 0 with 30 items.
                if (page < 0) {
                    payload.put("page", 0)
                    payload.put("pageSize", 30)
                } else {
                    payload.put("page", page)
                    payload.put("pageSize", pageSize)
                }

                val resBundle = PelviBexRestRequestor.get(
                    "https://api.app.example/v2/collections/SVCCollection_693132692828160/docs",
                    null, payload, false, true
                )
                // A null or unavailable response leaves docsItems untouched.
                if (resBundle != null && PelviBexRestRequestor.isAvailable(resBundle)) {
                    val resBody = resBundle.getBundle("resBody")!!

                    // Unlike the coming-soon view model, the list is replaced here on the IO
                    // thread.
                    docsItems.clear()
                    val docs = resBody.getParcelableArrayList<Bundle>("docs")
                    docs?.let {
                        PelviBexUtil.unescapedDocs(docs)
                        docsItems.addAll(docs)
                    }
                }

                // Posted after every attempt, including failed ones, so observers rebind to
                // whatever docsItems currently holds.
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
