/*
 * Posts the watch-continue position and progress for a document, then applies any result on the
 * main thread. The network call runs on the IO dispatcher inside the activity's lifecycle context.
 */
package co.pelvibex.PelviBex.player.brightcove

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun watchContinueSet(
    activity: LessonPlayerLandscapeActivity,
    docId: String,
    lastPosition: Int,
    progress: Float
) {

    val response = withContext(activity.lifecycleScope.coroutineContext + Dispatchers.IO) {
        WatchContinueSetPost(
            docId = docId,
            lastPosition = lastPosition,
            progress = progress
        ).run()
    }

    // A null response skips the apply step, so nothing changes on the screen.
    if (response != null) {
        withContext(Dispatchers.Main) {
            WatchContinueSetApply(activity, response).run()
        }
    }
}
