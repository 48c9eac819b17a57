/*
 * Reads and writes the container's homeDivider view directly, keeping no state of its own.
 */
package co.pelvibex.PelviBex.widget

import android.view.View

internal class UpdateViewHomeDividerProperty(private val container: WatchingLaterContainer) {

    fun get(): View? {
        return container.homeDivider
    }

    fun set(value: View) {
        container.homeDivider = value
    }
}
