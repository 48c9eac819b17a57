/*
 * A custom view that lists the lessons held by MyNoteViewModel. It gets the view model from the
 * context's ViewModelStore, so every view built on that activity shares one instance. The LiveData
 * observer is registered once, on the first global layout, and the first load is requested only
 * when the view model holds no value yet. While the view is attached, a local
 * ACTION_UPDATE_MY_NOTE broadcast asks the view model again. The resulting UPDATE_LIST event
 * copies its parentsItems into the adapter's list and shows or hides the bound divider. A row tap
 * opens MyNoteActivity with that lesson doc.
 */
package co.pelvibex.PelviBex.my

import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.AttributeSet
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.MyNoteViewModel
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.zenronex.library.util.Setting

/**
 * "My notes" on the My screen: the lessons the member wrote highlights or memos in
 * (MyNoteViewModel), each with its highlight and memo counts. A tap opens the lesson's notes in
 * MyNoteActivity. The divider above (bindLaterDivider) is hidden while there is no note. The
 * players broadcast ACTION_UPDATE_MY_NOTE when a note is saved or deleted, and the list is then
 * asked for again.
 */
class MyNoteContainer : ConstraintLayout {

    var TAG = MyNoteContainer::class.java.simpleName
    private lateinit var myNoteViewModel: MyNoteViewModel

    /**
     * The adapter reads only this copy; it changes only in updateList, followed by
     * notifyDataSetChanged.
     */
    private val parentsItems = ArrayList<Bundle>()
    private lateinit var listAdapter: ListAdapter

    /**
     * Null until bindLaterDivider is called; updateList skips it until then.
     */
    private var laterDivider: View? = null

    /**
     * Registered only while the view is attached to a window. It asks the view model again, and
     * the new list arrives through the LiveData observer, not here.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Key.ACTION_UPDATE_MY_NOTE) {
                myNoteViewModel.request()
            }
        }
    }

    /**
     * Every constructor, whether called from code or by layout inflation, runs the same init.
     */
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
            inflate(context, R.layout.my_note_container, this)

            // The context has to be a ViewModelStoreOwner, such as the hosting activity, so the
            // view model is scoped to that owner.
            myNoteViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(MyNoteViewModel::class.java)

            findViewById<RecyclerView>(R.id.myNoteList).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                listAdapter = ListAdapter()
                adapter = listAdapter
            }

            // The observer is registered after the first layout pass, and only once, because the
            // listener removes itself.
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
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, IntentFilter(Key.ACTION_UPDATE_MY_NOTE))
    }

    override fun onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
        super.onDetachedFromWindow()
    }

    private fun registerLiveDataObserver() {
        // The view tree's lifecycle owner is preferred, and the context is cast to LifecycleOwner
        // only when there is none; events of any type other than UPDATE_LIST are ignored.
        myNoteViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, Observer<Bundle> { bundle ->
            if (bundle.getInt("type") == MyNoteViewModel.UPDATE_LIST) {
                updateList()
            }
        })
        // Only an empty view model is asked here. A view model that already holds a value is not
        // asked again, and LiveData hands that value to the new observer once its owner is active.
        if (myNoteViewModel.liveData.value == null) {
            myNoteViewModel.request()
        }
    }

    /**
     * Rebinds every row from the view model, in the current language.
     */
    @Synchronized
    fun updateList() {
        parentsItems.clear()
        // With an empty view model list the rows clear and the divider hides.
        parentsItems.addAll(myNoteViewModel.parentsItems)
        listAdapter.notifyDataSetChanged()

        laterDivider?.visibility = if (parentsItems.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The divider between the watch-later list and this one: shown only while there are notes.
     */
    fun bindLaterDivider(view: View) {
        laterDivider = view
        // Set from the current list at once, so a divider bound after the notes loaded shows
        // straight away.
        laterDivider?.visibility = if (parentsItems.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * MyNoteActivity reads the lesson doc from its extras.
     */
    private fun showMyNoteActivity(doc: Bundle) {
        val intent = Intent(context, MyNoteActivity::class.java)
        intent.putExtras(doc.clone() as Bundle)
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle()
        )
    }

    internal inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return parentsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Inflated without a parent, so the RecyclerView LayoutParams are set by hand: full
            // width, height of its content.
            val view = inflate(context, R.layout.my_note_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.onBindViewData(parentsItems[position])
        }

        internal inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun onBindViewData(item: Bundle) {
                try {
                    val language = Setting.getString("language", Key.Language.kr.toString())
                    // The lesson's userData holds its thumbnail and class name; without it both
                    // stay empty.
                    val userData = item.getBundle("userData")

                    val coverImg = itemView.findViewById<ImageView>(R.id.coverImg)
                    val thumbnail = userData?.getString("thumbnail")
                    // Without a thumbnail the image is cleared, so a recycled row does not keep
                    // another lesson's picture.
                    if (!thumbnail.isNullOrEmpty()) {
                        PelviBexUtil.downloadImage(thumbnail, coverImg, itemView.context)
                    } else {
                        PelviBexUtil.clearImage(coverImg, itemView.context)
                    }

                    itemView.findViewById<TextView>(R.id.lessonTitleTxt).text = item.getBundle("title")?.getString(language)
                    itemView.findViewById<TextView>(R.id.classNameTxt).text = userData?.getBundle("className")?.getString(language)

                    // The counts were put on each lesson by the view model.
                    itemView.findViewById<TextView>(R.id.highlightCntTxt).text =
                        "${Key.getString(R.string.highlight)} ${item.getInt("highlightCnt")}"
                    itemView.findViewById<TextView>(R.id.memoCntTxt).text =
                        "${Key.getString(R.string.memo)} ${item.getInt("memoCnt")}"

                    // The listener captures the item bound last to this holder, so a tap opens the
                    // lesson the row shows now.
                    itemView.setOnClickListener { showMyNoteActivity(item) }
                } catch (e: Exception) {
                    // Any failure while binding is printed, and the row keeps whatever it showed
                    // before.
                    e.printStackTrace()
                }
            }
        }
    }
}
