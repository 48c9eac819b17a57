/*
 * Launches the lessons request as a deferred coroutine in the given scope and stores the Deferred
 * in activity.lessonJob.
 */
package co.pelvibex.PelviBex.player.brightcove

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class RequestLessonsAsync(
    private val activity: LessonPlayerLandscapeActivity,
    private val parentId: String
){
    fun start(scope: CoroutineScope) {
        activity.lessonJob = scope.async {
            RequestLessonsLaunch(activity, parentId).run()
        }
    }
}
