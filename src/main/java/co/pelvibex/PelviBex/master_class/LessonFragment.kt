/*
 * Shows the lessons of the class doc that the host activity publishes, with the user's watch-later
 * marks and paused progress. A new class doc calls requestLessons, which fetches lesson docs on
 * the IO dispatcher. When an access token is stored, it also fetches the SEELATER and PAUSED
 * preferences. It then hands both lists to addListItems on the main thread. That method pulls out
 * a teaser doc, sorts the lessons by userData.index, fills docItems and preferenceItems, reports
 * the most recently paused lesson to the host and refreshes the list and purchase card. The
 * adapter reads those two shared lists for every row, and tapping a row opens the player or the
 * purchase screen. Toggling a row's check button posts a SEELATER preference and merges the
 * server's reply back into preferenceItems.
 */
package co.pelvibex.PelviBex.master_class

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity
import co.pelvibex.PelviBex.purchase.PurchaseActivity
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil
import com.zenronex.library.widget.recyclerview.SpaceDividerDecoration

import java.util.Collections

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements View.OnClickListener only for the purchase button, which onViewCreated registers;
 * other ids fall through to an empty branch.
 */
class LessonFragment : BasicFragment(), View.OnClickListener {

    /**
     * Set in onCreate by casting the attached activity, so the fragment can only live inside
     * MasterClassActivity; it supplies the class doc, purchase type, expiry date and access check.
     */
    internal var host: MasterClassActivity? = null
    private lateinit var listAdapter: ListAdapter
    /**
     * Preference bundles from the server, matched to lessons by their parentId and type;
     * addListItems replaces them and setWatchLaterResult patches single entries.
     */
    private var preferenceItems = ArrayList<Bundle>()
    /**
     * Lesson docs in display order, without the teaser; the adapter's backing list, also handed
     * whole to the player.
     */
    private var docItems = ArrayList<Bundle>()
    /**
     * Holds the running lesson fetch, so requestLessons can tell whether one is still active.
     */
    private var lessonJob: Deferred<Boolean>? = null
    /**
     * Stays set once found; addListItems only overwrites it when a later load contains a teaser.
     */
    var teaserItem: Bundle? = null      // 티저 클래스

