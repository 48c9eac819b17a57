/*
 * Fetches the user's paused preferences with their parent documents, keeps both in lists, and
 * signals observers through liveData. Each request launches one coroutine in viewModelScope that
 * runs the whole fetch on the IO dispatcher. That coroutine replaces preferencesItems and
 * parentsItems in received order, then posts an UPDATE_LIST bundle, after which observers can read
 * the lists.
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

class WatchingContinueViewModel : ViewModel() {

  companion object {
    const val UPDATE_LIST = 0
    const val UPDATE_ITEM = 1
    const val REMOVE_ITEM = 2
  }

  val TAG = WatchingContinueViewModel::class.simpleName

  /**
   * Carries only signal bundles keyed by "type"; this class posts UPDATE_LIST and never the list
   * data itself.
   */
  var liveData = MutableLiveData<Bundle>()

  var preferencesItems = arrayListOf<Bundle>()
  var parentsItems = arrayListOf<Bundle>()

  /**
   * Latest fetch; request checks it so a call made while a fetch is still active is dropped
   * without posting anything.
   */
  var coroutineJob: Job? = null

  fun request() {
    request(0, 30)
  }

  fun request(page: Int, pageSize: Int) {
    // 진행 중인 요청이 있으면 skip
    if (coroutineJob?.takeIf { it.isActive } != null) return

    coroutineJob = viewModelScope.launch {
      withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
        // 요청 Header
        val headers = JSONObject().apply {
          put("Authorization", "Bearer ${Setting.getString("accessToken")}")
        }

        // 요청 Payload
        val payload = PelviBexRestRequestor.buildPayload().apply {
          put("types", "PAUSED")
          put("fetchParents", true)
          put("orderBy", "created")
          put("orderDirection", "DESC")

          // A negative page falls back to the first page of 30, ignoring pageSize; request(-1, 50)
          // asks for page 0 with size 30.
          if (page < 0) {
            put("page", 0)
            put("pageSize", 30)
          } else {
            put("page", page)
            put("pageSize", pageSize)
          }
        }

        // 사용자 preferences 데이터
        var response: Bundle? = PelviBexRestRequestor.get("https://api.service.example/v2/buckets/BUCKET_ID_PLACEHOLDER/preferences", headers, payload, false, true)

        // On a null or unavailable response both lists keep their old contents, yet UPDATE_LIST is
        // still posted below.
        if (response != null && PelviBexRestRequestor.isAvailable(response)) {
          val mResBody = response.getBundle("resBody")!!
          val mPreferences = mResBody.getParcelableArrayList<Bundle>("preferences")

          // reset(멤버변수) - preferencesItems
          preferencesItems.clear()
          // 멤버변수 설정(preferencesItems) : 데이터 수신순서대로
          if (mPreferences != null) {
            preferencesItems.addAll(mPreferences)
          }

          // reset(멤버변수) - parentsItems
          parentsItems.clear()
          val mParents = mResBody.getParcelableArrayList<Bundle>("parents")

          // 멤버변수 설정(parentsItems) : 데이터 수신순서대로
          if (mParents != null) {
            PelviBexUtil.unescapedDocs(mParents)

            parentsItems.addAll(mParents)
          }
        }

        val data = Bundle()
        data.putInt("type", UPDATE_LIST)

        // postValue is needed because this block runs on an IO thread; LiveData delivers the value
        // to observers on the main thread.
        liveData.postValue(data)

        Log.e(TAG, "+ request()#ViewModel finish")
      }
    }
  }

  fun requestNext() {

  }
}
