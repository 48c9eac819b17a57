/*
 * Base RecyclerView holder for video rows. Subclasses supply the cover URL, video id and cover
 * view, while the bound Bundle is stored here.
 */
package co.pelvibex.PelviBex.player.exoplayer2

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

abstract class VideoPlayerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var item: Bundle

    abstract fun getCoverImageUrl(): String?
    abstract fun getVideoId(): String?
    abstract fun getCoverImage(): ImageView?

    open fun onBindViewData(item: Bundle) {
        this.item = item
    }

    /**
     * Throws if called before onBindViewData has stored an item.
     */
    open fun getViewItem(): Bundle {
        return item
    }
}
