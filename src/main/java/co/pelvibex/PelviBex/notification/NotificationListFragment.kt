package co.pelvibex.PelviBex.notification

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationListFragment : BasicFragment() {
    private var curExpandItemIdx: Int = 0
    private var position: Int = 0

    private var subtypes: String = "NOTICE"
    private lateinit var listAdapter: ListAdapter

    private var listItems: ArrayList<Bundle> = arrayListOf()
    internal var noticeJob: Deferred<*>? = null

    // Loads the notices of the current subtype unless a request is still running.
    internal suspend fun requestNotice() {
        val ret = noticeJob
        // Starts a new request only when none has run yet or the previous one has finished; a call
        // made while one is active does nothing.
        if (noticeJob == null || ret != null && !ret.isActive) {

            lifecycleScope.launch {
                noticeJob = this.async {
                    val coroutineContext = lifecycleScope.coroutineContext + Dispatchers.IO
                    withContext(coroutineContext) {
                        val url = "https://api.app-backend.example/v2/buckets/YOUR_BUCKET_ID/docs"
                        val headeParamMap = PelviBexRestRequestor.buildPayload()

                        // Only the first page of 30 documents is fetched; there is no paging.
                        headeParamMap.put("page", "0")
                        headeParamMap.put("pageSize", "30")
                        headeParamMap.put("types", "NOTICE")
                        headeParamMap.put("subtypes", subtypes)

                        // A null result ends the request without changing the list.
                        val result = PelviBexRestRequestor.get(url, null, headeParamMap, showDebug = false, includeResStr = true) ?: return@withContext

                        // main context
                        withContext(Dispatchers.Main) {
                            if (!PelviBexRestRequestor.isAvailable(result)) {
                                val resMessage = result.getString("resMessage")
                                showToast(resMessage, false)
                            } else {
                                val restResult = result.getBundle("resBody")!!

                                val docs = restResult.getParcelableArrayList<Bundle>("docs")

                                // Docs are unescaped in place before titles are read and filtered.
                                if (docs != null) PelviBexUtil.unescapedDocs(docs)
                                addListItems(docs)
                            }
                        }
                    }
                    Log.e(TAG, "+ requestNotice()#coroutine finish")
                }
                noticeJob?.await()
            }
        }
    }


    /**
     * The first load waits until the fragment is resumed, which comes after onViewCreated, so
     * listAdapter is already initialized when addListItems runs.
     */
    init {
        lifecycleScope.launch {
            whenResumed {
                Log.e(TAG, "+ init{}: whenResumed")
                requestNotice()
            }
        }
        // -1 marks that no item is expanded.
        curExpandItemIdx = -1
    }

    constructor(types:String, position: Int): this() {
        subtypes = types
        this.position = position
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.notification_list_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rvList: RecyclerView = requireView().findViewById(R.id.notificationList)
        rvList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        (rvList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvList.setHasFixedSize(true)
        listAdapter = ListAdapter()
        rvList.adapter = listAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    private inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.onBindViewData(listItems[position])
        }

        override fun getItemCount(): Int =
                listItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val context = this@NotificationListFragment.context ?: throw NullPointerException()
            // Inflating without a parent gives the view no layout params, so they are set
            // explicitly below.
            val v = View.inflate(context, R.layout.notification_list_item, null)
            v.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ItemViewHolder(v)
        }

        // ViewHolder Class
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun onBindViewData(item: Bundle) {
                try {
                    val language = Setting.getString("language", Key.Language.kr.toString())
                    val clickView = itemView.findViewById<View>(R.id.titleView)
                    val titleView = itemView.findViewById<TextView>(R.id.textView)
                    val dateView = itemView.findViewById<TextView>(R.id.dateView)

                    val title = item.getBundle("title")
                    titleView.text = title?.getString(language)

                    // A missing "updated" reads as 0.
                    val updated = item.getLong("updated")
                    dateView.text = Key.SDF_DATE.format(updated)


                    clickView.setOnClickListener {
                        // Every item opens the same web notice page, whatever the item.
                        PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebNoticeUrl())
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    @Synchronized
    internal fun addListItems(items: ArrayList<Bundle>?) {
        // Each call replaces the whole list rather than appending.
        listItems.clear()
        // An empty or null result clears the list but does not report a count to the activity.
        if (items == null || items.isEmpty()) {
            listAdapter.notifyDataSetChanged()
            return
        }

        val language = Setting.getString("language", Key.Language.kr.toString())
        for (item in items) {
            val title = item.getBundle("title")?.getString(language)
            // Items with no title in the current language are dropped, so the shown count can be
            // lower than the number of docs.
            if (title.isNullOrEmpty()  == false)
                listItems.add(item)
        }

        listAdapter.notifyDataSetChanged()

        (activity as NotificationListActivity?)!!.updateItemCount(position, listItems.size)
    }

    fun getItemCount(): Int {
        return listAdapter.itemCount
    }


}
