/*
 * Shows a vertical list of upcoming items, each row with a cover image, a video played through
 * ExoPlayerVerticalRecyclerView, text in the chosen language and a notification toggle. onCreate
 * obtains an activity-scoped ComingSoonViewModel. After the first layout pass, the fragment
 * observes its LiveData: a bundle whose "type" is UPDATE_LIST copies the model's docsItems into
 * the adapter's local list, and one with UPDATE_ITEM refreshes a single row. A notification tap
 * launches an AlarmSetRequest, and setAlarmResult hands the returned notifications to the view
 * model and shows a toast. Resume, pause and destroy are forwarded to the list's player.
 */
package co.pelvibex.PelviBex.comingsoon

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.ComingSoonViewModel
import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerVerticalRecyclerView
import co.pelvibex.PelviBex.player.exoplayer2.VideoPlayerViewHolder
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.LanguageChangable
import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.DeviceUtil
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Implements LanguageChangable so a language switch can rebind every row through applyLanguage.
 */
class ComingSoonFragment : BasicFragment(), LanguageChangable {
    /**
     * Copied into the list in onActivityCreated; when true, each bound row also shows its top and
     * bottom test dividers.
     */
    val drawDebugLine = false

    /**
     * Key into each item's "files" bundle; only the first file id stored under it is used for the
     * cover image, and videoKey works the same way for the video.
     */
    var coverImgKey = "comingSoonMainImage16on9"
    var videoKey = "comingSoonMainVideo16on9"


    /**
     * Obtained from the activity's ViewModelProvider, so the same instance and its loaded list
     * outlive a recreated fragment view.
     */
    private lateinit var comingSoonViewModel: ComingSoonViewModel

