/*
 * Fetches the coming-soon documents and, for a signed-in user, their alarm preferences from the
 * REST service on a background coroutine, then flags each document whose matching ALARM preference
 * is checked. request builds the payload and performs the GET. On the main thread it replaces
 * preferencesItems and docsItems, and only afterwards posts an UPDATE_LIST bundle through
 * liveData, so observers read the finished lists from the view model. updateItem copies a changed
 * preference onto one document and posts UPDATE_ITEM with that document's position. A request made
 * while the previous job is still active is dropped.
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

class ComingSoonViewModel : ViewModel() {
    val TAG: String? = ComingSoonViewModel::class.simpleName
    /**
     * Holds the last launched request so that a later call can detect an active one.
     */
    var coroutineJob: Job? = null
    /**
     * Carries only notifications (a "type" key, plus "index" for item updates), never the data
     * itself.
     */
    var liveData = MutableLiveData<Bundle>()

    var preferencesItems: ArrayList<Bundle> = ArrayList()
    var docsItems: ArrayList<Bundle> = ArrayList()

    companion object {
        // Values written under the "type" key of each liveData bundle.
        const val UPDATE_LIST = 0
        const val UPDATE_ITEM = 1
    }

    fun request() {
        // Always asks for the first page of 30 items.
        request(0, 30)
    }

    fun request(page: Int, pageSize: Int) {
        // Skip while a previous request is still running
        coroutineJob?.let {
            if (it.isActive) return
        }

        // viewModelScope cancels this job when the view model is cleared.
        coroutineJob = this.viewModelScope.launch {
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                val payload = PelviBexRestRequestor.buildPayload()
                payload.put("types", "COMINGSOON")

                var headers: JSONObject? = null
                // The alarm preferences are requested only when an access token is stored, and the
                // same token is sent as a Bearer header.
                if (Setting.getString("accessToken") != null) {
                    headers = JSONObject()
                    headers.put("Authorization", "Bearer ${Setting.getString("accessToken")}")
                    payload.put("fetchPreferenceTypes", "ALARM")
                }
                // A negative page falls back to the defaults, so request(-1, 50) sends page 0 with
                // pageSize 30, while request(2, 10) sends both values as given.
                if (page < 0) {
                    payload.put("page", 0)
                    payload.put("pageSize", 30)
                } else {
                    payload.put("page", page)
                    payload.put("pageSize", pageSize)
                }

                val resBundle = PelviBexRestRequestor.get(
                    "https://api.app.example/v2/buckets/SVCBucket_676229477912576/docs",
                    headers, payload, false, true
                )
                // A null response skips both the list update and the notification.
                resBundle?.let {
                    if (PelviBexRestRequestor.isAvailable(resBundle)) {
                        // An available response is expected to carry "resBody", and the !! throws
                        // if it does not.
                        val resBody = resBundle.getBundle("resBody")!!

                        // The lists are cleared and refilled on the main thread, so observers
                        // never see them half-built.
                        withContext(Dispatchers.Main) {
                        preferencesItems.clear()
                        val preferences = resBody.getParcelableArrayList<Bundle>("preferences")
                        preferences?.let { preferencesItems.addAll(preferences) }

                        docsItems.clear()
                        val docs = resBody.getParcelableArrayList<Bundle>("docs")
                        docs?.let {
                            PelviBexUtil.unescapedDocs(docs)
                            docsItems.addAll(docs)
                        }

                        // Mark docs whose alarm preference is checked
                        docsItems.forEach {
                            val bundle: Bundle = it
                            val id = it.getString("id")
                            id?.let {
                                // Only the first preference whose parentId equals the doc id is
                                // used, and a preference without userData makes the !! throw.
                                val preference: Bundle? = getPreference(id)
                                preference?.let {
                                    val type = preference.getString("type")
                                    val userData = preference.getBundle("userData")!!
                                    if (type == "ALARM" && userData.getBoolean("checked") == true) {
                                        bundle.putBoolean("checked", true)
                                    }
                                }
                            }
                        }
                        }
                    }

                    // This is posted whenever a response arrived, even an unavailable one, in
                    // which case the lists keep their previous contents.
                    val data = Bundle()
                    data.putInt("type", UPDATE_LIST)
                    liveData.postValue(data)

                    Log.e(TAG, "+ request()#ViewModel finish")
                }
            }
        }
    }

    fun requestNext() {
    }

    /**
     * Linear scan over preferencesItems that returns null when no entry has a matching parentId.
     */
    private fun getPreference(id: String): Bundle? {
        preferencesItems.forEach {
            val parentId = it.getString("parentId")
            if (parentId == id) return it
        }
        return null
    }

    /**
     * The lock covers only the launch call; the coroutine body runs later on the main dispatcher.
     */
    @Synchronized
    fun updateItem(preferences: ArrayList<Bundle>, item: Bundle) {
        this.viewModelScope.launch {
            // An empty list returns without changing the item or posting anything.
            if (preferences.size == 0) return@launch
            val preference = preferences[0]
            val userData = preference.getBundle("userData")!!
            val checked = userData.getBoolean("checked")
            item.putBoolean("checked", checked)

            val data = Bundle()
            data.putInt("type", UPDATE_ITEM)
            // indexOf compares by identity because Bundle does not override equals, so an item
            // that is not an element of docsItems yields -1.
            data.putInt("index", docsItems.indexOf(item))
            liveData.postValue(data)
        }
    }
}
