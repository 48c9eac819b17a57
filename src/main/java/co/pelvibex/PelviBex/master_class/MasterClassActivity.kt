/*
 * Shows one master class, chosen by the "id" extra, in a pager with an Overview tab and a Lessons
 * tab. requestClass first waits for the purchase history and fills purchaseType and expiredDate.
 * It then GETs the class doc with fetchParents, takes the first parent as master and publishes the
 * doc through classDocLiveData. setRecentWatchLesson stores the lesson to go on with and enables
 * the play button. A tap plays that lesson when the purchase history makes the class available and
 * opens the purchase screen otherwise. onNewIntent reuses the activity and reloads, switching
 * classes when a different id arrives.
 */
package co.pelvibex.PelviBex.master_class

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.livedata.PurchaseHistory
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A master class: its CLASS_INFO doc (extra "id") and its master, with the Overview and Lessons
 * tabs. The purchase history tells whether the class can be played and how it was bought.
 */
class MasterClassActivity : PelviBexActivity(), View.OnClickListener {

    /**
     * Only this activity sets the value, on the main thread after each successful load; others
     * read it through classDocLiveData.
     */
    private val classDoc = MutableLiveData<Bundle>()
    val classDocLiveData: LiveData<Bundle> get() = classDoc

    /** The class's parent doc: its master. */
    var master: Bundle? = null
    /** "ALL" or "CLASS" while an unexpired receipt gives this class, else null. */
    var purchaseType: String? = null
    /**
     * Read from the purchase history on each load, together with purchaseType.
     */
    var expiredDate: String? = null

    private var classId: String? = null
    private var recentWatchLesson: Bundle? = null
    private val purchaseHistory = PurchaseHistory()
    /**
     * The running load; requestClass skips while it is active, and onNewIntent cancels it when
     * another class is asked for.
     */
    private var classJob: Job? = null
    /**
     * Kept as fields so onClick can call lessonFragment directly.
     */
    private val overviewFragment = OverviewFragment()
    private val lessonFragment = LessonFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.master_class_activity)
        setTitleBar("", R.drawable.selector_button_back, 0, 0)

        // Each tab pairs a title string id with its fragment; the pager adapter and the
        // TabLayoutMediator both index this list, so titles and pages stay in the same order.
        val tabs = listOf<Pair<Int, Fragment>>(R.string.overview to overviewFragment, R.string.lesson_list to lessonFragment)
        val pager = findViewById<ViewPager2>(R.id.classPager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabs.size
            override fun createFragment(position: Int) = tabs[position].second
        }
        TabLayoutMediator(findViewById<TabLayout>(R.id.classTabs), pager) { tab, position ->
            tab.text = Key.getString(tabs[position].first)
        }.attach()
        findViewById<MaterialButton>(R.id.playBtn).setOnClickListener(this)

        // With no id, requestClass returns at once and the screen stays empty.
        classId = intent.getStringExtra("id")
        requestClass()
    }

    // Comes back here (CLEAR_TOP|SINGLE_TOP) after a purchase; the class stays unless another is asked for.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A different id cancels the running load so the old class's answer is not shown for the
        // new one. With the same id the job is kept, and requestClass then returns while it is
        // still active.
        intent?.getStringExtra("id")?.let { if (it != classId) classJob?.cancel(); classId = it }
        requestClass()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.titleLeftBtn0 -> finish()
            R.id.playBtn -> {
                // The play button does nothing until a lesson is set; setRecentWatchLesson also
                // disables it for null.
                val lesson = recentWatchLesson ?: return
                if (isAvailableClass()) lessonFragment.showLessonPlayerLandscapeActivity(this, lesson)
                else lessonFragment.showPurchaseActivity(this)
            }
        }
    }

    /**
     * Available when the purchase history gives any non-null answer for this class id.
     */
    fun isAvailableClass(): Boolean = purchaseHistory.isAvailableClass(classId) != null

    /** The lesson to go on with (LessonFragment picks it); the play button opens it. */
    fun setRecentWatchLesson(lesson: Bundle?) {
        recentWatchLesson = lesson
        val language = Setting.getString("language", Key.Language.kr.toString())
        findViewById<TextView>(R.id.recentLessonTxt).text = lesson?.getBundle("title")?.getString(language) ?: ""
        findViewById<MaterialButton>(R.id.playBtn).isEnabled = lesson != null
    }

    /** Loads the purchase history, then the class doc with its master; a running request is kept. */
    fun requestClass() {
        val id = classId ?: return
        if (classJob?.isActive == true) return

        classJob = lifecycleScope.launch {
            // The history is awaited before it is read; when request returns null nothing is
            // awaited and the history is read as it stands.
            purchaseHistory.request(lifecycleScope)?.await()
            purchaseType = purchaseHistory.getPurchaseType(id)
            expiredDate = purchaseHistory.getExpiredDate()

            val res = withContext(Dispatchers.IO) {
                // Every payload field, including the header object as JSON text, goes into the
                // query string; the answer's "parents" list is read below.
                val payload = PelviBexRestRequestor.buildPayload().apply { put("fetchParents", true) }
                // Without a stored token the request is sent with no Authorization header.
                val headers = Setting.getString("accessToken")?.let { JSONObject().put("Authorization", "Bearer $it") }
                PelviBexRestRequestor.get("https://api.example/v2/docs/{docId}".replace("{docId}", id), headers, payload, false, false)
            }
            // A failed call shows the server's status message, or a generic error when no answer
            // came back, and keeps what was shown before.
            if (res == null || !PelviBexRestRequestor.isAvailable(res)) {
                showToast(res?.getString("resMessage") ?: getString(R.string.error_response), false)
                return@launch
            }
            // isAvailable has already found a header inside resBody, so resBody is non-null here.
            val resBody = res.getBundle("resBody")!!
            val doc = resBody.getBundle("doc") ?: return@launch
            // The return value of unescapedDocs is not used; only the doc passed in is shown and
            // published.
            PelviBexUtil.unescapedDocs(arrayListOf(doc))
            // The first parent is taken as the master; with no parents, master becomes null.
            master = resBody.getParcelableArrayList<Bundle>("parents")?.firstOrNull()
            Log.i(TAG, "+ requestClass(): $id purchaseType=$purchaseType")

            val language = Setting.getString("language", Key.Language.kr.toString())
            findViewById<TextView>(R.id.titleTxt)?.text = doc.getBundle("title")?.getString(language)
            // Set last, after master, purchaseType and expiredDate are filled, so an observer of
            // classDocLiveData reads them current.
            classDoc.value = doc
        }
    }
}
