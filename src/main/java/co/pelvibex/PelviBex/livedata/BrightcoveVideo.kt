/*
 * Fetches a video's playback metadata from the Brightcove Playback API and turns its "thumbnails"
 * WebVTT text track into a list of timed entries. Call requestVideoObject first, because
 * requestPreviewThumbnailList needs the non-null Bundle it yields. Both methods return a Deferred
 * started in the caller's lifecycle scope and do their network work on Dispatchers.IO. Errors are
 * printed and swallowed, so callers get null or a short list instead of an exception.
 */
package co.pelvibex.PelviBex.livedata

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.brightcove.player.captioning.WebVTTParser
import com.brightcove.player.model.WebVTTDocument
import java.net.URL
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BrightcoveVideo {
    var TAG = BrightcoveVideo::class.java.simpleName

    /**
     * Resolves to null if the requestor returns null, the status is not 200, or reading the
     * response throws. For example, a resCode of 404 leaves videoObject null.
     */
    fun requestVideoObject(
        videoId: String,
        lifecycleScope : LifecycleCoroutineScope
    ): Deferred<Bundle?> = lifecycleScope.async {

        var videoObject: Bundle? = null

        // Adding Dispatchers.IO keeps the scope's Job, so the request stays cancellable, but moves
        // the blocking call off the main thread.
        withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
            val requestHeaderProperties = JSONObject()
            requestHeaderProperties.put("Authorization", "BCOV-Policy ${Key.policyId}")

            // Plain string replacement inserts videoId without URL encoding.
            val url = "https://edge.api.brightcove.com/playback/v1/accounts/{account_id}/videos/{video_id}"
                .replace("{account_id}", Key.accountId)
                .replace("{video_id}",videoId)

            PelviBexRestRequestor.get(url,
                requestHeaderProperties,
                null,
                false,
                true)?.let { responseBundle ->

                try {
                    // If there is no resCode, the fallback -1 fails the 200 check.
                    val resCode = responseBundle.getInt("resCode", -1);
                    val resMessage = responseBundle.getString("resMessage");

                    if (resCode == 200) {
                        // If a 200 response has no resBody, the !! throws, and the catch below
                        // turns that into a null result.
                        videoObject = responseBundle.getBundle("resBody")!!
                    }
                } catch (e:Exception) {
                    e.printStackTrace()
                }
            }
        }
        videoObject
    }

    /**
     * Never throws to the caller. A missing text_tracks list, a failed download or a parse error
     * returns the entries gathered so far, often none.
     */
    fun requestPreviewThumbnailList(
        videoObject: Bundle,
        lifecycleScope : LifecycleCoroutineScope
    ): Deferred<ArrayList<Bundle>> = lifecycleScope.async {
        val thumbnailList = ArrayList<Bundle>()
        try {
            var thumbnailVttUrl: String? = null
            // the first text track labelled "thumbnails" holds the WebVTT source
            for (tracksBundle in videoObject.getParcelableArrayList<Bundle>("text_tracks")!!) {
                if (tracksBundle.getString("label", "") == "thumbnails") {
                    thumbnailVttUrl = tracksBundle.getString("src")
                    break
                }
            }
            Log.e(TAG, "+ requestPreviewThumbnailList(): src= ${thumbnailVttUrl}")

            // With no thumbnails track, or a blank src, there is nothing to download.
            if (thumbnailVttUrl.isNullOrBlank()) {
                return@async thumbnailList
            }

            withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                // use closes the stream even when parsing throws.
                URL(thumbnailVttUrl).openStream().use { inputStream ->

                    val document: WebVTTDocument = WebVTTParser.parse(inputStream, "UTF-8")

                    document.captions.forEach { caption ->
                        Log.e(
                            PelviBexUtil.TAG,
                            "+ extractPreviewThumbnail():\n                    timeRange=${caption.timeRange}\n                    caption= ${caption.caption}\n                    lines= ${caption.lines}\n                     "
                        )
                        thumbnailList.add(Bundle().also { bundle ->
                            bundle.putIntegerArrayList("timeRange", caption.timeRange)
                            bundle.putString("text", caption.caption)
                        })
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        thumbnailList
    }
}
