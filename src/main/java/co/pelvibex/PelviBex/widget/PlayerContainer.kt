/*
 * Playback controls a view exposes to its host: play a Bundle item, pause, resume, release, mute,
 * volume, seek.
 */
package co.pelvibex.PelviBex.widget

import android.os.Bundle

interface PlayerContainer {
    fun playVideo(item: Bundle?)
    fun pausePlayer()
    fun resumePlayer()
    fun releasePlayer()
    fun mutePlayer(isChecked: Boolean)
    fun setVolume(volume: Float)
    fun seekPlayer(position: Long)
}
