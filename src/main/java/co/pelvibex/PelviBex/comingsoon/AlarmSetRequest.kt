package co.pelvibex.PelviBex.comingsoon

import android.os.Bundle
import android.util.Log

import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.http.PelviBexRestRequestor

import com.zenronex.library.util.Setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sets or clears the ALARM preference of one coming-soon doc for ComingSoonFragment, the same
 * request ComingSoonContainer.requestAlarmSet sends. The request starts when the object is made;
 * its job is stored in fragment.alarmSetJob, so the fragment skips taps while it is active, and it
 * runs in the fragment's lifecycleScope, so it is cancelled with the fragment.
 */
internal class AlarmSetRequest(
    private val fragment: ComingSoonFragment,
    private val docId: String,
    private val checked: Boolean,
    private val item: Bundle
) {

    init {
        fragment.alarmSetJob = fragment.lifecycleScope.async {
            withContext(fragment.lifecycleScope.coroutineContext + Dispatchers.IO) {
                // For docId "abc" the path is ".../docs/abc/preferences".
                val endpoint = "https://api.service.example/v2/docs/{docId}/preferences".replace("{docId}", docId)
                val header = JSONObject().apply {
                    put("Authorization", "Bearer " + Setting.getString("accessToken"))
                }
                val body = JSONArray().apply {
                    put(JSONObject().apply {
                        put("type", "ALARM")
                        put("userData", JSONObject().apply {
                            put("checked", checked)
                        })
                    })
                }

                // A null result shows nothing.
                PelviBexRestRequestor.post(endpoint, header, null, body, true, false)
            }?.let { bundle ->
                withContext(Dispatchers.Main) {
                    if (PelviBexRestRequestor.isAvailable(bundle)) {
                        val preferences = bundle.getBundle("resBody")
                            ?.getParcelableArrayList<Bundle>("preferences") ?: ArrayList()
                        fragment.setAlarmResult(preferences, item)
                    } else {
                        fragment.showToast(bundle.getString("resMessage"), false)
                    }
                }
            }
            Log.e(fragment.TAG, "+ requestAlarmSet()#coroutine finish")
        }
    }
}
