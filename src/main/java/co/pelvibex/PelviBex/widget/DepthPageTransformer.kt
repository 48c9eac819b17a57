package co.pelvibex.PelviBex.widget

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Page transformer for the intro pagers: the page moving left slides out as usual, while the page
 * coming in from the right fades in and grows from MIN_SCALE, as if it rose from below.
 */
class DepthPageTransformer : ViewPager2.PageTransformer {

    companion object {
        private const val MIN_SCALE = 0.75f
    }

    override fun transformPage(page: View, position: Float) {
        page.apply {
            val pageWidth = width
            when {
                // Off screen to the left
                position < -1 -> {
                    alpha = 0f
                }
                // Moving to the left: the default slide
                position <= 0 -> {
                    alpha = 1f
                    translationX = 0f
                    translationZ = 0f
                    scaleX = 1f
                    scaleY = 1f
                }
                // Coming in from the right: fade in, held in place while it grows
                position <= 1 -> {
                    alpha = 1 - position
                    // Counteracts the pager's own slide so the page stays centred
                    translationX = pageWidth * -position
                    // Keeps it under the page that slides out
                    translationZ = -1f

                    val scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - abs(position))
                    scaleX = scaleFactor
                    scaleY = scaleFactor
                }
                // Off screen to the right
                else -> {
                    alpha = 0f
                }
            }
        }
    }
}