    private lateinit var comingSoonList: ExoPlayerVerticalRecyclerView
    /**
     * Local snapshot read by the adapter; only updateList replaces its contents.
     */
    private var docsItems = arrayListOf<Bundle>()
    private lateinit var listAdapter: ComingSoonListAdapter

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs after onAttach, so activity is set here and the !! holds.
        comingSoonViewModel = ViewModelProvider(activity!!).get(ComingSoonViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        contentView =
            inflater.inflate(R.layout.comingsoon_fragment, container, false)

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        comingSoonList = contentView.findViewById(R.id.comingSoonList)

        comingSoonList.listLayoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        comingSoonList.layoutManager = comingSoonList.listLayoutManager
        comingSoonList.addItemDecoration(ComingSoonDecoration(comingSoonList))

        listAdapter = ComingSoonListAdapter()
        comingSoonList.adapter = listAdapter

        // Observation starts only after the first global layout, when the list has been measured.
        // The listener removes itself first; otherwise every later layout pass would register one
        // more observer.
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                registerLiveDataObserver()
            }
        })
    }

    private fun registerLiveDataObserver() {
        // Tied to viewLifecycleOwner, so the observer is dropped when the view is destroyed and a
        // new one is added for the next view.
        comingSoonViewModel.liveData.observe(viewLifecycleOwner, object : Observer<Bundle> {
                override fun onChanged(value: Bundle) {
                    // getInt yields 0 when "type" is absent; any value matching neither constant
                    // is ignored.
                    val type = value.getInt("type")

                    when (type) {
                        ComingSoonViewModel.UPDATE_LIST -> {
                            updateList()
                        }

                        ComingSoonViewModel.UPDATE_ITEM -> {
                            updateItem(value.getInt("index"))
                        }
                    }
                }
            })

        // LiveData replays its last value to a new observer, so a recreated view redraws from the
        // cached data; a network request is made only when nothing has been posted yet.
        if (comingSoonViewModel.liveData.value == null) {
            comingSoonViewModel.request()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onActivityCreated runs after onViewCreated, so comingSoonList is already initialized
        // here.
        comingSoonList.drawDebugLine = drawDebugLine
    }

    override fun onResume() {
        super.onResume()

        resumePlayer()
    }

    override fun onPause() {
        super.onPause()

        pausePlayer()
    }

    override fun onDestroy() {
        super.onDestroy()

        releasePlayer()
    }

    fun pausePlayer() {
        comingSoonList.pausePlayer()
    }

    fun resumePlayer() {
        comingSoonList.resumePlayer()
    }

    fun releasePlayer() {
        comingSoonList.releasePlayer()
    }

    fun mutePlayer(isChecked: Boolean) {
        comingSoonList.mutePlayer(isChecked)
    }

    /**
     * Replaces the snapshot wholesale and rebinds every row. For example, with 0 documents in the
     * model, comingSoonEmpty becomes visible and the list shows nothing.
     */
    @Synchronized
    fun updateList() {
        docsItems.clear()

        docsItems.addAll(comingSoonViewModel.docsItems)

        if (docsItems.size == 0) {
            view!!.findViewById<TextView>(R.id.comingSoonEmpty).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.comingSoonEmpty).visibility = View.GONE
        }

        listAdapter.notifyDataSetChanged()
    }

    fun updateItem(index: Int) {
        // The non-null payload lets the default item animator rebind the same holder in place
        // rather than cross-fading a copy. Only the two-argument onBindViewHolder is overridden,
        // so the row is still fully rebound.
        listAdapter.notifyItemChanged(index, Unit)
    }

    internal fun showAppNotificationDisabledDialog() {
        ConfirmCancelPopUp.show(activity!!, Key.getString(R.string.app_push_is_disabled),
            null,
            true,
            AppNotificationDisabledListener()
        )
    }

    /**
     * While this holds an active job, requestAlarmSet returns without starting another request.
     */
    internal var alarmSetJob: Deferred<*>? = null

    @Synchronized
    internal fun requestAlarmSet(docId: String, checked: Boolean, item: Bundle) {
        if (alarmSetJob?.isActive == true) return

        // Launched in lifecycleScope, so the coroutine is cancelled when the fragment is
        // destroyed.
        lifecycleScope.launch {
            AlarmSetRequest(this@ComingSoonFragment, docId, checked, item)
        }
    }

    /**
     * The view model is updated before any toast. An empty notification list gives no toast;
     * otherwise the first entry's userData "checked" selects the enabled or disabled message, both
     * with the same icon.
     */
    internal fun setAlarmResult(notifications: ArrayList<Bundle>, item: Bundle) {
        comingSoonViewModel.updateItem(notifications, item)

        if (notifications.size != 0) {
            val userData = notifications[0].getBundle("userData")!!

            if (userData.getBoolean("checked")) {
                showToast(R.drawable.icon_noti_on_s, Key.getString(R.string.notification_enabled), true)
            } else {
                showToast(R.drawable.icon_noti_on_s, Key.getString(R.string.notification_disabled), true)
            }
        }
    }

    override fun applyLanguage() {
        // Row texts are picked by language at bind time, so a full rebind is what applies the new
        // language.
        updateList()
    }

    internal inner class ComingSoonListAdapter : RecyclerView.Adapter<VideoPlayerViewHolder>() {
        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComingSoonViewHolder {
            // Inflated without a parent, so the RecyclerView layout params are set explicitly to
            // give the row full width and content height.
            val view = View.inflate(context, R.layout.comingsoon_fragment_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            return ComingSoonViewHolder(view)
        }

        override fun onBindViewHolder(holder: VideoPlayerViewHolder, position: Int) {
            Log.e(TAG, "+ onBindViewHolder(): $position")

            holder.onBindViewData(docsItems[position])
        }

        internal inner class ComingSoonViewHolder(itemView: View) :
            VideoPlayerViewHolder(itemView) {

            override fun getCoverImage(): ImageView {
                return itemView.findViewById(R.id.coverImg)
            }

            override fun getCoverImageUrl(): String? {
                // Builds the cover URL by inserting the first file id into the template. It
                // returns null when the key is missing or its list is empty, while a missing
                // "files" bundle throws here.
                val fileIds = item.getBundle("files")!!
                val fileId = fileIds.getStringArrayList(coverImgKey)

                return if(fileId == null || fileId.size == 0) {
                    null
                } else {
                    "https://api.media-service.example/v2/files/{fileId}".replace("{fileId}", fileId[0])
                }
            }

            /**
             * Returns a streaming URL for the first video file. Any exception, such as a missing
             * id or files bundle or an empty list, is printed and yields null.
             */
            override fun getVideoId(): String? {
                return try {
                    val docId = item.getString("id")!!

                    val files = item.getBundle("files")!!
                    val fileId = files.getStringArrayList(videoKey)

                    if(fileId != null) {
                        "https://api.media-service.example/v2/docs/{docId}/files/{fileId}"
                            .replace("{docId}", docId)
                            .replace("{fileId}", fileId[0].toString()) + "?streaming=true"
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                    null
                }
            }

            override fun onBindViewData(item: Bundle) {
                super.onBindViewData(item)

                try {
                    // Text bundles are keyed by language code; the Korean key is used when no
                    // "language" setting is stored.
                    val lang =
                        Setting.getString("language", Key.Language.kr.toString())

                    val docId = item.getString("id")!!

                    val title = item.getBundle("title")
                    val titleStr = title?.getString(lang)

                    val userData = item.getBundle("userData")!!

                    // Image Loading
                    val files = item.getBundle("files")!!
                    val thumbnail = files.getStringArrayList(coverImgKey)
                    // A row without a thumbnail has its image cleared, so a recycled holder does
                    // not keep the previous item's picture.
                    if (thumbnail != null && thumbnail.isNotEmpty()) {
                        val fileId = thumbnail[0]

                        PelviBexUtil.downloadImage(
                            docId,
                            fileId,
                            itemView.findViewById(R.id.coverImg),
                            itemView.context
                        )
                    } else {
                        PelviBexUtil.clearImage(
                            itemView.findViewById(R.id.coverImg),
                            itemView.context
                        )
                    }

                    // Description Area
                    val className = item.getBundle("title")
                    // When the title bundle has no entry for the current language, the text
                    // becomes null and the view shows nothing.
                    itemView.findViewById<TextView>(R.id.classNameTxt).text = className?.getString(lang)

                    val content = item.getBundle("content")
                    itemView.findViewById<TextView>(R.id.contentTxt).text = content?.getString(lang)

                    val masterName = userData.getBundle("name")
                    itemView.findViewById<TextView>(R.id.masterNameTxt).text = masterName?.getString(lang)

                    val openDate = userData.getString("openDate")
                    if (openDate != null) {
                        itemView.findViewById<TextView>(R.id.openDateTxt).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.openDateTxt).text =
                            itemView.context.getString(R.string.class_open_date).replace("{date}", openDate)
                    } else {
                        // INVISIBLE rather than GONE keeps the row's layout the same whether or
                        // not an open date exists.
                        itemView.findViewById<TextView>(R.id.openDateTxt).visibility = View.INVISIBLE
                    }

                    // The item's top-level "checked" flag drives both the icon tint and the state
                    // that the next tap requests.
                    val checked = item.getBoolean("checked")

                    if (checked) {
                        itemView.findViewById<MaterialButton>(R.id.notificationRegBtn)
                            .setIconTintResource(R.color.icon_enabled)
                    } else {
                        itemView.findViewById<MaterialButton>(R.id.notificationRegBtn)
                            .setIconTintResource(R.color.icon_disabled)
                    }

                    // The listener captures checked at bind time and requests the opposite state.
                    // For example, if checked is false, a tap calls requestAlarmSet(docId, true,
                    // item), unless app notifications are off, in which case the dialog is shown
                    // instead.
                    itemView.findViewById<MaterialButton>(R.id.notificationRegBtn).setOnClickListener {
                        if (!DeviceUtil.isAppNotificationEnabled()) {
                            showAppNotificationDisabledDialog()
                        } else {
                            requestAlarmSet(docId, !checked, item)
                        }
                    }

                    // For Debug Mode
                    if (drawDebugLine) {
                        // Binding only ever turns the dividers visible, never hides them.
                        itemView.findViewById<View>(R.id.topTestDivider).visibility = View.VISIBLE
                        itemView.findViewById<View>(R.id.bottomTestDivider).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    // An exception stops binding partway, leaving the remaining views with
                    // whatever they showed before.
                    e.printStackTrace()
                }
            }
        }

    }
}
