/*
 * Shows a horizontally scrolling list of upcoming classes, each row with a video player, a dot
 * page indicator and a button that turns an alarm for that item on or off. On construction the
 * layout is inflated and a view model shared through the context is fetched. After the first
 * global layout, the container starts observing the view model's LiveData. A list update copies
 * the view model's items into local lists, rebuilds the dots and refreshes the adapter, while an
 * item update refreshes one row. A button tap checks that app notifications are enabled, posts the
 * new alarm state on an IO coroutine, and passes the response back to the view model and a toast.
 */
package co.pelvibex.PelviBex.widget

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.comingsoon.AppNotificationDisabledListener
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.livedata.ComingSoonViewModel
import co.pelvibex.PelviBex.player.exoplayer2.BrightcovePlayerHorizontalRecyclerView
import co.pelvibex.PelviBex.player.exoplayer2.VideoPlayerViewHolder
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.util.PelviBexAppUtil

import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zenronex.library.util.DeviceUtil
import com.zenronex.library.util.Setting

import kotlinx.android.synthetic.main.comingsoon_container.view.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class ComingSoonContainer : ConstraintLayout, PlayerContainer {

    var TAG = ComingSoonContainer::class.java.simpleName
    private lateinit var comingSoonViewModel: ComingSoonViewModel

    /**
     * Key into an item's files bundle whose first entry is the file id used for the cover image
     * URL; it is public and mutable, so a caller can pick another image variant.
     */
    var coverImgKey = "comingSoonMainImage16on9"
    /**
     * Key read from an item's userData bundle to get the video id handed to the player.
     */
    var videoIdKey = "videoId"
    private val preferencesItems = ArrayList<Bundle>()

    /**
     * Items that the adapter, the page indicator and the scroll listener index into; they are
     * replaced only in updateList, so positions stay consistent until the next list update.
     */
    private var docsItems = kotlin.collections.ArrayList<Bundle>()
    private lateinit var listAdapter: ComingSoonListAdapter


    /**
     * Optional group supplied through setContainerGroup; updateList hides it when there are no
     * items and shows it otherwise, and skips both while it is unset.
     */
    private var containerGroup: Group? = null
    /**
     * Handle to the running alarm request; requestAlarmSet checks it so a new tap is dropped while
     * it is still active.
     */
    var alarmSetJob: Deferred<*>? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        init()
    }

    /**
     * All three constructors end here. The context must be a ViewModelStoreOwner so the view model
     * is shared with it. Any failure, including a context of the wrong type, is only printed,
     * which leaves the lateinit fields unset.
     */
    private fun init() {
        try {
            inflate(context, R.layout.comingsoon_container, this)
            comingSoonViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(
                ComingSoonViewModel::class.java
            )
            comingSoonList.adapter = ComingSoonListAdapter().also {
                this@ComingSoonContainer.listAdapter = it
            }
            comingSoonList.setOnItemScrollChangeListener(onItemScrollChangeListener)

            // Observing waits until the first layout pass, when the view is attached and a view
            // tree lifecycle owner can be found; the listener removes itself, so registration
            // happens once.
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
        // The lifecycle is the holding fragment view's, else the context's (a LifecycleOwner);
        // LiveData stops delivering to this observer when that lifecycle is destroyed.
        comingSoonViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, object : Observer<Bundle> {
            override fun onChanged(bundle: Bundle) {
                // Any other type value is ignored; for UPDATE_ITEM a missing index reads as 0.
                when (bundle.getInt("type")) {
                    ComingSoonViewModel.UPDATE_LIST -> {
                        updateList()
                    }
                    ComingSoonViewModel.UPDATE_ITEM -> {
                        updateItem(bundle.getInt("index"))
                    }
                }
            }
        })
    }

    /**
     * Shares the container's lock with requestAlarmSet. Both lists are cleared before they are
     * refilled, so they mirror the view model; for example, going from 3 items to 0 removes all
     * dots, hides the group and leaves the adapter empty.
     */
    @Synchronized
    fun updateList() {
        preferencesItems.clear()
        preferencesItems.addAll(comingSoonViewModel.preferencesItems)
        docsItems.clear()
        docsItems.addAll(comingSoonViewModel.docsItems)
        if (docsItems.isEmpty()) {
            pagerIndicator.removeAllViews()
        } else {
            initPageIndicator()
        }
        if (docsItems.size == 0) {
            containerGroup?.visibility = View.GONE
        } else {
            containerGroup?.visibility = View.VISIBLE
        }
        listAdapter.notifyDataSetChanged()
    }

    /**
     * A non-null payload lets the default item animator reuse the same holder; this adapter has no
     * payload-aware bind, so the row is still bound in full.
     */
    fun updateItem(position: Int) {
        listAdapter.notifyItemChanged(position, Unit)
    }

    /**
     * Builds one radio dot per item and checks only the first, so position 0 is selected after
     * every list update; for example, 4 items give 4 dots with the first checked.
     */
    private fun initPageIndicator() {
        pagerIndicator.removeAllViews()
        val count: Int = docsItems.size
        for (position in docsItems.indices) {
            val indicator = inflate(context, R.layout.pager_indicator_dot_small_item, null) as MaterialRadioButton
            val layoutParam = RadioGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.page_indicator_dot_small_width),
                resources.getDimensionPixelSize(R.dimen.page_indicator_dot_small_height)
            )
            pagerIndicator.addView(indicator, layoutParam)
            if (position == 0) {
                indicator.isChecked = true
            }

            //항목이 1개뿐이면 인디케이터를 보이지 않도록 한다.
            if (docsItems.size == 1) {
                pagerIndicator.visibility = View.INVISIBLE
            } else {
                pagerIndicator.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Player controls go to the list, which owns the players; the ?. skips the call when the list
     * view is not found.
     */
    override fun pausePlayer() {
        comingSoonList?.pausePlayer()
    }

    override fun resumePlayer() {
        comingSoonList?.resumePlayer()
    }

    override fun seekPlayer(position: Long) {
        comingSoonList?.seekPlayer(position)
    }

    override fun setVolume(volume: Float) {
        comingSoonList?.setVolume(volume)
    }

    override fun mutePlayer(isChecked: Boolean) {
        comingSoonList?.mutePlayer(isChecked)
    }

    override fun playVideo(item: Bundle?) {

    }

    override fun releasePlayer() {
        comingSoonList?.releasePlayer()
    }

    /**
     * Shown instead of sending the request when app notifications are off; the context must be an
     * Activity.
     */
    internal fun showAppNotificationDisabledDialog() {
        ConfirmCancelPopUp.show(context as Activity, Key.getString(R.string.app_push_is_disabled), null, true, AppNotificationDisabledListener())
    }

    /**
     * The context must be a PelviBexActivity, whose lifecycleScope cancels the coroutine when that
     * activity is destroyed. The lock covers only the check and the launch; the request itself
     * runs after this method returns.
     */
    @Synchronized
    internal fun requestAlarmSet(docId: String, checked: Boolean, item: Bundle) {

        // 이전 알람 설정 요청이 아직 진행 중이면 무시한다.
        if (alarmSetJob != null && alarmSetJob!!.isActive) {
            return
        }

        (context as PelviBexActivity).lifecycleScope.launch {
            // The network call runs on IO. A null response skips the result handling, and the
            // finish line is logged in either case.
            alarmSetJob = async {
                withContext(Dispatchers.IO) {
                    // The doc id fills the path placeholder, and the access token from stored
                    // settings goes into the bearer header.
                    val endpoint = "https://api.service.example/v2/docs/{docId}/preferences".replace("{docId}", docId)
                    val header = JSONObject().apply {
                        put("Authorization", "Bearer " + Setting.getString("accessToken"))
                    }
                    // The body is a one-element array holding a preference of type ALARM whose
                    // userData.checked is the requested state.
                    val body = JSONArray().apply {
                        put(JSONObject().apply {
                            put("type", "ALARM")
                            put(
                                "userData", JSONObject().apply {
                                    put("checked", checked)
                                }
                            )
                        })
                    }

                    PelviBexRestRequestor.post(endpoint, header, null, body, true, false)
                }?.let { bundle ->
                    withContext(coroutineContext + Dispatchers.Main) {
                        if (PelviBexRestRequestor.isAvailable(bundle)) {
                            val resBody = bundle.getBundle("resBody")
                            // A successful response must carry resBody.preferences; if either is
                            // missing, the !! throws inside the coroutine.
                            val preferences = resBody!!.getParcelableArrayList<Bundle>("preferences")!!

                            setAlarmResult(preferences, item)

                        } else {
                            (context as PelviBexActivity).showToast(bundle.getString("resMessage"), false)
                        }
                    }
                }
                Log.e(TAG, "+ requestAlarmSet()#coroutine finish")
            }

            alarmSetJob?.await()
        }


    }

    /**
     * Passes the server's preferences to the view model's updateItem. The toast reflects the
     * checked flag of the first preference; an empty list still updates the view model but shows
     * no toast.
     */
    internal fun setAlarmResult(preferences: ArrayList<Bundle>, item: Bundle) {
        comingSoonViewModel.updateItem(preferences, item)

        if (preferences.size != 0) {
            val bundle = preferences[0].getBundle("userData")
            // Both branches use the same icon and differ only in the message text.
            if (bundle!!.getBoolean("checked")) {
                (context as PelviBexActivity).showToast(R.drawable.icon_noti_on_s, Key.getString(R.string.notification_enabled), true)
            } else {
                (context as PelviBexActivity).showToast(R.drawable.icon_noti_on_s, Key.getString(R.string.notification_disabled), true)
            }
        }
    }

    private val onItemScrollChangeListener: BrightcovePlayerHorizontalRecyclerView.OnItemScrollChangeListener = object : BrightcovePlayerHorizontalRecyclerView.OnItemScrollChangeListener {
        // When scrolling settles, the dot at that position is checked; the position is used
        // directly as a child index, so it must be below the dot count.
        override fun onScrollStateIdle(position: Int) {
            if (pagerIndicator != null && pagerIndicator.childCount > 0) {
                (pagerIndicator.getChildAt(position) as MaterialRadioButton).isChecked = true
            }
        }
    }

    /**
     * The visibility is applied on the next updateList, not at once.
     */
    fun setContainerGroup(containerGroup: Group) {
        Log.e(TAG, "setContainerGroup()")
        this.containerGroup = containerGroup
    }

    /**
     * Reads docsItems from the outer container, so it must be notified only after that list
     * changes, as updateList does.
     */
    internal inner class ComingSoonListAdapter() :
        RecyclerView.Adapter<VideoPlayerViewHolder?>() {
        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): VideoPlayerViewHolder {
            // Inflated without a parent, so explicit RecyclerView params give the row full width
            // and content height.
            val v = inflate(context, R.layout.comingsoon_container_list_item, null)
            val layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            v.layoutParams = layoutParams
            return ComingSoonViewHolder(v)
        }

        override fun onBindViewHolder(
            holder: VideoPlayerViewHolder,
            position: Int
        ) {
            val item = docsItems[position]
            holder.onBindViewData(item)
        }

        inner class ComingSoonViewHolder(itemView: View) : VideoPlayerViewHolder(itemView) {
            /**
             * Texts come from per-language bundles, keyed by the stored language code, which falls
             * back to the kr key when none is stored; a missing translation leaves a text null.
             * The id and userData are required: if either is missing, the exception is caught and
             * the remaining views keep what they showed before.
             */
            override fun onBindViewData(item: Bundle) {
                super.onBindViewData(item)

                try {
                    val languageCode = Setting.getString("language", Key.Language.kr.toString())
                    val id = item.getString("id")!!
                    val titleI18NBundle = item.getBundle("title")
                    val title = titleI18NBundle?.getString(languageCode)

                    val userData = item.getBundle("userData")!!

                    val classNameTxt = itemView.findViewById<TextView>(R.id.classNameTxt)
                    classNameTxt.text = title

                    val contentTxt = itemView.findViewById<TextView>(R.id.contentTxt)
                    contentTxt.text = item.getBundle("content")?.getString(languageCode)

                    val masterNameTxt = itemView.findViewById<TextView>(R.id.masterNameTxt)
                    masterNameTxt.text = userData.getBundle("name")?.getString(languageCode)

                    val openDate = userData.getString("openDate")
                    if (openDate != null) {
                        itemView.findViewById<TextView>(R.id.openDateTxt).apply {
                            this.visibility = View.VISIBLE
                            this.text = context.getString(R.string.class_open_date).replace("{date}", openDate)
                        }
                    } else {
                        itemView.findViewById<TextView>(R.id.openDateTxt).apply {
                            this.visibility = View.INVISIBLE
                        }
                    }

                    // The alarm state is read from the item's top-level checked flag, while the
                    // server response carries it under userData.
                    val checked = item.getBoolean("checked")
                    itemView.findViewById<MaterialButton>(R.id.notificationRegBtn).apply {
                        if (checked) {
                            setIconTintResource(R.color.icon_enabled)
                        } else {
                            setIconTintResource(R.color.icon_disabled)
                        }

                        setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (!DeviceUtil.isAppNotificationEnabled()) {
                                    showAppNotificationDisabledDialog()
                                } else {
                                    // The click captures this binding's checked value and requests
                                    // the opposite state; the button tint changes only when the
                                    // response updates the item and the row is bound again.
                                    requestAlarmSet(id, !checked, item)
                                }
                            }
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            /**
             * Builds the URL from the first file id stored under coverImgKey. It returns null when
             * that list is absent or empty, but a missing files bundle throws.
             */
            override fun getCoverImageUrl(): String? {
                val files = item.getBundle("files")
                val targetFile: ArrayList<String?>? = files!!.getStringArrayList(coverImgKey)
                if (targetFile != null && targetFile.isNotEmpty()) {
                    return "https://api.service.example/v2/files/{fileId}".replace("{fileId}", targetFile[0]!!)
                }
                return null
            }

            /**
             * Returns null when userData or the video id is missing.
             */
            override fun getVideoId(): String? {
                val userData = item.getBundle("userData")
                return userData?.getString(videoIdKey)
            }

            override fun getCoverImage(): ImageView? {
                val coverImage = itemView.findViewById<View>(R.id.videoCoverImage) as ImageView
                return coverImage
            }
        }
    }

}
