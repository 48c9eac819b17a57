/*
 * Sends an authorized DELETE on the IO dispatcher that clears the watch-later preference for the
 * document in the parent bundle, then on the main thread reports success to the container or
 * toasts the response message. The job is kept in container.unsetJob and awaited, so invoke
 * suspends until it ends.
 */
package co.pelvibex.PelviBex.widget

import android.os.Bundle
import android.util.Log

import co.pelvibex.PelviBex.http.PelviBexRestRequestor

import com.zenronex.library.util.Setting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext


import org.json.JSONObject

internal class RequestWatchLaterUnsetBlock(
    private val container: WatchingLaterContainer,
    private val parent: Bundle
) {

    suspend fun invoke(scope: CoroutineScope) {
        container.unsetJob = scope.async {
            withContext(coroutineContext + Dispatchers.IO) {
                // A missing "id" throws inside the job, and await rethrows the exception to the
                // caller.
                val docId: String = parent.getString("id")!!
                var url = "https://apiv2.example/v2/docs/{docId}/preferences?types={types}"
                url = url.replace("{docId}", docId)
                url = url.replace("{types}", "SEELATER")
                val headers = JSONObject()
                headers.put("Authorization", "Bearer " + Setting.getString("accessToken"))

                var res: Bundle?
                res = PelviBexRestRequestor.delete(
                    url, headers, null, null, true, false
                )

                // A null response ends the job with no callback and no toast.
                if (res !== null) {
                    // Toasts need the main thread, so result handling switches back to it.
                    withContext(Dispatchers.Main) {
                        if (PelviBexRestRequestor.isAvailable(res!!)) {
                            val resBody = res!!.getBundle("resBody")!!
                            container.setWatchLaterUnsetResult(parent)
                        } else {
                            val context: PelviBexActivity = container.context as PelviBexActivity
                            context.showToast(res!!.getString("resMessage"), false)
                        }
                    }
                }
            }
            Log.e(container.TAG, "+ requestWatchLaterUnset()#coroutine finish")
        }
        container.unsetJob?.await()
    }
}
