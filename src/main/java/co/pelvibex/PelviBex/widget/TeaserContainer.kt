/*
 * Shows a horizontally scrolling list of teaser videos with a title, a subtitle, a start button
 * and a row of page-indicator dots. Items come from TopTeaserViewModel. After the first layout
 * pass, a LiveData observer is registered, and each UPDATE_LIST message copies the view model's
 * docsItems into the local docsItems list. The adapter, the dots and the cover URL lookups all
 * read that local list. Scrolling moves the checked dot through TeaserScrollListener, the start
 * button opens SignInMainActivity with the current teaser's cover URL, and the PlayerContainer
 * calls are passed straight to the list.
 */
package co.pelvibex.PelviBex.widget

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.TopTeaserViewModel
import co.pelvibex.PelviBex.player.exoplayer2.BrightcovePlayerHorizontalRecyclerView
import co.pelvibex.PelviBex.player.exoplayer2.VideoPlayerViewHolder
import co.pelvibex.PelviBex.signin.SignInMainActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton

/**
 * The hosting context must be a ViewModelStoreOwner for init and an Activity for the start button.
 * The view model is the instance held by that store, so other views using the same store read the
 * same list.
 */
class TeaserContainer: ConstraintLayout, PlayerContainer, View.OnClickListener {

    lateinit var topTeaserViewModel: TopTeaserViewModel

    /**
     * Local copy of the view model's items. The adapter count, the dot count and the positions
     * passed to get all index into it, so it is only refilled as a whole in updateList.
     */
    private var docsItems: ArrayList<Bundle> = ArrayList()

    var TAG = TeaserContainer::class.java.simpleName

    /**
     * Created once per container and holds this container, so it can check the matching dot when
     * scrolling stops.
     */
    private val onItemScrollChangeListener = TeaserScrollListener(this)

    /**
     * Keys into each item's bundles: coverImgKey picks the cover image id list in "files", and
     * videoIdKey picks the video id in "userData".
     */
    var coverImgKey = "classImage2on3"
    var videoIdKey = "videoId2on3"

    private lateinit var listAdapter: TeaserListAdapter

    /**
     * Every constructor calls init, so the layout is inflated and wired the same way whether the
     * view is built in code or from XML.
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

    var contentView: View? = null
        private set
    private var titleTxt: TextView? = null
    private var subtitleTxt: TextView? = null

    private fun init() {
        try {
            // With this container as root, the layout is attached here and the returned view is
            // this container, so its children can also be found with findViewById.
            val inflater = View.inflate(context, R.layout.teaser_container, this)

            // Throws ClassCastException when the context is not a ViewModelStoreOwner; the catch
            // below then prints it and the rest of the set-up is skipped.
            topTeaserViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(TopTeaserViewModel::class.java)

            titleTxt = inflater.findViewById(R.id.teaserTitleTxt)
            titleTxt?.text = Key.getString(R.string.teaser_title)
            subtitleTxt = inflater.findViewById(R.id.teaserSubtitleTxt)
            subtitleTxt?.text = Key.getString(R.string.teaser_subtitle)

            findViewById<MaterialButton>(R.id.startBtn).setOnClickListener(this)

            val brightcovePlayerHorizontalRecyclerView: BrightcovePlayerHorizontalRecyclerView = findViewById(R.id.teaserList)
            brightcovePlayerHorizontalRecyclerView.setHasFixedSize(true)
            listAdapter = TeaserListAdapter()
            brightcovePlayerHorizontalRecyclerView.adapter = listAdapter
            // Scroll callbacks go to TeaserScrollListener, which checks the dot at the settled
            // position.
            brightcovePlayerHorizontalRecyclerView.setOnItemScrollChangeListener(onItemScrollChangeListener)

            // Registration waits for the first global layout, when the view is attached and
            // ViewTreeLifecycleOwner.get can find an owner. The listener removes itself first, so
            // the observer is registered only once.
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

    /**
     * LiveData passes its latest value to a new observer once the owner is at least started, so a
     * list posted before layout is still shown.
     */
    private fun registerLiveDataObserver() {
        // The lifecycle is the holding fragment view's, else the context's (a LifecycleOwner).
        // This runs from the layout callback, outside the try block in init.
        topTeaserViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner,
            Observer<Bundle> { data ->
                val type = data.getInt("type")
                // Only a list update refreshes the list. Every other type is ignored.
                when (type) {
                    TopTeaserViewModel.UPDATE_LIST -> updateList()
                    else -> {}
                }
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.startBtn -> showSignInMainActivity()
        }
    }

