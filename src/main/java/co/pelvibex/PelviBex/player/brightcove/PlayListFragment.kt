package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.popup.BottomFragment
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.Setting

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * The lesson-list sheet of LessonPlayerLandscapeActivity: the player's docItems in order, the
 * playing one (the player's index) marked, each with its resume progress (PAUSED preference) and
 * its watch-later toggle (SEELATER preference). A tap on another lesson plays it from its resume
 * point; the toggle goes through startWatchLaterSet.
 */
class PlayListFragment(listener: BottomFragment.OnActionListener) : BottomFragment(true, true, listener), View.OnClickListener {
    private lateinit var host: LessonPlayerLandscapeActivity
    private lateinit var listAdapter: ListAdapter

    // Set by startWatchLaterSet; true once the request has returned.
    internal var watchLaterSetJob: Deferred<Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the landscape lesson player shows this sheet; any other host makes the cast throw.
        host = activity as LessonPlayerLandscapeActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        View.inflate(context, R.layout.play_list_fragment, contentContainer)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyLanguage()

        // The list covers the video, so the video behind it is dimmed.
        setVisibleDimBackground(true)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.playList)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        listAdapter = ListAdapter()
        recyclerView.adapter = listAdapter

        requireView().findViewById<MaterialButton>(R.id.closeBtn).setOnClickListener(this)
    }

    /**
     * Runs when the sheet is created and whenever it is shown again: the list is rebound and the
     * playing lesson scrolled into view.
     */
    override fun displayCurrentSettings() {
        if (!::listAdapter.isInitialized) return
        listAdapter.notifyDataSetChanged()
        if (host.index in 0 until host.docItems.size) {
            requireView().findViewById<RecyclerView>(R.id.playList).scrollToPosition(host.index)
        }
    }

    private fun applyLanguage() {
        requireView().findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.lesson_list)
        requireView().findViewById<MaterialButton>(R.id.closeBtn).text = Key.getString(R.string.cancel)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.closeBtn) {
            hide()
            mOnActionListener?.onCancel()
        }
    }

    /**
     * The preference of the given type (SEELATER, PAUSED) that the player holds for a lesson.
     */
    private fun getPreference(docId: String?, type: String): Bundle? {
        if (docId == null) return null
        for (preference in host.preferenceItems) {
            if (preference.getString("parentId") == docId && preference.getString("type") == type) {
                return preference
            }
        }
        return null
    }

    /**
     * Sends the toggled watch-later state. Taps made while a request is still running are ignored.
     */
    @Synchronized
    internal fun requestWatchLaterSet(docId: String, checked: Boolean, item: Bundle) {
        if (watchLaterSetJob?.isActive == true) return
        lifecycleScope.startWatchLaterSet(this, docId, checked, item)
        lifecycleScope.launch {
            if (watchLaterSetJob?.await() == true) {
                setWatchLaterResult(docId, checked, item)
            }
        }
    }

    /**
     * Keeps the player's SEELATER preference of the lesson in step with the sent state, redraws
     * its row, and tells the other screens' watch-later lists to refresh.
     */
    @Synchronized
    private fun setWatchLaterResult(docId: String, checked: Boolean, item: Bundle) {
        val preference = getPreference(docId, "SEELATER") ?: Bundle().apply {
            putString("parentId", docId)
            putString("type", "SEELATER")
            host.preferenceItems.add(this)
        }
        val userData = preference.getBundle("userData") ?: Bundle().also { preference.putBundle("userData", it) }
        userData.putBoolean("checked", checked)

        if (isAdded) listAdapter.notifyItemChanged(host.docItems.indexOf(item))

        context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent(Key.ACTION_UPDATE_WATCH_LATER))
        }
    }

    /**
     * Plays the tapped lesson from its resume point, unless it is the one playing, and closes the
     * sheet.
     */
    private fun selectItem(position: Int, item: Bundle) {
        if (position != host.index) {
            host.hideNextLessonPlayback()
            host.setVideo(item)
        }
        hide()
        mOnActionListener?.onConfirm(item)
    }

    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun onBindViewData(position: Int, item: Bundle) {
                try {
                    val lang = Setting.getString("language", Key.Language.kr.toString())
                    val docId = item.getString("id")

                    // title is either an escaped JSON string or a Bundle, both keyed by language.
                    itemView.findViewById<TextView>(R.id.lessonTitleTxt).text = if (item.get("title") is String) {
                        PelviBexUtil.unescapedJsonToBundle(item.getString("title"))?.getString(lang)
                    } else {
                        item.getBundle("title")?.getString(lang)
                    }

                    val coverImg = itemView.findViewById<ImageView>(R.id.coverImg)
                    val userData = item.getBundle("userData")
                    // The lesson index may be stored either as an Int or as a String.
                    itemView.findViewById<TextView>(R.id.lessonNoTxt).text = if (userData?.get("index") is Int) userData.getInt("index").toString() else userData?.getString("index")
                    itemView.findViewById<TextView>(R.id.durationTxt).text = userData?.getString("playingTime")
                    val thumbnail = userData?.getString("thumbnail")
                    if (!thumbnail.isNullOrEmpty()) {
                        PelviBexUtil.downloadImage(thumbnail, coverImg, itemView.context)
                    } else {
                        // Cleared so a recycled row does not keep another lesson's cover.
                        PelviBexUtil.clearImage(coverImg, itemView.context)
                    }

                    // progress is the watched fraction (Int or Double), e.g. 0.42 fills 42 of 100.
                    val progressBar = itemView.findViewById<ProgressBar>(R.id.elapsedProgress)
                    getPreference(docId, "PAUSED")?.getBundle("userData")?.let {
                        val progress: Double = if (it.get("progress") is Int) it.getInt("progress").toDouble() else it.getDouble("progress")
                        progressBar.progress = (progress * 100).toInt()
                    } ?: run {
                        progressBar.progress = 0
                    }

                    itemView.findViewById<ImageView>(R.id.playingImg).visibility = if (position == host.index) View.VISIBLE else View.INVISIBLE

                    // Watch-later needs a signed-in member: without a token no SEELATER
                    // preference is fetched or sent.
                    val checkBtn = itemView.findViewById<MaterialButton>(R.id.checkBtn)
                    if (docId != null && Setting.getString("accessToken") != null) {
                        val checked = getPreference(docId, "SEELATER")?.getBundle("userData")?.getBoolean("checked") ?: false
                        checkBtn.setIconResource(if (checked) R.drawable.icon_mylist_on_xs else R.drawable.icon_mylist_off_xs)
                        checkBtn.visibility = View.VISIBLE
                        // A tap sends the opposite of the state shown at bind time.
                        checkBtn.setOnClickListener {
                            requestWatchLaterSet(docId, !checked, item)
                        }
                    } else {
                        checkBtn.visibility = View.INVISIBLE
                        checkBtn.setOnClickListener(null)
                    }

                    itemView.setOnClickListener {
                        selectItem(position, item)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return host.docItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // With a null parent the XML layout params are lost, so full width is set here.
            val view = View.inflate(context, R.layout.play_list_fragment_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.onBindViewData(position, host.docItems[position])
        }
    }
}
