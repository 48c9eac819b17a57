/*
 * Loads the Brightcove video for an id, then loads its preview thumbnails if the video was found,
 * then starts playback.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle
import android.util.Log

import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.livedata.BrightcoveVideo

import com.zenronex.library.util.TextUtil

import kotlin.jvm.internal.Ref

suspend fun LessonPlayerVerticalActivity.setVideoLambda(videoId: Ref.ObjectRef<String>) {
    this.apply {
        this.videoObject = BrightcoveVideo.requestVideoObject(videoId.element, lifecycleScope)?.await()
        Log.e(TAG, "+ setVideo(): " + TextUtil.formatBundleToString(this.videoObject))

        videoObject?.let {
            this.thumbnailList = BrightcoveVideo.requestPreviewThumbnailList(it, lifecycleScope)?.await()

            this.preloadPreviewThumbnails()
        }

        // Runs even when the video request gave null.
        this.preStartVideo(videoId.element)
    }
}
