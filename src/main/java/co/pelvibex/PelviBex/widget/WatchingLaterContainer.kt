package co.pelvibex.PelviBex.widget

import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.WatchingLaterViewModel
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.Setting

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * "Watch later": the lessons the member saved (WatchingLaterViewModel). A tap plays the lesson; the
 * check button takes it off the list (RequestWatchLaterUnsetBlock). On the home screen the whole
 * list and its divider (bindDividerView) are hidden while it is empty; on the My screen
 * (setMyFragment) it stays and shows emptyTextView instead. LessonFragment broadcasts
 * ACTION_UPDATE_WATCH_LATER when a lesson is saved or removed, and the list is then asked for
 * again.
 */
class WatchingLaterContainer : ConstraintLayout {

    var TAG = WatchingLaterContainer::class.java.simpleName
    private lateinit var watchLaterViewModel: WatchingLaterViewModel

    private val docsItems = ArrayList<Bundle>()
    private lateinit var listAdapter: ListAdapter

    /** The divider below this list on the home screen; read and set through UpdateViewHomeDividerProperty. */
    var homeDivider: View? = null

    /** The running watch-later removal; a tap while it is active is ignored. */
    var unsetJob: Deferred<*>? = null

    private var onMyFragment = false

    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Key.ACTION_UPDATE_WATCH_LATER) {
                watchLaterViewModel.request()
            }
        }
    }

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
            inflate(context, R.layout.watching_later_container, this)

            watchLaterViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(WatchingLaterViewModel::class.java)

            findViewById<RecyclerView>(R.id.watchingLaterList).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                listAdapter = ListAdapter()
                adapter = listAdapter
            }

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

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, IntentFilter(Key.ACTION_UPDATE_WATCH_LATER))
    }

    override fun onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
        super.onDetachedFromWindow()
    }

    private fun registerLiveDataObserver() {
        watchLaterViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, Observer<Bundle> { bundle ->
            when (bundle.getInt("type")) {
                WatchingLaterViewModel.UPDATE_LIST -> updateList()
                // The removed lesson comes by its id.
                WatchingLaterViewModel.REMOVE_ITEM -> removeItem(bundle.getString("id"))
            }
        })
        if (watchLaterViewModel.liveData.value == null) {
            watchLaterViewModel.request()
        }
    }

    /**
     * Rebinds every row from the view model, in the current language.
     */
    @Synchronized
    fun updateList() {
        docsItems.clear()
        docsItems.addAll(watchLaterViewModel.parentsItems)
        listAdapter.notifyDataSetChanged()
        updateEmptyView()
    }

    private fun removeItem(docId: String?) {
        val index = docsItems.indexOfFirst { it.getString("id") == docId }
        if (index < 0) return
        docsItems.removeAt(index)
        listAdapter.notifyItemRemoved(index)
        updateEmptyView()
    }

    /**
     * On the My screen the list stays and an empty one shows emptyTextView; on the home screen an
     * empty list is hidden together with its divider.
     */
    private fun updateEmptyView() {
        val isEmpty = docsItems.isEmpty()
        if (onMyFragment) {
            visibility = View.VISIBLE
            findViewById<TextView>(R.id.emptyTextView).visibility = if (isEmpty) View.VISIBLE else View.GONE
            findViewById<RecyclerView>(R.id.watchingLaterList).visibility = if (isEmpty) View.GONE else View.VISIBLE
        } else {
            findViewById<TextView>(R.id.emptyTextView).visibility = View.GONE
            findViewById<RecyclerView>(R.id.watchingLaterList).visibility = View.VISIBLE
            visibility = if (isEmpty) View.GONE else View.VISIBLE
            UpdateViewHomeDividerProperty(this).get()?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        }
    }

    /**
     * The divider of the home screen that goes with this list: shown and hidden with it.
     */
    fun bindDividerView(view: View) {
        UpdateViewHomeDividerProperty(this).set(view)
        updateEmptyView()
    }

    /**
     * Marks this list as the one on the My screen, where an empty list shows emptyTextView.
     */
    fun setMyFragment() {
        Log.e(TAG, "setMyFragment()")
        onMyFragment = true
        updateEmptyView()
    }

    /**
     * The lesson was taken off the watch-later list on the server: the view model drops it, and
     * every list observing it removes the row.
     */
    fun setWatchLaterUnsetResult(parent: Bundle) {
        watchLaterViewModel.removeItem(parent)
    }

    @Synchronized
    private fun requestWatchLaterUnset(parent: Bundle) {
        if (unsetJob?.isActive == true) return

        (context as PelviBexActivity).lifecycleScope.launch {
            RequestWatchLaterUnsetBlock(this@WatchingLaterContainer, parent).invoke(this)
        }
    }

    private fun showLessonPlayerLandscapeActivity(doc: Bundle) {
        val intent = Intent(context, LessonPlayerLandscapeActivity::class.java)
        intent.putExtra("doc", doc.clone() as Bundle)
        // The lesson resumes from its PAUSED point when there is one.
        watchLaterViewModel.preferencesItems.firstOrNull {
            it.getString("parentId") == doc.getString("id") && it.getString("type") == Key.PAUSED
        }?.let { intent.putExtra("preference", it.clone() as Bundle) }
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
        )
    }

    internal inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = inflate(context, R.layout.watching_later_list_item, null)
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
                    val userData = item.getBundle("userData")

                    val coverImg = itemView.findViewById<ImageView>(R.id.coverImg)
                    val thumbnail = userData?.getString("thumbnail")
                    if (!thumbnail.isNullOrEmpty()) {
                        PelviBexUtil.downloadImage(thumbnail, coverImg, itemView.context)
                    } else {
                        PelviBexUtil.clearImage(coverImg, itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.lessonTitleTxt).text = item.getBundle("title")?.getString(language)
                    itemView.findViewById<TextView>(R.id.classNameTxt).text = userData?.getBundle("className")?.getString(language)

                    // Every lesson here is saved, so the button shows the "on" icon and removes it.
                    itemView.findViewById<MaterialButton>(R.id.checkBtn).apply {
                        setIconResource(R.drawable.icon_mylist_on_xs)
                        setOnClickListener { requestWatchLaterUnset(item) }
                    }

                    itemView.setOnClickListener { showLessonPlayerLandscapeActivity(item) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