    /**
     * Adds a "url" extra only when a teaser is current and has at least one cover image id;
     * otherwise the sign-in activity starts without extras.
     */
    private fun showSignInMainActivity() {

        // Throws ClassCastException if the context is not an Activity.
        val currentActivity = context as Activity

        val intent = Intent(context, SignInMainActivity::class.java)

        val brightcovePlayerHorizontalRecyclerView: BrightcovePlayerHorizontalRecyclerView = findViewById(R.id.teaserList)

        val position = brightcovePlayerHorizontalRecyclerView.currentItemPosition

        // The empty-list check and the -1 check together keep get from being called with no usable
        // position.
        if(docsItems.isNotEmpty() && position != -1) {
            val item = docsItems.get(position)
            val itemId = item.getString("id")
            var filesBundle = item.getBundle("files")
            val coverImgIds = filesBundle?.getStringArrayList(coverImgKey)
            if(coverImgIds != null && coverImgIds.isNotEmpty()) {
                // Fills both placeholders of the docs template, using only the first cover id. For
                // example, id "d1" and cover ids ["f9", "f2"] give a path ending in
                // docs/d1/files/f9.
                val filesUrl = "https://apiv2.service.example/v2/docs/{docId}/files/{fileId}".replace("{docId}", itemId!!).replace("{fileId}", coverImgIds[0])

                val bundle = Bundle()
                bundle.putString("url", filesUrl)
                intent.putExtras(bundle)
            }
        }

        // The new activity slides in from the bottom while this one fades out.
        val options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.fade_out).toBundle()
        currentActivity.startActivity(intent, options)
    }

    /**
     * Synchronized on this container, so two calls cannot interleave the clear and the addAll. The
     * list is refilled in place because the adapter reads docsItems directly, and the adapter is
     * notified before the dots are rebuilt.
     */
    @Synchronized
    fun updateList() {
        docsItems.clear()
        docsItems.addAll(topTeaserViewModel.docsItems)
        listAdapter.notifyDataSetChanged()

        // An empty list leaves no dots; otherwise the dots are rebuilt to match the new count.
        if(docsItems.isEmpty()) {
            findViewById<RadioGroup>(R.id.pagerIndicator).removeAllViews()
        } else {
            initPageIndicator()
        }
    }

    /**
     * Rebuilds one radio dot per item, with the first one checked, so child index i matches list
     * position i for TeaserScrollListener. For example, 3 items give 3 dots with dot 0 checked and
     * the group visible. With exactly 1 item, the group is INVISIBLE, so it keeps its space.
     */
    private fun initPageIndicator() {

        findViewById<RadioGroup>(R.id.pagerIndicator).removeAllViews()

        val count = docsItems.size

        for (i in docsItems.indices) {

            // Inflated without a parent, so the width and height come from the dimension resources
            // passed with addView.
            val dotView: MaterialRadioButton = View.inflate(context, R.layout.pager_indicator_dot_item, null) as MaterialRadioButton

            val params = RadioGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen.page_indicator_dot_width),
                                                resources.getDimensionPixelSize(R.dimen.page_indicator_dot_height))

            findViewById<RadioGroup>(R.id.pagerIndicator).addView(dotView, params)

            if(i == 0) {
                dotView.isChecked = true
            }

            if(count == 1) {
                findViewById<RadioGroup>(R.id.pagerIndicator).visibility = View.INVISIBLE
            } else {
                findViewById<RadioGroup>(R.id.pagerIndicator).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each player call is forwarded to the list, which is looked up by id on every call; the safe
     * call skips the forward when no view with that id is found.
     */
    override fun pausePlayer() {
        findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.teaserList)?.pausePlayer()
    }

    override fun resumePlayer() {
        findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.teaserList)?.resumePlayer()
    }

    override fun seekPlayer(position: Long) {
        findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.teaserList)?.seekPlayer(position)
    }

    override fun setVolume(volume: Float) {
        findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.teaserList)?.setVolume(volume)
    }

    override fun mutePlayer(isChecked: Boolean) {
        findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.teaserList)?.mutePlayer(isChecked)
    }

    override fun releasePlayer() {
        findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.teaserList)?.releasePlayer()
    }

    override fun playVideo(item: Bundle?) {
        //if you want to show video initiated at this container
    }

    /**
     * Builds the same URL that the start button passes on. It returns null when the list is empty,
     * when the position is -1 or when the item has no cover ids.
     */
    fun getCurrentTeaserCoverImageUrl(): String? {

        val brightcovePlayerHorizontalRecyclerView: BrightcovePlayerHorizontalRecyclerView = findViewById(R.id.teaserList)

        val position = brightcovePlayerHorizontalRecyclerView.currentItemPosition

        if(docsItems.isNotEmpty() && position != -1) {
            val item = docsItems.get(position)
            val itemId = item.getString("id")
            var filesBundle = item.getBundle("files")
            val coverImgIds = filesBundle?.getStringArrayList(coverImgKey)
            if(coverImgIds == null || coverImgIds.isEmpty()) {
                return null
            }
            val filesUrl = "https://apiv2.service.example/v2/docs/{docId}/files/{fileId}".replace("{docId}", itemId!!).replace("{fileId}", coverImgIds[0])

            return filesUrl
        }

        return null
    }

    /**
     * Reads the outer container's docsItems directly, so it must be notified after each change
     * there; item ids are simply the positions.
     */
    private inner class TeaserListAdapter : RecyclerView.Adapter<VideoPlayerViewHolder>() {

        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoPlayerViewHolder {

            val layout = R.layout.teaser_container_list_item
            // Inflated without a parent, so the params are set here: full width, with height taken
            // from the content.
            val inflater = View.inflate(context, layout, null)
            inflater.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            return TeaserViewHolder(inflater)
        }

        override fun onBindViewHolder(holder: VideoPlayerViewHolder, position: Int) {
            val item = docsItems.get(position)
            holder.onBindViewData(item)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Gives the base holder the cover URL, the video id and the cover view, all read from the
         * base holder's item bundle.
         */
        inner class TeaserViewHolder(view: View) : VideoPlayerViewHolder(view) {

            override fun onBindViewData(item: Bundle) {
                super.onBindViewData(item)
            }

            /**
             * Uses the shorter files template with only the file id, unlike the container's docs
             * template. A missing "files" bundle throws here because of the !! operator.
             */
            override fun getCoverImageUrl(): String? {
                val filesBundle = item.getBundle("files")!!
                val coverImgIds = filesBundle.getStringArrayList(coverImgKey)
                if(coverImgIds != null && coverImgIds!!.isNotEmpty()) {
                    return "https://apiv2.service.example/v2/files/{fileId}".replace("{fileId}", coverImgIds!![0])
                }
                return null
            }

            /**
             * The video id comes from "userData", not "files"; the result is null when either the
             * bundle or the key is missing.
             */
            override fun getVideoId(): String? {
                return item.getBundle("userData")?.getString(videoIdKey)
            }

            override fun getCoverImage(): ImageView? {
                return itemView.findViewById<View>(R.id.videoCoverImage) as ImageView
            }

        }

    }

}
