/*
 * Awaits the video object for the given id, then awaits its thumbnail list and preloads those
 * thumbnails, and starts playback last.
 */
package co.pelvibex.PelviBex.player.brightcove

import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.livedata.BrightcoveVideo
import kotlin.jvm.internal.Ref

/** Loads the video object and its preview thumbnails, then starts playback. */
internal suspend fun LessonPlayerLandscapeActivity.setVideoRoutine(videoId: Ref.ObjectRef<String>) {
   videoObject = BrightcoveVideo.requestVideoObject(videoId.element, lifecycleScope)?.await()
   videoObject?.let {
      thumbnailList = BrightcoveVideo.requestPreviewThumbnailList(it, lifecycleScope)?.await()
      preloadPreviewThumbnails()
   }
   // Reached whether or not a video object came back, so a missing object skips only the thumbnail
   // steps.
   startVideo(videoId.element)
}
