/*
 * Fetches the user's watch-later and paused preferences with their parent documents, keeping only
 * parents that have a checked preference, and signals observers through liveData. request runs in
 * viewModelScope and moves just the network call onto the IO dispatcher, so the lists are rebuilt
 * on the scope's main dispatcher. removeItem drops one parent and its preferences and posts
 * REMOVE_ITEM with the parent id, so observers can update one entry instead of the whole list.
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

class WatchingLaterViewModel : ViewModel() {

  companion object {
    const val UPDATE_LIST = 0
    const val UPDATE_ITEM = 1
    const val REMOVE_ITEM = 2
  }

  val TAG = WatchingLaterViewModel::class.simpleName

  var liveData = MutableLiveData<Bundle>()
  var preferencesItems = arrayListOf<Bundle>()
  var parentsItems = arrayListOf<Bundle>()

  var coroutineJob: Job? = null

  fun request() {
    request(0, 30)
  }

  /**
   * Dropped without posting while the previous fetch is still active.
   */
  private fun request(page: Int, pageSize: Int) {
    // 진행 중인 요청이 있으면 skip
    if (coroutineJob?.takeIf { it.isActive } != null) return

    coroutineJob = viewModelScope.launch {
      run {
        // 요청 Header
        val headers = JSONObject().apply {
          put("Authorization", "Bearer ${Setting.getString("accessToken")}")
        }
        // 요청 Payload
        val payload = PelviBexRestRequestor.buildPayload().apply {
          put("types", "SEELATER,PAUSED")
          put("fetchParents", true)

          // A negative page becomes page 0 with 30 items regardless of pageSize.
          if (page < 0) {
            put("page", 0)
            put("pageSize", 30)
          } else {
            put("page", page)
            put("pageSize", pageSize)
          }
        }
        // 사용자 preferences 데이터
        val response = withContext(Dispatchers.IO) {
          PelviBexRestRequestor.get("https://api.service.example/v2/buckets/BUCKET_ID_PLACEHOLDER/preferences", headers, payload, false, true)
        }

        // On a null or unavailable response the lists keep their old contents, but UPDATE_LIST is
        // still posted.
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
          // 멤버변수 설정(parentsItems) : 데이터 수신순서대로
          val mParents = mResBody.getParcelableArrayList<Bundle>("parents")
          // Each parent is checked against every preference with a matching parentId.
          // return@forEach leaves only the inner lambda, so an unchecked preference is skipped and
          // the scan goes on. For example, a parent with one checked and one unchecked preference
          // is kept. If both are checked, the contains check keeps it from being added twice.
          mParents?.forEach { mParent ->
            preferencesItems.forEach { mPreference ->
              if (mPreference.getString("parentId") == mParent.getString("id")) {
                // User history data
                val mUserData = mPreference.getBundle("userData")
                // User history information
                val isWatchLater = mUserData?.getBoolean("checked") ?: false
                // WatchLater 상태가 아니면 skip
                if (!isWatchLater) {
                  return@forEach
                }

                if (!parentsItems.contains(mParent)) parentsItems.add(mParent)
              }
            }
          }

          // Unescaping runs only on the parents kept after filtering.
          if (parentsItems.isNotEmpty()) {
            PelviBexUtil.unescapedDocs(parentsItems)
          }
        }

        val data = Bundle()
        data.putInt("type", UPDATE_LIST)

        liveData.postValue(data)

        Log.e(TAG, "+ request()#ViewModel finish")
      }
    }
  }

  fun requestNext() {

  }

  /**
   * Removes the parent and every preference whose parentId equals its id, then posts REMOVE_ITEM
   * with that id. A parent not in parentsItems changes nothing and posts nothing.
   */
  @Synchronized fun removeItem(parent: Bundle) {
    viewModelScope.launch {
      if (!parentsItems.contains(parent)) {
        return@launch
      }

      parentsItems.remove(parent)

      val parentId = parent.getString("id")
      val iterator = preferencesItems.iterator()
      while (iterator.hasNext()) {
        if (iterator.next().getString("parentId") == parentId) {
          iterator.remove()
        }
      }

      val data = Bundle()
      data.putInt("type", REMOVE_ITEM)
      data.putString("id", parentId)

      liveData.postValue(data)
    }
  }
}
