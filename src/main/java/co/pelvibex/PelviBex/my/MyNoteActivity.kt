/*
 * Shows the current user's memo and highlight notes for one lesson, taken from the launching
 * intent's extras, and lets each note be shared or deleted or the lesson be played. Once the
 * activity has started, init reads the extras into doc and fills the header views. requestNote
 * then fetches the notes on an IO dispatcher and hands the returned children to addListItems on
 * the main thread. The children list is the adapter's only data source: addListItems replaces it
 * wholesale, while deleteUserNote removes a single entry after the server confirms a delete. A
 * local broadcast carrying the same document id triggers a refetch, and myNoteJob and
 * noteDeleteJob keep each kind of request from running twice at once.
 */
package co.pelvibex.PelviBex.my

import android.app.Activity
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.share.SharingActivity
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.zenronex.library.util.Setting

import kotlinx.android.synthetic.main.lesson_note_list_item_highlight.view.highlight
import kotlinx.android.synthetic.main.lesson_note_list_item_memo.view.*
import kotlinx.android.synthetic.main.my_note_activity.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MyNoteActivity : PelviBexActivity() {
    private lateinit var listAdapter: ListAdapter
    /**
     * Backing list for ListAdapter, where adapter positions are indices into it, so every change
     * happens on the main thread and is followed by a notify call.
     */
    private var children = arrayListOf<Bundle>()

    /**
     * Extras of the launching intent, set in init; its "id" selects which notes are fetched and
     * which broadcasts are acted on, and it stays null until the activity has started.
     */
    private var doc: Bundle? = null

    /**
     * Handle of the running note fetch; requestNote starts a new one only when this is null or no
     * longer active, so repeated triggers while loading are dropped rather than queued.
     */
    internal var myNoteJob: Deferred<*>? = null
    /**
     * Same role for deletes: while one delete is active, further delete confirmations are ignored.
     */
    internal var noteDeleteJob: Deferred<*>? = null

    /**
     * Refreshes the list when a note change is announced; broadcasts for another document id, or
     * with no id, are ignored.
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (intent.action == Key.ACTION_UPDATE_MY_NOTE) {
                    val docId = intent.getStringExtra("id")
                    docId?.let {
                        if (it == doc?.getString("id")) {
                            requestNote()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Defers init until the activity first reaches STARTED, which comes after onCreate has
     * inflated the layout and attached the adapter, so the views init touches exist by then.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                init()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_note_activity)

        val intentFilter = IntentFilter()
        intentFilter.addAction(Key.ACTION_UPDATE_MY_NOTE)
        // Registered here and unregistered in onDestroy, so updates arrive for the whole life of
        // the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentFilter)

        applyLanguage()

        lessonNoteList.layoutManager = LinearLayoutManager(lessonNoteList.context, LinearLayoutManager.VERTICAL, false)
        lessonNoteList.setHasFixedSize(true)
        listAdapter = ListAdapter()
        lessonNoteList.adapter = listAdapter
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so these fade and slide animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    /**
     * Any exception while reading extras, filling the header or starting the fetch is printed and
     * otherwise swallowed, which leaves the screen without data.
     */
    internal fun init() {
        try {
            doc = intent.extras
            Log.e(TAG, "+ init(): doc=" + doc?.getString("id"))

            //region TEST_extras
            TEST_extras()
            //endregion TEST_extras

            /** set lesson info */
            setLessonInfo()

            /** 메모 목록 요청 */
            requestNote()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //region TEST_extras
    private fun TEST_extras() {
        // Fills doc only when the activity was launched with no extras at all.
        if (doc == null) {
            doc = Bundle()
            doc!!.putString("parentId", "SVCDoc_691386978844672")
            doc!!.putString("title", "{\"en\":\"Intro\",\"kr\":\"인트로\"}")

            var userData = Bundle()

            var name = Bundle()
            name.putString("kr", Key.Language.kr.toString())
            userData.putBundle("name", name)

            var className = Bundle()
            className.putString("kr", "홍길동의 헬스클래스")
            userData.putBundle("className", className)

            userData.putString("videoId", "6164149885001")
            userData.putInt("index", 1)
        }
    }
    //endregion TEST_extras

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
    }

    private fun applyLanguage() {
        setTitleBar(Key.getString(R.string.my_note), R.drawable.selector_button_back, 0, 0)
    }

    fun onClick(v: View) {
        // Hides the soft keyboard before handling any click, using the window token of the content
        // root.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((findViewById<View>(android.R.id.content)).windowToken, 0)
        when (v.id) {
            R.id.backBtn -> finish() // 뒤로가기
            R.id.playBtn -> showLessonPlayerLandscapeActivity() // 비디오 재생
        }
    }

    private fun setLessonInfo() {
        try {
            doc?.let {
                // The stored language code, defaulting to Korean, is the key read from each
                // localized Bundle such as title, className and name.
                val language = Setting.getString("language", Key.Language.kr.toString())
                val userData: Bundle? = it.getBundle("userData")
                userData?.let { user ->
                    val thumbnail = user.getString("thumbnail")
                    if (!thumbnail.isNullOrEmpty()) {
                        PelviBexUtil.downloadImage(thumbnail, coverImg, context)
                    } else {
                        PelviBexUtil.clearImage(coverImg, context)
                    }
                    // The index may arrive as an Int or a String, so the matching getter is used;
                    // for example, Int 1 shows as "1".
                    if (user.get("index") is Int) lessonNoTxt.text = user.getInt("index").toString()
                    else lessonNoTxt.text = user.getString("index")

                    classNameTxt.text = user.getBundle("className")?.getString(language)
                    masterNameTxt.text = user.getBundle("name")?.getString(language)
                }
                // The title must be a Bundle; if it is missing, the !! throws and the empty catch
                // leaves the title text unchanged.
                val title = it.getBundle("title")!!
                lessonTitleTxt.text = title.getString(language)
            }
        } catch (e: Exception) {
        }
    }

    private fun requestNote() {
        // Nothing is fetched without a document id, and a call made while a fetch is still active
        // does nothing.
        if (doc?.getString("id") != null) {
            if (myNoteJob == null || myNoteJob?.isActive == false) {
                lifecycleScope.launch {
                    loadingProgress.visibility = View.VISIBLE
                    loadingProgress.show()

                    myNoteJob = async {
                        // The request runs on the IO dispatcher inside the lifecycle scope, so it
                        // is cancelled together with the activity.
                        withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                            val id = doc!!.getString("id")!!
                            var requestURL = "https://api.example/v2/docs/{docId}".replace("{docId}", id)
                            val headerMap = JSONObject().apply {
                                put("Authorization", "Bearer ${Setting.getString("accessToken")}")
                            }
                            // Only page 0 with up to 100 memo and highlight entries is requested,
                            // so notes beyond the first 100 are not listed.
                            val reqParams = PelviBexRestRequestor.buildPayload().apply {
                                val fetchChildrenJson = JSONObject().apply {
                                        put("page", 0)
                                        put("pageSize", 100)
                                        put("types", "MEMO,HIGHLIGHT")
                                        put("for", "me")
                                        put("published", false)
                                }
                                // The filter object is wrapped in brackets and sent as a string,
                                // that is, a one-element JSON array.
                                put("fetchChildrenJson", "[${fetchChildrenJson}]")
                            }

                            PelviBexRestRequestor.get(requestURL, headerMap, reqParams, showDebug = false, includeResStr = true)?.also { result ->
                                withContext(Dispatchers.Main) {
                                    // Results are applied on the main thread because addListItems
                                    // and showToast touch views; a failed response shows its
                                    // resMessage instead.
                                    if (PelviBexRestRequestor.isAvailable(result)) {
                                        addListItems(result.getBundle("resBody")!!.getParcelableArrayList("children"))
                                    } else {
                                        val resp = result.getString("resMessage")
                                        showToast(resp, false)
                                    }
                                }
                            }
                        }
                        Log.e(TAG, "+ requestMyNote()#coroutine finish")
                    }
                    // Awaiting keeps the progress indicator visible until the request and its UI
                    // update have finished.
                    myNoteJob?.await()

                    loadingProgress.hide()
                }
            }
        }
    }

    /**
     * Replaces the whole list: for example, three returned children give a count of "3" and three
     * rows, while null or an empty list gives "0" and no rows.
     */
    internal fun addListItems(children: ArrayList<Bundle>?) {
        // The qualified name is needed because the parameter shadows the field of the same name.
        this@MyNoteActivity.children.clear()
        if (children.isNullOrEmpty()) {
            noteCntTxt.text = "0"
            listAdapter.notifyDataSetChanged()
        } else {
            noteCntTxt.text = children.size.toString()
            this@MyNoteActivity.children.addAll(children)
            listAdapter.notifyDataSetChanged()
        }
    }

    internal fun requestNoteDelete(note: Bundle) {
        if (noteDeleteJob?.isActive == true) return

        lifecycleScope.launch {
            noteDeleteJob = async {
                var response: Bundle? = null
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                    val id = note.getString("id")!!
                    var requestURL = "https://api.example/v2/docs/{docId}".replace("{docId}", id)
                    val headerMap = JSONObject().apply {
                        put("Authorization", "Bearer ${Setting.getString("accessToken")}")
                    }
                    // Only the result Bundle is kept from the IO block; it is read back on the
                    // main thread below.
                    response = PelviBexRestRequestor.delete(requestURL, headerMap, null, null, showDebug = true, includeResStr = false)
                }
                response?.let { result ->
                    withContext(Dispatchers.Main) {
                        // msg becomes the toast text: the header message, the resMessage, or the
                        // exception message, depending on where the check stops.
                        var msg: String? = try {
                            val resCode = result.getInt("resCode", -1)
                            val resMsg = result.getString("resMessage")
                            val resBody = result.getBundle("resBody")
                            // Success needs two checks: the transport resCode and the code in
                            // resBody's header must both be 200. For example, resCode 200 with
                            // header code 404 toasts the header's message and keeps the row.
                            if (resCode == 200) {
                                val header = resBody!!.getBundle("header")!!
                                val responseStatus: Int = header.getInt("code")
                                header.getString("version")
                                val message = header.getString("message")
                                if (responseStatus == 200) {
                                    deleteUserNote(note)
                                    // Leaves the main-thread block before the toast, so a
                                    // successful delete shows no message.
                                    return@withContext
                                }
                                message
                            } else {
                                resMsg
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            e.message
                        }
                        showToast(msg, false)
                    }
                }
                Log.e(TAG, "+ requestNoteDelete()#coroutine finish")
            }
            noteDeleteJob?.await()
        }
    }

    /**
     * Synchronized on the activity instance, so two removals through this method cannot interleave
     * their index lookup and removal.
     */
    @Synchronized
    internal fun deleteUserNote(note: Bundle) {
        // indexOf uses Bundle equality, which is reference identity, so note must be the same
        // instance held in children, as it is when passed from the row's delete button.
        val index = children.indexOf(note)
        children.remove(note)
        // Removes just that row with an animation instead of rebinding the whole list.
        listAdapter.notifyItemRemoved(index)
        if (children.isEmpty()) {
            noteCntTxt.text = "0"
        } else {
            noteCntTxt.text = children.size.toString()
        }
    }

    private fun showLessonPlayerLandscapeActivity() {
        // Playback starts only when doc exists and the purchase-history lookup for its parentId
        // returns non-null.
        if (doc != null) {
            /** purchase 여부 체크 테스트 */
            if (MainActivity.mPurchaseHistory.isAvailableClass(doc?.getString("parentId")) == null) return

            val intent = Intent(context, LessonPlayerLandscapeActivity::class.java).apply {
                // Bundle.clone makes a shallow copy, so the player gets its own top-level Bundle
                // while nested Bundles stay shared.
                putExtra("doc", doc!!.clone() as Bundle)
            }
            val options = ActivityOptions.makeCustomAnimation(
                context,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
            startActivity(intent, options.toBundle())
        }
    }

    /**
     * Opens sharing for one note, passing copies of both the lesson doc and that note; nothing
     * happens while doc is null.
     */
    internal fun showSharingActivity(child: Bundle) {
        if (doc != null) {
            val intent = Intent(this, SharingActivity::class.java).apply {
                putExtra("doc", doc!!.clone() as Bundle)
                putExtra("child", child.clone() as Bundle)
            }
            val options = ActivityOptions.makeCustomAnimation(
                this,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
            startActivity(intent, options.toBundle())
        }
    }

    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // Any type other than exactly "HIGHLIGHT", including a missing type, gets the memo
            // layout.
            return if (children[position].getString("type").equals("HIGHLIGHT"))
                TYPE_HIGHLIGHT
            else
                TYPE_MEMO
        }

        override fun getItemCount(): Int {
            return children.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            // Inflating without a parent drops the root's layout params, so they are set below to
            // full width and wrapped height; this first inflate is replaced for both known view
            // types.
            var view = View.inflate(context, R.layout.lesson_note_list_item_highlight, null)
            when (viewType) {
                TYPE_HIGHLIGHT -> view = View.inflate(context, R.layout.lesson_note_list_item_highlight, null)
                TYPE_MEMO -> view = View.inflate(context, R.layout.lesson_note_list_item_memo, null)
            }
            view.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.onBindViewData(children[position])
        }

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun onBindViewData(item: Bundle) {
                try {
                    var view = itemView
                    Setting.getString("language", Key.Language.kr.toString())
                    // A note without an id throws here, and the catch leaves the recycled row
                    // showing whatever it was bound to before.
                    val noteId = item.getString("id")!!
                    view.shareBtn.text = Key.getString(R.string.share)
                    view.shareBtn.setOnClickListener { showSharingActivity(item) }

                    view.deleteBtn.text = Key.getString(R.string.delete)
                    // Deletion asks for confirmation first; only onConfirm sends the request, and
                    // the row disappears after the server confirms.
                    view.deleteBtn.setOnClickListener {
                        /** confirm delete */
                        ConfirmCancelPopUp.show(
                            itemView.context as Activity,
                            Key.getString(R.string.would_delete),
                            null,
                            true,
                            object : ConfirmCancelPopUp.DialogListener {
                                override fun onConfirm() {
                                    requestNoteDelete(item)
                                }

                                override fun onCancel() {}
                            })
                    }

                    // Highlight and memo rows use different layouts, so each branch touches only
                    // the views of the matching layout.
                    if (item.getString("type").equals("HIGHLIGHT")) {
                        view.highlight.text = Key.getString(R.string.highlight)
                        view.titleTxt.text = item.getString("title", "")

                    } else {
                        view.memo.text = Key.getString(R.string.memo)

                        val title = item.getString("title", "")
                        val titleSpan = SpannableString(title)
                        // The underline spans the whole text, so an empty string gets an empty
                        // range.
                        titleSpan.setSpan(UnderlineSpan(), 0, titleSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        view.titleTxt.text = titleSpan

                        val content = item.getString("content", "")
                        val contentSpan = SpannableString(content)
                        contentSpan.setSpan(UnderlineSpan(), 0, contentSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        view.contentTxt.text = contentSpan
                    }
                    // "updated" is read as a Long and formatted with the shared date format; a
                    // missing key reads as 0.
                    view.dateTxt.text = Key.SDF_DATE.format(item.getLong("updated"))

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        const val TYPE_HIGHLIGHT = 0
        const val TYPE_MEMO = 1
    }

}