    /**
     * Holds the running watch-later request, used by requestWatchLaterSet to ignore taps while one
     * is active.
     */
    internal var watchLaterSetJob: Deferred<Boolean>? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
	}

	override fun onDetach() {
		super.onDetach()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Throws ClassCastException if the activity is any other type.
		host = activity as MasterClassActivity
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Kept in contentView because onClick later takes its window token to hide the keyboard.
		contentView = inflater.inflate(R.layout.lesson_fragment, container, false)
		return contentView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.lessonList).layoutManager = layoutManager
		requireView().findViewById<RecyclerView>(R.id.lessonList).addItemDecoration(
            SpaceDividerDecoration(requireView().findViewById<RecyclerView>(R.id.lessonList).resources.getDimensionPixelSize(R.dimen.lesson_list_item_top_space))
        )
		// The item count changing never resizes the RecyclerView itself, so adapter updates skip a
		// full layout of the list.
		requireView().findViewById<RecyclerView>(R.id.lessonList).setHasFixedSize(true)
		listAdapter = ListAdapter()
		requireView().findViewById<RecyclerView>(R.id.lessonList).adapter = listAdapter

        requireView().findViewById<MaterialButton>(R.id.purchaseBtn).setOnClickListener(this)

        // Runs before any data arrives; bindPurchaseView sets the expiry text again once lessons
        // load.
        applyLanguage()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

        // The observer is bound to this fragment's view lifecycle. Each new doc triggers a lesson
        // reload.
        host?.classDocLiveData?.observe(viewLifecycleOwner, object :
            Observer<Bundle> {
            override fun onChanged(doc: Bundle?) {
                // A doc that arrives while an earlier fetch is still active is dropped, not
                // queued.
                requestLessons(doc)
            }
        })
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onClick(view: View) {
		val context: FragmentActivity = activity!!
        val inputMan: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard before handling any click.
        inputMan.hideSoftInputFromWindow(contentView!!.windowToken, 0)

		when (view.id) {
            R.id.purchaseBtn -> {
                showPurchaseActivity(activity)
            }

            else -> {

            }
        }
	}

    // 레슨 목록 요청
    @Synchronized
    fun requestLessons(doc: Bundle?) {

        // Returns without fetching when there is no doc or when the previous lessonJob is still
        // active.
        if(doc == null) return
        if(lessonJob != null && lessonJob?.isActive!!) return

        // async on lifecycleScope starts on the main dispatcher, so the progress bar calls before
        // withContext run on the UI thread.
        lessonJob = lifecycleScope.async {
            Log.e(TAG, "+ requestLessons(): lessonJob started")

            requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).visibility = View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()

            val upperContext = lifecycleScope.coroutineContext
            // Network work moves to IO, but the result is parsed and applied back on
            // Dispatchers.Main.
            withContext(context = upperContext + Dispatchers.IO) {
                val url = "https://api.lesson-service.example/v2/buckets/SVCBucket_676229477912576/docs"

                val params = PelviBexRestRequestor.buildPayload()
                // One request for page 0 of up to 100 LESSON docs whose parent is this class,
                // sorted ascending by userData.index; lessons past the first 100 are never
                // fetched.
                params.put("page", "0")
                params.put("pageSize", "100")
                params.put("types", "LESSON")
                params.put("parentIds", doc.getString("id"))
                // The field path is sent with literal double quotes around it.
                params.put("orderBy", "\"userData.index\"")
                params.put("orderDirection", "ASC")

                var headers: JSONObject? = null

                // 로그인상태일 때만 시청정보를 요청한다.
                if(Setting.getString("accessToken") != null) {
                    // Only with a token are the auth header and the SEELATER/PAUSED preference
                    // request added; anonymous users get docs with no preferences.
                    headers = JSONObject()
                    headers.put("Authorization", "Bearer ${Setting.getString("accessToken")}")
                    params.put("fetchPreferenceTypes", "SEELATER,PAUSED")
                }

                // A null response skips the whole result block, but the progress bar is still
                // hidden below.
                val res = PelviBexRestRequestor.get(url, headers, params, false, true)
                res?.let {
                    withContext(Dispatchers.Main) {
                        if (PelviBexRestRequestor.isAvailable(it)) {
                            val resBody = it.getBundle("resBody")!!

                            val preferences: ArrayList<Bundle>? = resBody.getParcelableArrayList<Bundle>("preferences")       // 레슨시청정보
                            val docs: ArrayList<Bundle>? = resBody.getParcelableArrayList<Bundle>("docs")                     // 레슨정보

                            docs?.let { docs -> if(docs.isNotEmpty()) PelviBexUtil.unescapedDocs(docs) }

                            // Either list may be null; addListItems clears the old lists first, so
                            // a reply without docs empties the screen.
                            addListItems(preferences, docs)
                        }
                        else {
                            // A failed response leaves the current list untouched and only shows
                            // the server message.
                            showToast(it.getString("resMessage"), false)
                        }
                    }
                }
            }

            // UI 스레드에서 실행함.
            requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()

            Log.e(TAG, "+ requestLessons(): lessonJob finished")

            // The Deferred's value; this file only checks isActive and never awaits it.
            true
        }
    }

    // 레슨들 추가
    @Synchronized
    internal fun addListItems(preferences: ArrayList<Bundle>?,  docs: ArrayList<Bundle>?) {

        // Every load starts by clearing both lists, so a reload replaces rather than appends.
        try {
            preferenceItems.clear()
            docItems.clear()

            // With no docs, updateList shows a count of 0 and hides the purchase card.
            if(docs == null || docs.isEmpty()) {
                updateList()
                return
            }

            if (preferences != null && preferences.isNotEmpty()) {
                preferenceItems.addAll(preferences)
            }

            // 티저 클래스 처리
            for(doc in docs) {
                // Only the first doc flagged isTeaser is taken, and the scan stops there.
                if(doc.getBundle("userData")?.getBoolean("isTeaser")!!) {
                    teaserItem = doc
                    break
                }
            }

            // Removing the teaser keeps it out of the count, the rows, the recent-lesson choice
            // and the player's list.
            if(teaserItem != null) docs.remove(teaserItem)

            // 레슨을 순차대로 정렬
            Collections.sort( docs ) { lo, ro ->
                val lt: Int = lo.getBundle("userData")?.get("index").let { when (it) { is Int -> it; is String -> it.toInt(); else -> 0 } }
                // index may arrive as Int or String and anything else counts as 0; e.g. indexes
                // "10", 2 and absent sort as absent, 2, "10". A non-numeric string throws, which
                // the catch below absorbs.
                val rt: Int = ro.getBundle("userData")?.get("index").let { when (it) { is Int -> it; is String -> it.toInt(); else -> 0 } }
                lt.compareTo(rt)
            }

            // The sorted docs become the backing list before the recent lesson is chosen, because
            // getRecentWatchLesson scans docItems.
            docItems.addAll(docs)

            // 액티비티에 최근 시청 레슨 정보 세팅
            host?.setRecentWatchLesson(getRecentWatchLesson())

            updateList()
        } catch (e: Exception) {
            // On an exception the lists keep whatever was filled so far and the list is not
            // refreshed.
            e.printStackTrace()
        }
    }

    // 리스트 업데이트
    @Synchronized
    private fun updateList() {
        // The fetch result can land after the fragment is detached; without this check requireView
        // would throw.
        if(!isAdded) return
        // An empty list hides the whole purchase card instead of binding it.
        if(docItems.isEmpty()) {
            requireView().findViewById<TextView>(R.id.lessonsCntTxt).text = "0"
            requireView().findViewById<MaterialCardView>(R.id.purchaseCard).visibility = View.GONE
            listAdapter.notifyDataSetChanged()
            return
        }

        // 레슨갯수
        requireView().findViewById<TextView>(R.id.lessonsCntTxt).text =  docItems.size.toString()

        bindPurchaseView()

        listAdapter.notifyDataSetChanged()
    }

    // 레슨 구매 버튼 결정
    private fun bindPurchaseView() {
        // purchaseType "ALL" shows both groups; "CLASS" hides both and so the card; any other
        // value, null included, shows only the single-class group and the card.
        requireView().findViewById<Group>(R.id.allAccessGroup).visibility = if(host?.purchaseType == "ALL") View.VISIBLE else View.GONE
        requireView().findViewById<Group>(R.id.singleAccessGroup).visibility = if(host?.purchaseType == "CLASS") View.GONE else View.VISIBLE
        requireView().findViewById<MaterialCardView>(R.id.purchaseCard).visibility =
            if(requireView().findViewById<Group>(R.id.allAccessGroup).visibility == View.VISIBLE || requireView().findViewById<Group>(R.id.singleAccessGroup).visibility == View.VISIBLE) View.VISIBLE else View.GONE

        // Fills the format string with the host's expiry date; a null string resource leaves the
        // text as it was.
        Key.getString(R.string.all_access_subscription_expire_date)?.let {
            requireView().findViewById<TextView>(R.id.issuedSubscriptionTxt).text = String.format(it, host?.expiredDate)
        }
    }

    // 나중에 보기 정보 조회
    fun getPreferenceSEELATER(docId: String?) : Bundle? {
        // Linear scan returning the first SEELATER entry whose parentId equals the lesson id; null
        // id or no match gives null.
        if(docId == null) return null

        for (item in preferenceItems) {
            if(item.getString("parentId") == docId && item.getString("type") == "SEELATER")
                return item
        }

        return null
    }

    // 중지 시점 정보 조회
    fun getPreferencePaused(docId: String?) : Bundle? {
        // Same scan as getPreferenceSEELATER, for the PAUSED entry that holds playback progress.
        if(docId == null) return null

        for (item in preferenceItems) {
            if(item.getString("parentId") == docId && item.getString("type") == "PAUSED")
                return item
        }
        return null
    }

    // 최근 시청 레슨을 가져온다. (preference 기준)
    fun getRecentWatchLesson() : Bundle? {
        // Picks the lesson whose PAUSED preference has the largest created value; e.g. created 100
        // on lesson 1 and 250 on lesson 3 picks lesson 3, and a tie keeps the earlier lesson.
        var rLesson:Bundle? = null
        var rPreference:Bundle? = null

        for (lesson in docItems) {
            val lPreference = getPreferencePaused(lesson.getString("id"))
            if(lPreference != null) {
                if(rPreference == null || lPreference.getLong("created") > rPreference.getLong("created")) {
                    rLesson = lesson
                    rPreference = lPreference
                }
            }
        }

        // With no paused lesson, falls back to the first lesson; with no lessons, returns null.
        if(rLesson == null) rLesson = docItems.firstOrNull() ?: return null

        Log.e(TAG, "+ getRecentWatchLesson(): \n${TextUtil.formatBundleToString(rLesson)}")

        return rLesson
    }

    // 나중에 보기 (체크/체크해지)
    @Synchronized
    internal fun requestWatchLaterSet(docId: String, checked: Boolean, item: Bundle) {

        // A tap while the previous toggle is still active is ignored.
        if(watchLaterSetJob != null && watchLaterSetJob?.isActive == true) return

        lifecycleScope.launch {
            watchLaterSetJob = async {

                val upperContext = lifecycleScope.coroutineContext
                withContext(context = upperContext + Dispatchers.IO) {

                    // The lesson id is substituted into the path, so the preference is stored per
                    // lesson.
                    val url =
                        "https://api.lesson-service.example/v2/docs/{docId}/preferences".replace("{docId}", docId)

                    val headers = JSONObject()
                    headers.put("Authorization", "Bearer ${Setting.getString("accessToken")}")

                    // 파라미터 구성
                    val parentIds = JSONArray()

                    // The body is a one-element array [{type: SEELATER, userData: {checked}}]; the
                    // object is added first and filled afterwards, and the array sees those later
                    // puts.
                    var objParam = JSONObject()
                    parentIds.put(objParam)

                    objParam.put("type", "SEELATER")

                    val objUserData = JSONObject()
                    objUserData.put("checked", checked)

                    objParam.put("userData", objUserData)

                    // Unlike the lesson fetch, this always sends the Authorization header, even if
                    // no token is stored.
                    val res = PelviBexRestRequestor.post(url, headers, null, parentIds, true, false)
                    res?.let {
                        withContext(Dispatchers.Main) {
                            if (PelviBexRestRequestor.isAvailable(it)) {
                                val resBody = it.getBundle("resBody")!!
                                val preferences: ArrayList<Bundle>? = resBody.getParcelableArrayList<Bundle>("preferences")
                                preferences?.let {
                                    // Only a reply that carries a preferences list updates the
                                    // row.
                                    setWatchLaterResult(preferences, item)       // 시청결과 표시
                                }
                            }
                            else {
                                showToast(it.getString("resMessage"), false)
                            }
                        }
                    }
                }

                Log.e(TAG, "+ requestWatchLaterSet(): watchLaterSetJob finished")

                true
            }
        }
    }

    // 나중에 보기 결과 세팅
    @Synchronized
    fun setWatchLaterResult(newPreferences: ArrayList<Bundle>, item: Bundle) {

        // Only the first returned preference is used; an empty list changes nothing.
        try {
            if(newPreferences.size == 0) return

            // Looks up the lesson's existing SEELATER entry so the reply replaces it in place
            // rather than adding a duplicate.
            val oldPreference = getPreferenceSEELATER(item.getString("id"))

            if(oldPreference != null) {
                val index = preferenceItems.indexOf(oldPreference)
                // ArrayList.set returns the element it replaced, so the add only runs if that old
                // element was null.
                if(preferenceItems.set(index, newPreferences[0]) == null) preferenceItems.add(newPreferences[0])
            }
            else {
                preferenceItems.add(newPreferences[0])
            }

            // 갱신
            listAdapter.notifyItemChanged(docItems.indexOf(item), Unit)

            // 마스터클래스 목록쪽에 통지
            val intent = Intent(Key.ACTION_UPDATE_WATCH_LATER)
            // Tells other screens in the app that watch-later state changed; the intent carries no
            // extras.
            LocalBroadcastManager.getInstance(this.context!!).sendBroadcast(intent)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

	/**
	 * Inner class, so it reads the fragment's docItems and preferenceItems directly at bind time.
	 */
	inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

		override fun getItemCount() : Int {
			return docItems.size
		}

		override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
			val item = docItems[position]
			holder.onBindViewData(item)
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ItemViewHolder {
			// Inflated without a parent, so the row's layout params are set explicitly on the next
			// line.
			val itemView = View.inflate(context as Context, R.layout.lesson_fragment_list_item, null)
			itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
			return ItemViewHolder(itemView)
		}

		inner class ItemViewHolder : RecyclerView.ViewHolder {

			constructor(itemView: View) : super(itemView)

			/**
			 * Binds every view on each call, so a recycled row never keeps the previous lesson's
			 * state.
			 */
			fun onBindViewData(item: Bundle) {
                try {
                    // Title and content are read from per-language bundles keyed by this setting,
                    // which defaults to Korean.
                    val lang = Setting.getString("language", Key.Language.kr.toString())
                    val docId = item.getString("id")!!

                    // 나중에 보기 정보
                    var checked = false
                    // The icon is on only when a SEELATER entry exists with checked true; a
                    // missing entry or missing userData shows it off.
                    getPreferenceSEELATER(docId)?.let {
                        it.getBundle("userData")?.let{
                            checked = it.getBoolean("checked")          // 나중에보기 체크결과 가져오기
                            itemView.findViewById<MaterialButton>(R.id.checkBtn).setIconResource(if(checked) R.drawable.icon_mylist_on_xs else R.drawable.icon_mylist_off_xs)
                        } ?: itemView.findViewById<MaterialButton>(R.id.checkBtn).setIconResource(R.drawable.icon_mylist_off_xs)
                    } ?: itemView.findViewById<MaterialButton>(R.id.checkBtn).setIconResource(R.drawable.icon_mylist_off_xs)

                    // 시청률 (중지했던 장소) 프로그래스 업데이트
                    getPreferencePaused(docId)?.let {
                        it.getBundle("userData")?.let {
                            // progress is a fraction that may be stored as Int or Double and is
                            // scaled by 100; e.g. 0.42 becomes 42, an Int 1 becomes 100. With no
                            // PAUSED entry the bar resets to 0.
                            val progress: Double = if (it.get("progress") is Int) it.getInt("progress").toDouble() else it.getDouble("progress")
                            itemView.findViewById<ProgressBar>(R.id.elapsedProgress).progress = (progress * 100).toInt()
                        }
                    } ?: run {
                        itemView.findViewById<ProgressBar>(R.id.elapsedProgress).progress = 0
                    }

                    // 타이틀
                    itemView.findViewById<TextView>(R.id.lessonTitleTxt).text = item.getBundle("title")?.getString(lang)

                    // 컨텐츠
                    itemView.findViewById<TextView>(R.id.contentTxt).text = item.getBundle("content")?.getString(lang)

                    // 레슨 아이템(비디오) 썸네일
                    item.getBundle("userData")?.let {
                        // An empty thumbnail clears the image so the recycled view doesn't show
                        // another lesson's cover.
                        var thumbnail = it.getString("thumbnail")
                        if(!thumbnail.isNullOrEmpty()) {
                            PelviBexUtil.downloadImage(thumbnail, itemView.findViewById<ImageView>(R.id.coverImg), itemView.context)
                        }
                        else {
                            PelviBexUtil.clearImage(itemView.findViewById<ImageView>(R.id.coverImg), itemView.context)
                        }

                        // 레슨 번호
                        itemView.findViewById<TextView>(R.id.lessonNoTxt).text = if(it.get("index") is Int) it.getInt("index").toString() else it.getString("index")
                        // 레슨 길이
                        itemView.findViewById<TextView>(R.id.durationTxt).text = it.getString("playingTime")
                    }

                    // 패스 구매여부에 따라 나중에 보기 보이게 한다.
                    if(host != null && host?.isAvailableClass()!!) {
                        itemView.findViewById<MaterialButton>(R.id.checkBtn).visibility = View.VISIBLE
                    }
                    else {
                        itemView.findViewById<MaterialButton>(R.id.checkBtn).visibility = View.INVISIBLE
                    }

                    // 나중에 보기 (체크/체크 해제)
                    itemView.findViewById<MaterialButton>(R.id.checkBtn).setOnClickListener {
                        // Sends the opposite of the state read at bind time; the row is rebound
                        // after the reply, so the next tap sends the fresh opposite.
                        requestWatchLaterSet(docId, !checked, item)
                    }

                    // 레슨 재생 또는 구매 화면
                    itemView.setOnClickListener {
                        // Same access check as the check button: playable only when the host
                        // reports the class as available.
                        if(host != null && host?.isAvailableClass()!!) {
                            showLessonPlayerLandscapeActivity(activity, item)           // 패스구매가 되였으면 열람
                        }
                        else {
                            showPurchaseActivity(activity)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
			}
		}
	}

    // Purchase Activity 표시
    fun showPurchaseActivity(context: Context?) {
        // Returns when there is no context or when the host has no class doc LiveData, which the
        // purchase id comes from.
        context ?: return

        if(host?.classDocLiveData == null) return

        // The receiver posts to the main looper, so onReceiveResult runs on the UI thread.
        val h = Handler(Looper.getMainLooper())
        val receiver = object : ResultReceiver(h) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

                Log.e(TAG, "onReceiveResult: resultCode=${resultCode}\nresultData=\n${TextUtil.formatBundleToString(resultData)}")

                // 결제 성공했을 때,
                if(resultCode == 2000) {
                    // resultCode 2000 is the success code here, and only then does the host reload
                    // the class.
                    host?.requestClass()
                }

                // Any result brings MasterClassActivity back; CLEAR_TOP with SINGLE_TOP reuses an
                // existing instance and closes the activities above it.
                val masterClassIntent = Intent(context, MasterClassActivity::class.java)
                masterClassIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(
                    masterClassIntent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.fade_out)
                        .toBundle()
                )
            }
        }

        val intent = Intent(context, PurchaseActivity::class.java)
        // The receiver travels in the intent, so the purchase screen can report back without a
        // result callback.
        intent.putExtra("receiver", receiver)
        intent.putExtra("id", host?.classDocLiveData?.value?.getString("id"))
        intent.putExtra("subtypes", host?.purchaseType)
        context.startActivity(
            intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.fade_out).toBundle())
    }

    // LessonPlayerLandscapeActivity 표시
    fun showLessonPlayerLandscapeActivity(context: Context?, item: Bundle) {
        // Returns without starting anything when there is no context.
        context ?: return

        val intent = Intent(context, LessonPlayerLandscapeActivity::class.java)
        intent.putParcelableArrayListExtra("docs", docItems)
        // The player gets the whole ordered lesson list plus this lesson's position, so it can
        // move between lessons; -1 if the item isn't in docItems.
        intent.putExtra("index", docItems.indexOf(item))
        // Preferences go along so the player can use the stored PAUSED positions.
        intent.putParcelableArrayListExtra("preferences", preferenceItems)
        context.startActivity(intent,
            ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle()
        )
    }

     // 언어 별 텍스트 적용
	private fun applyLanguage() {
        // 유료 구독신청 관련
        Key.getString(R.string.all_access_subscription_expire_date)?.let {
            // Sets the expiry text with the host's date as it stands when the view is created;
            // bindPurchaseView sets it again after loading.
            requireView().findViewById<TextView>(R.id.issuedSubscriptionTxt).text = String.format(it, host?.expiredDate)
        }
        requireView().findViewById<TextView>(R.id.singClassTxt).text = Key.getString(R.string.would_purchase_single_class)
        requireView().findViewById<MaterialButton>(R.id.purchaseBtn).text = Key.getString(R.string.purchasing_single_class)
	}
}
