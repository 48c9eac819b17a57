package co.pelvibex.PelviBex.comingsoon

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerVerticalRecyclerView

/**
 * Spacing of the coming-soon list. The list binds its player to the item nearest its play trigger
 * line, which lies at half the list's height; without room below it the last items could never be
 * scrolled up to that line. So the last item gets a bottom offset of half the list's height, which
 * lets every item reach the trigger line.
 */
class ComingSoonDecoration(private val list: ExoPlayerVerticalRecyclerView) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val position = parent.getChildAdapterPosition(view)
        // While the list is still empty or the view is being removed, the position is NO_POSITION.
        if (position == RecyclerView.NO_POSITION) return

        if (position == state.itemCount - 1) {
            outRect.bottom = list.height / 2
        }
    }
}
