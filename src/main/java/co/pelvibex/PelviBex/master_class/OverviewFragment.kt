/*
 * Fills a master class overview screen with the master's name and job, a web page describing the
 * class, and a short FAQ list. Each time the host activity's classDocLiveData emits a document,
 * the observer writes the localized name and job, loads the description URL into the WebView,
 * fades the texts in, and then asks for FAQs. The FAQ request runs on the IO dispatcher inside
 * lifecycleScope, then switches to the main thread to hand the docs to faqContainer. host is set
 * in onCreate, so it is ready before the observer registered in onActivityCreated can use it.
 */
package co.pelvibex.PelviBex.master_class

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting

import kotlinx.android.synthetic.main.overview_fragment.view.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OverviewFragment : BasicFragment(), View.OnClickListener {

    /**
     * Holds the Deferred of the running FAQ request, so requestFaq can skip starting another while
     * this one is still active.
     */
    var faqJob:Deferred<*>? = null

    private lateinit var host: MasterClassActivity
    /**
     * Cleared and refilled on every FAQ result, so it holds only the latest page of docs.
     */
    private val faqItems = ArrayList<Bundle>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if this fragment is hosted by any other activity
        // type.
        host = activity as MasterClassActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in contentView so onClick, applyClassInfoResult and the fade animation can reach
        // the inflated views later.
        contentView = inflater.inflate(R.layout.overview_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // about this class
        requireView().aboutThisClassWeb.setBackgroundColor(0x00000000)
        requireView().aboutThisClassWeb.webChromeClient = WebChromeClient()
        // Links are loaded inside this same WebView, and returning true marks the navigation as
        // handled here instead of passing it elsewhere.
        requireView().aboutThisClassWeb.webViewClient = object: WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.e(TAG, "+ onPageFinished(): url=${url}")
            }
        }
        requireView().aboutThisClassWeb.settings.also {
            it.useWideViewPort = true // 웹뷰를 디바이스 스크린 크기로 자동 조절
            it.loadWithOverviewMode = true // 웹뷰를 디바이스 스크린 크기로 자동 조절
            // cache 처리.
            it.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            // Gives the loaded page access to DOM storage (localStorage and sessionStorage).
            it.domStorageEnabled = true
        }

        // view more FAQ
        requireView().viewMoreTxt.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // observe class info update event
        host.classDocLiveData.observe(viewLifecycleOwner, Observer {
            // Because the observer uses viewLifecycleOwner, emissions stop arriving once the view
            // is destroyed, and every emission refreshes both the class info and the FAQs.
            applyClassInfoResult(it)
            requestFaq()
        })

    }

    override fun onClick(v: View) {
        // hide keyboard
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of contentView, with no extra flags.
        inputMethodManager.hideSoftInputFromWindow(contentView.windowToken, 0)

        when (v.id) {
            R.id.viewMoreTxt -> {
                // The FAQ URL comes from remote config, and the full list opens outside this
                // screen.
                PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebFAQUrl())
            }
        }
    }

    fun applyClassInfoResult(doc: Bundle) {
        try {
            // Falls back to Key.Language.kr when no language is saved, and this value is the key
            // into the localized "name" and "job" bundles.
            val language = Setting.getString("language", Key.Language.kr.toString())

            // check user data
            val userData = doc.getBundle("userData")
            // When userData is absent, the texts, the WebView and the animation are all left
            // untouched.
            if (userData != null) {
                // master name
                contentView.masterNameTxt.text = userData.getBundle("name")!!.getString(language)

                // master job
                contentView.masterJobTxt.text = userData.getBundle("job")!!.getString(language)

                // set class description
                val url = MyRemoteConfig.getWebClassOverviewUrl().replace("{docId}", doc.getString("id")!!)
                    .replace("{language}", Setting.getString("language", Key.Language.kr.toString()))
                // Each placeholder is swapped as plain text, so a template
                // ".../{docId}/{language}" with id "abc" and language "en" becomes ".../abc/en".
                requireView().aboutThisClassWeb.loadUrl(url)

                showClassInfoAlphaAni()
            }

        } catch (e: Exception) {
            // Any failure above, such as a missing name, job or id that makes a !! throw, is only
            // printed, and the steps after it are skipped.
            e.printStackTrace()
        }
    }

    /**
     * 미세한 모션 fade-in 효과
     */
    private fun showClassInfoAlphaAni() {
        // Each of the three views fades from alpha 0 to 1 over 600 ms, and AccelerateInterpolator
        // makes the fade start slowly and finish quickly.
        val masterNameTxtAni = AnimatorSet()
        val masterNameTxtAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        val nameAnimator = ObjectAnimator.ofPropertyValuesHolder(contentView.masterNameTxt, masterNameTxtAlpha)
        nameAnimator.duration = 600
        nameAnimator.interpolator = AccelerateInterpolator()

        val masterTxtDividerAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        val dividerAnimator = ObjectAnimator.ofPropertyValuesHolder(contentView.masterTxtDivider, masterTxtDividerAlpha)
        dividerAnimator.duration = 600
        dividerAnimator.interpolator = AccelerateInterpolator()

        val masterJobAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        val jobAnimator = ObjectAnimator.ofPropertyValuesHolder(contentView.masterJobTxt, masterJobAlpha)
        jobAnimator.duration = 600
        jobAnimator.interpolator = AccelerateInterpolator()

        // start all fade-in animations together
        masterNameTxtAni.playTogether(nameAnimator, dividerAnimator, jobAnimator)
        masterNameTxtAni.start()
    }

    private fun requestFaq() {
        // Nothing is requested while this fragment is not added, when requireView() would
        // throw.
        if (!isAdded) return
        // Without a master nothing is requested.
        if (host.master == null) return
        // An active request blocks a new one, so repeated emissions do not overlap.
        if (faqJob?.isActive == true) return

        lifecycleScope.launch {
            faqJob = async {
                // Adding Dispatchers.IO to the lifecycle context moves the network work off the
                // main thread while keeping it cancelable with the fragment's lifecycle.
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                    // build FAQ request payload
                    val payload = PelviBexRestRequestor.buildPayload()

                    payload.also {
                        it.put("types", "FAQ")
                        it.put("page", "0")
                        // Asks for the first page (index 0) with at most four FAQ docs.
                        it.put("pageSize", "4")
                        it.put("published", true)
                        // set document id of FAQ 그룹 to parent ids
                        it.put("parentIds", "SVCDoc_700909930680320")
                        it.put("types", "ALLFAQ") // must be "ALLFAQ", when use parent id.
                        it.put("orderDirection", "ASC")
                    }
                    val response: Bundle? = PelviBexRestRequestor.get("https://apiv2.service.example/v2/buckets/SVCDoc_700909930680320/docs", null, payload, false, true)
                    // A null response ends the request silently.
                    if (response != null) {
                        // Switches back to the main thread because the result updates views or
                        // shows a toast.
                        withContext(Dispatchers.Main) {
                            if (PelviBexRestRequestor.isAvailable(response)) {
                                // get docs list
                                val docs: ArrayList<Bundle>? = response.getBundle("resBody")!!.getParcelableArrayList("docs")
                                if (docs != null) {
                                    PelviBexUtil.unescapedDocs(docs)
                                    applyFaqResult(docs)
                                }
                            } else {
                                // When the response is not available, its server message is shown
                                // as a toast instead.
                                showToast(response.getString("resMessage"), false)
                            }
                        }
                    }
                }
                Log.e(TAG, "+ requestFaq()#coroutine finish")
            }
            // Awaiting keeps the launching coroutine alive until the request and its UI update
            // finish.
            faqJob?.await()
        }

    }

    internal fun applyFaqResult(docs: java.util.ArrayList<Bundle>) {
        try {
            faqItems.clear()
            faqItems.addAll(docs)
            // Throws if the view is already gone; that exception is caught and printed.
            requireView().faqContainer.addListItems(faqItems)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
