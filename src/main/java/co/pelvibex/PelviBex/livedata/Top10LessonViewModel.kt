/*
 * Loads a top-10 lesson list and the user's preference records from a REST collection on an IO
 * thread, and reports changes to observers through one LiveData of Bundles whose "type" key holds
 * a companion constant. request() replaces both lists under a lock on this instance, and
 * removeItem() takes the same lock. Observers read docsItems after each post.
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

class Top10LessonViewModel : ViewModel() {

    /**
     * Values for the "type" key of each posted Bundle, telling the observer what changed.
     */
    companion object {
        const val UPDATE_LIST = 0
        const val UPDATE_ITEM = 1
        const val REMOVE_ITEM = 2
    }

    val TAG = Top10LessonViewModel::class.simpleName

    /**
     * The load that is running now: a request() made while it is still active is dropped, not
     * queued.
     */
    var coroutineJob: Job? = null

    var liveData: MutableLiveData<Bundle> = MutableLiveData()

    /**
     * Replaced on each successful load and shrunk by removeItem(), both under a lock on this
     * instance.
     */
    var preferencesItems: ArrayList<Bundle> = ArrayList()
    var docsItems: ArrayList<Bundle> = ArrayList()

    fun request() = request(0, 30)

    /**
     * A negative page falls back to page 0 with 30 items, so request(-1, 10) asks for 30 items,
     * not 10.
     */
    private fun request(page: Int, pageSize: Int) {
        if (coroutineJob?.isActive == true) {
            return
        }

        coroutineJob = viewModelScope.launch {
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                val payload = PelviBexRestRequestor.buildPayload()
                var headers: JSONObject? = null
                // Without a stored access token, no Authorization header is sent and preference
                // types are not requested.
                if (Setting.getString("accessToken") != null) {
                    headers = JSONObject()
                    headers.put("Authorization", "Bearer " + Setting.getString("accessToken"))

                    payload.put("fetchPreferenceTypes", "SEELATER,PAUSED")
                }

                if (page < 0) {
                    // 기본 30개를 받아온다.
                    payload.put("page", 0)
                    payload.put("pageSize", 30)
                } else {
                    payload.put("page", page)
                    payload.put("pageSize", pageSize)
                }

                val result = PelviBexRestRequestor.get(
                    "https://apiv2.service.example/v2/collections/SVCCollection_693132783632384/docs",
                    headers,
                    payload,
                    showDebug = false,
                    includeResStr = true
                )
                if (result != null && PelviBexRestRequestor.isAvailable(result)) synchronized(this@Top10LessonViewModel) {
                    val data = result.getBundle("resBody")!!

                    // 반드시 이전 항목부터 삭제한다.
                    // 한번만 받아오게 되면 문제 없겠지만, 만일 중간 중간에 받아오게 될 경우 이 부분을 해 주어야 중복 항목을 삭제할 수 있다.
                    preferencesItems.clear()
                    data.getParcelableArrayList<Bundle>("preferences")?.apply {
                        preferencesItems.addAll(this)
                    }

                    docsItems.clear()
                    data.getParcelableArrayList<Bundle>("docs")?.apply {
                        PelviBexUtil.unescapedDocs(this)
                        docsItems.addAll(this)
                    }

                    // pause-remove
                    preferencesItems.forEach {
                        // A preference without a true "checked" flag hides its parent doc. For
                        // example, a preference with parentId "a" and checked false removes the
                        // doc with id "a".
                        val userData = it.getBundle("userData")
                        val checked = userData?.getBoolean("checked") ?: false
                        if (!checked) {
                            val parentId = it.getString("parentId")
                            val parentDoc = getParent(parentId)
                            parentDoc?.apply {
                                docsItems.remove(parentDoc)
                            }
                        }
                    }
                }

                // Posted even when the request failed; the lists then keep their earlier contents.
                val resultData = Bundle().apply {
                    putInt("type", UPDATE_LIST)
                }
                liveData.postValue(resultData)

                Log.e(TAG, "+ request()#ViewModel finish")
            }
        }
    }

    fun requestNext() {
    }

    /**
     * Returns the first preference whose parentId equals id, matching case-sensitively, or null
     * for a null id or no match. It takes no lock itself.
     */
    fun getPreference(id: String?): Bundle? {
        id?.apply {
            preferencesItems.forEach {
                if (it.getString("parentId").equals(this, false)) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Same search over docsItems, matching by "id".
     */
    fun getParent(parentId: String?): Bundle? {
        parentId?.apply {
            docsItems.forEach {
                if (it.getString("id").equals(this, false)) {
                    return it
                }
            }
        }
        return null
    }

    /**
     * Drops the item's preference and the item itself, then posts REMOVE_ITEM with the item's
     * former position. That position is -1 if the item was not in docsItems.
     */
    fun removeItem(item: Bundle) {
        viewModelScope.launch {
            val idx = synchronized(this@Top10LessonViewModel) {
                val id = item.getString("id")
                val preference = getPreference(id)
                preference?.apply {
                    preferencesItems.remove(this)
                }
                val index = docsItems.indexOf(item)
                docsItems.remove(item)
                index
            }

            val resultData = Bundle().apply {
                putInt("type", REMOVE_ITEM)
                putInt("index", idx)
            }
            liveData.postValue(resultData)
        }

    }

}
