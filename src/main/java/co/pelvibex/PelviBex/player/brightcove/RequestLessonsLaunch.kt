/*
 * Runs the lessons fetch on the IO dispatcher and logs when the job starts and when it finishes.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.util.Log

import androidx.lifecycle.lifecycleScope

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RequestLessonsLaunch(
    private val activity: LessonPlayerLandscapeActivity,
    private val parentId: String
){
    suspend fun run(): Boolean {
        Log.e(activity.TAG, "+ requestLessons(): lessonJob started")

        val scope = activity.lifecycleScope
        val dispatcher: CoroutineContext = Dispatchers.IO
        // The activity's lifecycleScope context is combined with Dispatchers.IO, so the fetch runs
        // on a background thread under that scope's job.
        val coroutineContext: CoroutineContext = scope.coroutineContext + dispatcher

        withContext(coroutineContext) {
            RequestLessonsFetch(activity, parentId).run()
        }
        Log.e(activity.TAG, "+ requestLessons(): lessonJob finished")
        return true
    }
}
