/*
 * Builds a horizontal RecyclerView of ranked lesson rows fed by Top10LessonViewModel, which is
 * taken from the hosting context as a ViewModelStoreOwner. Construction inflates the layout and
 * attaches ListAdapter, but the LiveData observer is registered only after the first global
 * layout, and data is requested only when the view model has no value yet. UPDATE_LIST copies the
 * view model's lessons into the local docsItems and rebinds everything, while REMOVE_ITEM drops
 * one row by index and renumbers the rows after it. A row tap goes through showLesson, which
 * checks the purchase history before choosing between the player and the class screen.
 */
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

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.Top10LessonViewModel
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.master_class.MasterClassActivity
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.zenronex.library.util.Setting

/**
 * Ranked list of the ten most watched lessons (Top10LessonViewModel). A tap plays the lesson when
 * its class is available to the member, and otherwise opens the class so it can be purchased.
 */
class Top10LessonsContainer : ConstraintLayout {

    var TAG = Top10LessonsContainer::class.java.simpleName
    private lateinit var top10LessonViewModel: Top10LessonViewModel

    /**
     * Local copy of the view model's lessons that the adapter reads; updateList replaces it as a
     * whole and REMOVE_ITEM shrinks it by one.
     */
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

    /**
     * The context must be a ViewModelStoreOwner; any exception while inflating or wiring is
     * printed and construction carries on.
     */
    private fun init() {
        try {
            inflate(context, R.layout.top10_lessons_container, this)

            top10LessonViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(Top10LessonViewModel::class.java)

            findViewById<RecyclerView>(R.id.top10LessonsList).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                listAdapter = ListAdapter()
                adapter = listAdapter
            }

            // Waiting for the first layout pass means the view is already attached when the
            // observer is registered, so the view-tree lifecycle lookup runs on an attached view;
            // the listener removes itself so registration happens once.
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
        // Observes with the lifecycle owner of the view tree when there is one, else the
        // activity's, so updates stop when that owner is destroyed.
        top10LessonViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, Observer<Bundle> { bundle ->
            when (bundle.getInt("type")) {
                Top10LessonViewModel.UPDATE_LIST -> updateList()
                // The view model gives the index the item had before it was removed.
                Top10LessonViewModel.REMOVE_ITEM -> {
                    val index = bundle.getInt("index")
                    // An out-of-range index is ignored, so a stale removal cannot throw.
                    if (index in docsItems.indices) {
                        docsItems.removeAt(index)
                        listAdapter.notifyItemRemoved(index)
                        // Rows after the removed one move up a place, so their rank text (position
                        // + 1) must be rebound: removing index 2 of 10 leaves 9 rows and rebinds
                        // positions 2 to 8.
                        listAdapter.notifyItemRangeChanged(index, docsItems.size - index)
                    }
                }
            }
        })
        // Only the first observer on an empty view model asks for data; later containers get the
        // held value delivered when they start observing.
        if (top10LessonViewModel.liveData.value == null) {
            top10LessonViewModel.request()
        }
    }

    /**
     * Sets the title and rebinds every row from the view model, both in the current language.
     */
    @Synchronized
    fun updateList() {
        findViewById<AppCompatTextView>(R.id.titleTxt).text = Key.getString(R.string.top_10_lessons)

        docsItems.clear()
        docsItems.addAll(top10LessonViewModel.docsItems)
        listAdapter.notifyDataSetChanged()
    }

    /**
     * The lesson plays from its PAUSED point when there is one; a class the member has not
     * purchased opens its MasterClassActivity instead.
     */
    private fun showLesson(item: Bundle) {
        val classId = item.getString("parentId")
        // A null result is taken to mean the member cannot watch this class, so its class screen
        // opens instead of the player.
        if (MainActivity.mPurchaseHistory.isAvailableClass(classId) == null) {
            val intent = Intent(context, MasterClassActivity::class.java)
            intent.putExtra("id", classId)
            context.startActivity(
                intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
            )
            return
        }

        val intent = Intent(context, LessonPlayerLandscapeActivity::class.java)
        // The player receives a shallow clone of the row's bundle, not the bundle the adapter
        // holds.
        intent.putExtra("doc", item.clone() as Bundle)
        // The resume point is the preference whose parentId equals this lesson's id and whose type
        // is PAUSED; with none, the player starts without a preference extra.
        top10LessonViewModel.preferencesItems.firstOrNull {
            it.getString("parentId") == item.getString("id") && it.getString("type") == Key.PAUSED
        }?.let { intent.putExtra("preference", it) }
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
        )
    }

    internal inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Inflated without a parent, so the row gets explicit RecyclerView layout params that
            // wrap its content both ways.
            val view = inflate(context, R.layout.top10_lessons_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // The position is passed on because it becomes the rank shown in the row.
            holder.onBindViewData(docsItems[position], position)
        }

        internal inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun onBindViewData(item: Bundle, position: Int) {
                try {
                    // The saved language, with kr when none is stored, is the key into the
                    // localized title and class name bundles.
                    val language = Setting.getString("language", Key.Language.kr.toString())

                    // The rank is the place in the list, counted from 1.
                    itemView.findViewById<TextView>(R.id.rankTxt).text = (position + 1).toString()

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

                    // The listener is set on every bind so a recycled row opens the lesson it now
                    // shows.
                    itemView.setOnClickListener { showLesson(item) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
