/*
 * Activity screen that reads its launch extras once started and, on first resume, fetches one page
 * of docs over REST while a progress bar is shown. One coroutine started at construction drives
 * the lifecycle steps, and the `onReq` flag keeps `requestDocs` from overlapping itself. The
 * network call runs on the IO dispatcher, and the result is checked on the main thread. If both
 * the transport code and the header code are 200, the returned docs are unescaped. Otherwise the
 * server message is shown as a toast.
 */
package co.pelvibex.PelviBex.template

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.lifecycle.whenResumed
import androidx.lifecycle.whenStarted
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * This is template for PelviBex APP's Activity that inherits @PelviBexActivity
 */
class PelviBexTemplateActivity : PelviBexActivity() {
    private var args: Bundle? = null
    /**
     * Set true while `requestDocs` is running and cleared only at its end, so a second call made
     * meanwhile returns at once.
     */
    private var onReq = false

    init {
        // The blocks run in order in one coroutine, and each suspends until the lifecycle reaches
        // at least its state. So `init` runs on start, the created block follows at once, and the
        // docs request runs on the first resume only.
        lifecycleScope.launch {
            whenStarted{
                Log.e(TAG, "+ init{}.whenStarted: ")
                init()
            }
            whenCreated {
                Log.e(TAG, "+ init{}.whenCreated: ")
            }
            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ")
                // `requestDocs` suspends until the request and its handling finish, so the bar
                // stays visible for the whole call.
                this@PelviBexTemplateActivity.findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
                requestDocs()
                this@PelviBexTemplateActivity.findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
        }
    }

    //OVERRIDE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pelvibex_template_activity)
        setTitleBar("", R.drawable.selector_button_back, 0, 0)
    }

    //OVERRIDE
    override fun onResume() {
        super.onResume()
    }

    //OVERRIDE
    override fun onPause() {
        super.onPause()
    }

    fun showActivity(args: Bundle?) {
    }

    /**
     * Reads the extras passed with the launching intent.
     */
    private fun init() {
        try {
            val it: Intent = intent
            args = it.extras
            if (args == null) return
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Click listener to be called(toward this activity) when any clickable view is clicked in activity.
     */
    fun onClick(v: View) {
        // Hide soft keyboard
        val im: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the content root's window token so the keyboard is hidden whichever view has focus.
        im.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).getWindowToken(), 0)
        when (v.id) {
            R.id.title_btn_left -> finish()
        }

    }

    private suspend fun requestDocs() {
        if (onReq) return
        onReq = true

        var response: Bundle? = null
        // `response` is assigned inside the IO block and read after it returns on the calling
        // thread.
        withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
            var url = "https://api.example/v2/buckets/YOUR_BUCKET_ID/docs"
            var header: JSONObject? = null
            var query: JSONObject ?= null
            //TODO: query parameters(if necessary)
            query = PelviBexRestRequestor.buildPayload()
            query.put("types", "")
            query.put("page", 0)
            query.put("pageSize", 30)
            response = PelviBexRestRequestor.get(url, header, query, false, true)
        }

        response?.let {
            withContext(Dispatchers.Main) {
                try {

                    //TODO: check resCode, resMessage and resBody -> check API result code
                    var resCode: Int = it.getInt("resCode", -1)
                    var resMessage: String? = it.getString("resMessage")
                    var resBody: Bundle? = it.getBundle("resBody")

                    if (resCode == 200) {
                        // A missing `resBody` or header throws here, and the catch below shows the
                        // exception's message.
                        var header: Bundle = resBody!!.getBundle("header")!!
                        //TODO: check the header part in the resBody
                        var code: Int = header.getInt("code")
                        var version: String? = header.getString("version")
                        resMessage = header.getString("message")
                        if (code == 200) {
                            //TODO: docs returned
                            var pojoDocs: ArrayList<Bundle>? = resBody.getParcelableArrayList("docs")
                            if(!pojoDocs.isNullOrEmpty()) {
                                PelviBexUtil.unescapedDocs(pojoDocs)
                            }
                            // Leaves only the main-thread block, skipping the toast, so `onReq` is
                            // still reset below.
                            return@withContext
                        }
                    }
                    showToast(resMessage, false)
                } catch (e : Exception) {
                    e.printStackTrace()
                    showToast(e.message, false)
                }
            }
        }

        onReq = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
