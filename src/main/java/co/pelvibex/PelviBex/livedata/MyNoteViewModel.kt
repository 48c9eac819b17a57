/*
 * Fetches the current user's unpublished MEMO and HIGHLIGHT documents, with their parents and
 * per-type counts, and stores them in three lists before signalling observers through liveData.
 * request() runs one coroutine job at a time on an IO context. A successful response replaces
 * parentsItems, countGroupItems and docsItems, then gives each parent highlightCnt and memoCnt
 * through getCount. Observers get a Bundle whose type is UPDATE_LIST and should read the lists
 * after it arrives.
 */
package co.pelvibex.PelviBex.livedata

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MyNoteViewModel : ViewModel() {
  val TAG: String = MyNoteViewModel::class.java.simpleName

  var liveData: MutableLiveData<Bundle> = MutableLiveData()
  var parentsItems: ArrayList<Bundle> = arrayListOf()
  var countGroupItems: ArrayList<Bundle> = arrayListOf()
  var docsItems: ArrayList<Bundle> = arrayListOf()

  fun request() = request(0, 100)

  fun requestNext() {

  }

  private fun request(page: Int, pageSize: Int) {
    // A request that is still running is not started again
    if (coroutineJob != null) {
      // A finished or cancelled job is dropped so that a new request can start; an active job
      // makes this call return at once.
      if (coroutineJob?.isActive == false) coroutineJob = null
      else return
    }

    coroutineJob = viewModelScope.launch {
      withContext(viewModelScope.coroutineContext + Dispatchers.IO) {

        val authorizationJSON = JSONObject()
        authorizationJSON.put("Authorization", "Bearer ${Setting.getString("accessToken")}")

        val payloadJSON = PelviBexRestRequestor.buildPayload()
        payloadJSON.put("types", "MEMO,HIGHLIGHT")
        payloadJSON.put("fetchParents", true)
        payloadJSON.put("for", "me")
        payloadJSON.put("published", "false")
        payloadJSON.put("countGroupByList", "type,parentId")
        // A negative page falls back to the first page of 100 items. request() itself always
        // passes page 0 and pageSize 100.
        if (page < 0) {
          payloadJSON.put("page", 0)
          payloadJSON.put("pageSize", 100)
        } else {
          payloadJSON.put("page", page)
          payloadJSON.put("pageSize", pageSize)
        }

        val resultBundle = PelviBexRestRequestor.get(
          "https://api.example/v2/buckets/SVCBucket_710107152809984/docs",
          authorizationJSON, payloadJSON,
          false, true
        )

        if (resultBundle != null && PelviBexRestRequestor.isAvailable(resultBundle)) {
          val resBody = resultBundle.getBundle("resBody")!!
          // Parents, count groups and docs are replaced with each response, and parents are
          // unescaped before they are stored.
          parentsItems.clear()
          // parentsItems is cleared before the null check, so a response without parents leaves it
          // empty rather than stale.
          resBody.getParcelableArrayList<Bundle>("parents")?.let {
            PelviBexUtil.unescapedDocs(it)
            parentsItems.addAll(it)
          }
          countGroupItems.clear()
          resBody.getParcelableArrayList<Bundle>("countGroup")?.let {
            countGroupItems.addAll(it)
          }
          docsItems.clear()
          resBody.getParcelableArrayList<Bundle>("docs")?.let {
            docsItems.addAll(it)
          }
          // Counts are written into each parent Bundle. A parent with no id throws at !!, and the
          // catch lets the remaining parents still be counted.
          parentsItems.forEach {
            try {
              it.putInt("highlightCnt", getCount(it.getString("id")!!, "HIGHLIGHT"))
              it.putInt("memoCnt", getCount(it.getString("id")!!, "MEMO"))
            } catch(e:Exception){
              e.printStackTrace()
            }
          }
        }

        // This update is posted even when the call fails, and in that case the lists keep their
        // previous contents. postValue is used because this runs off the main thread.
        val bundle = Bundle()
        bundle.putInt("type", UPDATE_LIST)
        liveData.postValue(bundle)
        Log.e(TAG, "+ request()#ViewModel finish")
      }
    }
  }

  /**
   * Holds the job of the latest request. Only request() reads or replaces it.
   */
  var coroutineJob: Job? = null

  /**
   * Scans countGroupItems for the first entry that matches both parentId and type, and returns 0
   * when none matches. For example, if parent "a" has only a MEMO group with count 3, memoCnt is 3
   * and highlightCnt is 0.
   */
  private fun getCount(id: String, type: String): Int {
    countGroupItems.forEach {
      if (it.getString("parentId") == id && it.getString("type") == type) {
        return it.getInt("count")
      }
    }
    return 0
  }

  companion object {
    /**
     * Value of the "type" key in every Bundle posted to liveData.
     */
    const val UPDATE_LIST = 0
  }
}
