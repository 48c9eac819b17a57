package co.pelvibex.PelviBex.widget

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.master_class.MasterClassActivity
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.zenronex.library.util.Setting

/**
 * Horizontal list of classes from a view model (EditorPickContainer, HowAboutTheseContainer). Its
 * title is the child titleTxt, which the hosting fragment fills; a tap on a class opens
 * MasterClassActivity.
 */
abstract class ClassListContainer : ConstraintLayout {

    var TAG = javaClass.simpleName

    /** The container's layout and the id of its RecyclerView. */
    protected abstract val layoutRes: Int
    protected abstract val listId: Int

    /** The view model's list, the live data that tells of it, and the request that fills it. */
    protected abstract val liveData: LiveData<Bundle>
    protected abstract val updateListType: Int
    protected abstract val items: List<Bundle>
    protected abstract fun request()

    /**
     * Chooses which entry of each item's "files" bundle is the cover image.
     */
    var coverImgKey = "classImage2on3"

    private val docsItems = ArrayList<Bundle>()
    private lateinit var listAdapter: ListAdapter

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        try {
            inflate(context, layoutRes, this)

            findViewById<RecyclerView>(listId).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                listAdapter = ListAdapter()
                adapter = listAdapter
            }

            // The observer is registered once, after the first layout pass.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    registerLiveDataObserver()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun registerLiveDataObserver() {
        liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, Observer<Bundle> { bundle ->
            if (bundle.getInt("type") == updateListType) {
                updateList()
            }
        })
        // Nothing has been loaded yet: ask for the list. A request already running is not doubled.
        if (liveData.value == null) {
            request()
        }
    }

    /**
     * Copies the view model's items and rebinds every row, which also applies the current
     * language.
     */
    @Synchronized
    fun updateList() {
        docsItems.clear()
        docsItems.addAll(items)
        listAdapter.notifyDataSetChanged()
    }

    private fun showMasterClassActivity(item: Bundle) {
        val intent = Intent(context, MasterClassActivity::class.java)
        intent.putExtra("id", item.getString("id"))
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
        )
    }

    internal inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Inflated without a parent, so the layout params are set here.
            val view = inflate(context, R.layout.class_list_item, null)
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
                    val docId = item.getString("id")!!

                    // Only the first file id is shown; without one the image is cleared so a
                    // recycled row does not keep another class's cover.
                    val coverImg = itemView.findViewById<ImageView>(R.id.coverImg)
                    val fileIds = item.getBundle("files")?.getStringArrayList(coverImgKey)
                    if (!fileIds.isNullOrEmpty()) {
                        PelviBexUtil.downloadImage(docId, fileIds[0], coverImg, itemView.context)
                    } else {
                        PelviBexUtil.clearImage(coverImg, itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.classNameTxt).text = item.getBundle("title")?.getString(language)
                    itemView.findViewById<TextView>(R.id.masterNameTxt).text =
                        item.getBundle("userData")?.getBundle("name")?.getString(language)

                    itemView.setOnClickListener { showMasterClassActivity(item) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
