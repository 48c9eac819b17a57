/*
 * Builds one horizontal row of the Discover list for a category Bundle. The constructor inflates
 * the layout, wires a ListAdapter to the RecyclerView and calls updateList once. updateList shows
 * the category's "title" in the stored language. It then copies the masters that
 * DiscoverListFragment.getMasterListByCategory returns for the category "id" into docsItems, which
 * the adapter reads by position. Each card binds its cover image, master name and the title of the
 * first linked class, and a tap opens MasterClassActivity for that class. updateList can be called
 * again to rebind in a new language.
 */
package co.pelvibex.PelviBex.discover

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.master_class.MasterClassActivity
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.zenronex.library.util.Setting

/**
 * One category of the Discover list: its name and a horizontal list of the masters in it, each
 * with the title of its class. The masters and class titles come from the DiscoverListFragment
 * that makes it (getMasterListByCategory, getClassTitle); a tap opens the master's class.
 */
class MastersCategoriesContainer(
    context: Context,
    private val fragment: DiscoverListFragment,
    private val category: Bundle
) : ConstraintLayout(context) {

    var TAG = MastersCategoriesContainer::class.java.simpleName

    /**
     * Chooses which entry of each master's "files" bundle is the picture.
     */
    var coverImgKey = "masterImage1on1"

    /**
     * The adapter's backing list; it changes only in updateList, which clears and refills it and
     * then calls notifyDataSetChanged.
     */
    private val docsItems = ArrayList<Bundle>()
    private lateinit var listAdapter: ListAdapter

    init {
        try {
            inflate(context, R.layout.masters_categories_container, this)

            findViewById<RecyclerView>(R.id.mastersCategoryList).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // listAdapter has to be set before updateList runs at the end of init, because
                // updateList notifies it.
                listAdapter = ListAdapter()
                adapter = listAdapter
            }

            updateList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebinds the category name and its masters, in the current language.
     */
    @Synchronized
    fun updateList() {
        // The language defaults to Key.Language.kr; the title Bundle is keyed by language, so a
        // missing translation leaves the name empty.
        val language = Setting.getString("language", Key.Language.kr.toString())
        findViewById<TextView>(R.id.categoryNameTxt).text = category.getBundle("title")?.getString(language)

        // Cleared before refilling, so a category without an "id" shows no masters rather than the
        // previous ones.
        docsItems.clear()
        category.getString("id")?.let {
            docsItems.addAll(fragment.getMasterListByCategory(it))
        }
        listAdapter.notifyDataSetChanged()
    }

    private fun showMasterClassActivity(classId: String) {
        val intent = Intent(context, MasterClassActivity::class.java)
        // MasterClassActivity takes the class doc id from the "id" extra.
        intent.putExtra("id", classId)
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
        )
    }

    internal inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Inflated without a parent, so the RecyclerView LayoutParams are set by hand; both
            // WRAP_CONTENT so each card keeps its own width in the horizontal row.
            val view = inflate(context, R.layout.masters_categories_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.onBindViewData(docsItems[position])
        }

        internal inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun onBindViewData(item: Bundle) {
                try {
                    val language = Setting.getString("language", Key.Language.kr.toString())
                    // A master without an "id" throws here; the catch below prints it and the card
                    // keeps what its recycled views last showed.
                    val docId = item.getString("id")!!

                    val coverImg = itemView.findViewById<ImageView>(R.id.coverImg)
                    val fileIds = item.getBundle("files")?.getStringArrayList(coverImgKey)
                    // Only the first file id under coverImgKey is shown; with none, the image is
                    // cleared so a recycled card does not keep another master's picture.
                    if (!fileIds.isNullOrEmpty()) {
                        PelviBexUtil.downloadImage(docId, fileIds[0], coverImg, itemView.context)
                    } else {
                        PelviBexUtil.clearImage(coverImg, itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.masterNameTxt).text = item.getBundle("title")?.getString(language)

                    // A master is linked to its class; only the first link is used.
                    val classId = item.getStringArrayList("linkedIds")?.firstOrNull()
                    itemView.findViewById<TextView>(R.id.classNameTxt).text =
                        classId?.let { fragment.getClassTitle(it, language) }

                    // The listener is set even without a linked class; a tap then does nothing.
                    itemView.setOnClickListener {
                        classId?.let { showMasterClassActivity(it) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
