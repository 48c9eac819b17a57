/*
 * Fetches the page at url on the IO dispatcher, keeps the elements whose mimeType attribute is
 * text/vtt, and hands them to extractScriptFromCaptionUrl on the main dispatcher. The onReq flag
 * and the loading progress bar bracket the work, and startVideo runs afterwards even when an
 * IOException or an extraction error occurred.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.util.Log
import java.io.IOException
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

// -------------------------------------
// > START: Request Caption List
// -------------------------------------
suspend fun LessonPlayerVerticalActivity.requestCaptionListBlock(url: String) {
    // onReq stays true until the end of the block, covering both the fetch and the extraction.
    onReq = true
    findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
    var elements: Elements? = null
    try {
        withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
            // Jsoup's connect().get() blocks, so it runs inside the IO context.
            val document: Document = Jsoup.connect(url).get()
            // Caption tracks are the elements with the WebVTT mime type
            elements = document.getElementsByAttributeValue("mimeType", "text/vtt")
        }
    } catch (e: IOException) {
        // An IOException leaves elements null, so extraction is skipped but playback still starts
        // below.
        e.printStackTrace()
    }
    elements?.let {
        withContext(Dispatchers.Main) {
            try {
                Log.e(TAG, "+ requestCaptionList(): elements=\n$elements")
                // elements is a captured var, so it needs !! even inside the non-null let.
                extractScriptFromCaptionUrl(elements!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    onReq = false
    findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
    startVideo()
}
