/*
 * Keeps the page-indicator dots in step with the teaser list: when scrolling settles on a
 * position, the dot at the same child index in the container's radio group is checked.
 */
package co.pelvibex.PelviBex.widget

import android.widget.RadioGroup

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.player.exoplayer2.BrightcovePlayerHorizontalRecyclerView

import com.google.android.material.radiobutton.MaterialRadioButton

class TeaserScrollListener(val container: TeaserContainer) : BrightcovePlayerHorizontalRecyclerView.OnItemScrollChangeListener {
    override fun onScrollStateIdle(position: Int) {
        val rg = container.findViewById<RadioGroup>(R.id.pagerIndicator)
        // Skips the update when the group is missing or has no dots yet. Checking one radio button
        // in a RadioGroup unchecks the others.
        if (rg != null && rg.childCount > 0) {

            val rb = rg.getChildAt(position) as MaterialRadioButton
            rb.isChecked = true
        }
    }
}
