/*
 * Builds a horizontal list of paused lessons from WatchingContinueViewModel, which is taken from
 * the context as a ViewModelStoreOwner. Rows are keyed by preference bundles, and each row's
 * lesson data is looked up in parentsItems by the preference's parentId through getParent. The
 * LiveData observer is registered after the first layout and requests data only when no value
 * exists yet, while a local broadcast receiver, registered only while the view is attached to a
 * window, asks the view model to reload. updateList replaces both local lists together and toggles
 * the optional group given to setContainerGroup.
 */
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
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.WatchingContinueViewModel
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.zenronex.library.util.Setting

/**
 * "Continue watching": the lessons the member paused (WatchingContinueViewModel), latest first,
 * each with how far it was watched. A tap resumes the lesson from the paused point. The players
 * broadcast ACTION_UPDATE_WATCH_CONTINUE when that point changes, and the list is then asked for
 * again.
 */
class WatchingContinueContainer : ConstraintLayout {

    var TAG = WatchingContinueContainer::class.java.simpleName
    private lateinit var watchingContinueViewModel: WatchingContinueViewModel

    /** The PAUSED preferences shown, one row each, in the order the view model holds them. */
    private val preferencesItems = ArrayList<Bundle>()
    /**
     * Lesson bundles from the view model, searched by id; replaced together with preferencesItems
     * so every shown preference has its lesson here.
     */
    private val parentsItems = ArrayList<Bundle>()
    private lateinit var listAdapter: ListAdapter

    /**
     * Optional group outside this view that is shown and hidden with the list; while it is null,
     * updateList leaves visibility alone.
     */
    private var containerGroup: Group? = null

    /**
     * Only asks the view model again; rows change later through the LiveData observer, not in this
     * receiver.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Key.ACTION_UPDATE_WATCH_CONTINUE) {
                watchingContinueViewModel.request()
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
            inflate(context, R.layout.watching_continue_container, this)

            // The context must be a ViewModelStoreOwner; any exception while inflating or wiring
            // is printed and construction carries on.
            watchingContinueViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(WatchingContinueViewModel::class.java)

            findViewById<RecyclerView>(R.id.watchingContinueList).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                listAdapter = ListAdapter()
                adapter = listAdapter
            }

            // Registration waits for the first layout, when the view is attached, and the listener
            // removes itself so it runs once.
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
        // Registered on attach and unregistered on detach as a pair, so a detached container gets
        // no broadcasts and the manager does not keep holding it.
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, IntentFilter(Key.ACTION_UPDATE_WATCH_CONTINUE))
    }

    override fun onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
        super.onDetachedFromWindow()
    }

    private fun registerLiveDataObserver() {
        // Observes with the view tree's lifecycle owner when there is one, else the activity's, so
        // updates stop when that owner is destroyed.
        watchingContinueViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, Observer<Bundle> { bundle ->
            if (bundle.getInt("type") == WatchingContinueViewModel.UPDATE_LIST) {
                updateList()
            }
        })
        // Only the first observer on an empty view model triggers a load; later ones receive the
        // held value.
        if (watchingContinueViewModel.liveData.value == null) {
            watchingContinueViewModel.request()
        }
    }

    /**
     * Rebinds every row from the view model. Only preferences whose lesson came along are shown;
     * the group set by setContainerGroup is hidden while there is none.
     */
    @Synchronized
    fun updateList() {
        // parentsItems must be refilled first, because the filter below looks up each preference's
        // lesson in it.
        parentsItems.clear()
        parentsItems.addAll(watchingContinueViewModel.parentsItems)
        preferencesItems.clear()
        // Preferences whose lesson is missing are dropped: with preferences for A, B and C and
        // lessons A and C, two rows show, A then C.
        watchingContinueViewModel.preferencesItems.forEach { preference ->
            if (getParent(preference.getString("parentId")) != null) {
                preferencesItems.add(preference)
            }
        }
        listAdapter.notifyDataSetChanged()

        // The group hides when no preference survived the filter, even if the view model held
        // some.
        containerGroup?.visibility = if (preferencesItems.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setContainerGroup(containerGroup: Group) {
        Log.e(TAG, "setContainerGroup()")
        this.containerGroup = containerGroup
    }

    /**
     * A linear search by id; a null parentId or no match returns null, which updateList uses to
     * drop that preference.
     */
    private fun getParent(parentId: String?): Bundle? {
        parentId ?: return null
        return parentsItems.firstOrNull { it.getString("id") == parentId }
    }

    private fun showLessonPlayerLandscapeActivity(doc: Bundle, preference: Bundle) {
        val intent = Intent(context, LessonPlayerLandscapeActivity::class.java)
        // Both bundles go to the player as shallow clones, so it never gets the adapter's own
        // bundles.
        intent.putExtra("doc", doc.clone() as Bundle)
        intent.putExtra("preference", preference.clone() as Bundle)
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
        )
    }

    internal inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return preferencesItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = inflate(context, R.layout.watching_continue_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // The bound preference carries the parentId that leads the holder to its lesson.
            holder.onBindViewData(preferencesItems[position])
        }

        internal inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun onBindViewData(preference: Bundle) {
                try {
                    val language = Setting.getString("language", Key.Language.kr.toString())
                    // The non-null assertion relies on updateList keeping only preferences whose
                    // lesson was found, with both lists replaced in the same call.
                    val doc = getParent(preference.getString("parentId"))!!
                    val userData = doc.getBundle("userData")

                    val coverImg = itemView.findViewById<ImageView>(R.id.coverImg)
                    val thumbnail = userData?.getString("thumbnail")
                    if (!thumbnail.isNullOrEmpty()) {
                        PelviBexUtil.downloadImage(thumbnail, coverImg, itemView.context)
                    } else {
                        PelviBexUtil.clearImage(coverImg, itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.lessonTitleTxt).text = doc.getBundle("title")?.getString(language)
                    itemView.findViewById<TextView>(R.id.classNameTxt).text = userData?.getBundle("className")?.getString(language)

                    // progress is the watched fraction (Int or Double), so 0.42 shows as 42 of 100.
                    val progress: Double = preference.getBundle("userData")?.let {
                        // A missing progress is not an Int, so getDouble returns its default 0.0
                        // and the bar stays empty.
                        if (it.get("progress") is Int) it.getInt("progress").toDouble() else it.getDouble("progress")
                    } ?: 0.0
                    itemView.findViewById<ProgressBar>(R.id.elapsedProgress).progress = (progress * 100).toInt()

                    // The click reuses the doc and preference of this bind, so the lesson resumes
                    // from the paused point shown in the row.
                    itemView.setOnClickListener { showLessonPlayerLandscapeActivity(doc, preference) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
