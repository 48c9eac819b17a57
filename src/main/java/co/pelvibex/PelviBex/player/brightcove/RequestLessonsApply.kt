/*
 * Applies a lessons response to the player activity. On success it unescapes the returned docs,
 * hands the preferences and docs to the activity, and then points the activity's index at the
 * current doc. On failure it shows the server's resMessage as a toast.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil

class RequestLessonsApply(
    private val activity: LessonPlayerLandscapeActivity,
    private val response: Bundle
){
    fun run() {
        if (PelviBexRestRequestor.isAvailable(response)) {
            var resBody = response.getBundle("resBody")
            var preferences = resBody!!.getParcelableArrayList<Bundle>("preferences")
            var docs = resBody.getParcelableArrayList<Bundle>("docs")
            if (docs != null && docs.isNotEmpty()) {
                PelviBexUtil.unescapedDocs(docs)
            }

            activity.addListItems(preferences, docs)

            // docItems에 curDoc를 찾아서 activity.index에 대입 함
            val curDoc = activity.curDoc
            if (curDoc!=null) {
                // Docs are matched by their id string; if none matches, activity.index keeps its
                // previous value.
                var idx = 0

                for (doc in activity.docItems) {
                    if (curDoc.getString("id") == doc.getString("id")) {
                        activity.index = idx
                        break
                    }
                    idx++
                }
            }


        }else {
            val resMessage = response.getString("resMessage")
            activity.showToast(resMessage, false)
        }

    }
}
