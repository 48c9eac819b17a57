/*
 * Shows a loading spinner once the fragment is resumed, fetches the first page of documents from a
 * REST endpoint, passes any returned docs to PelviBexUtil.unescapedDocs and shows a toast when the
 * request does not succeed. The lifecycle hooks registered in the init block drive the flow: the
 * started hook calls init() and the resumed hook runs requestDocs(). The onReq flag stops a second
 * request from starting while one is still running.
 */
package co.pelvibex.PelviBex.template

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.lifecycle.whenResumed
import androidx.lifecycle.whenStarted
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.zenronex.library.template.BasicFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PelviBexTemplateFragment : BasicFragment(), View.OnClickListener{
    private var args: Bundle? = null
    /**
     * Set to true for the whole time requestDocs is working and set back to false when it
     * finishes.
     */
    private var onReq = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    init {
        // All three blocks run one after another in a single coroutine started at construction,
        // and each waits for its lifecycle state. So the created log appears only after the
        // started block ends, and the request runs on the first resume only.
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                init()
            }
            whenCreated {
                Log.e(TAG, "+ init{}.whenCreated: ")
            }
            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ")
                val mProgressView: ContentLoadingProgressBar =
                    requireView().findViewById(R.id.loadingProgress)
                mProgressView.show()

                // requestDocs suspends until the response has been handled, so the spinner stays
                // visible for the whole request.
                requestDocs()

                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept in BasicFragment's contentView field, because onClick needs its window token.
        contentView = inflater.inflate(R.layout.pelvibex_template_fragment, container, false)
        return contentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Runs init() again each time the fragment becomes visible again.
        if (!hidden) {
            init()
        }
    }

    override fun onClick(v: View) {
        // Hide the soft keyboard
        val inputManager = activity!!
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(contentView.windowToken, 0)

        when (v.id) {
        }
    }

    private suspend fun requestDocs() {
        // Skip if a request is already running
        if (onReq) {
            return
        }

        // Set before switching threads, so a second call made during the request returns at the
        // check above.
        onReq = true
        val bundle = withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
            val url = "https://api.docs-service.example/v2/buckets/YOUR_BUCKET_ID/docs"

            // Asks for page 0 with pageSize 30, which is at most 30 docs.
            val params = PelviBexRestRequestor.buildPayload()
            params.put("types", "")
            params.put("page", 0)
            params.put("pageSize", 30)

            return@withContext PelviBexRestRequestor.get(
                url,
                null,
                params,
                false,
                true
            )
        }

        // A null result shows no toast and only clears the flag.
        if (bundle != null) {
            withContext(Dispatchers.Main) {
                var msg: String? = null
                try {
                    // Defaults to -1 when missing, so an absent code counts as a failure.
                    val resCode = bundle.getInt("resCode", -1)
                    msg = bundle.getString("resMessage")
                    val resBody = bundle.getBundle("resBody")
                    // Success needs both the HTTP code and the header's code to be 200. For
                    // example, resCode 200 with header code 401 shows the header message in a
                    // toast.
                    if (resCode == 200) {
                        val tmpHeader = resBody!!.getBundle("header")
                        val errorCode = tmpHeader!!.getInt("code")
                        tmpHeader.getString("version")
                        msg = tmpHeader.getString("message")
                        if (errorCode == 200) {
                            val docs = resBody.getParcelableArrayList<Bundle>("docs")
                            if (!docs.isNullOrEmpty()) {
                                PelviBexUtil.unescapedDocs(docs)
                            }
                            // Leaves only this withContext block, which skips the toast while
                            // still reaching the flag reset below.
                            return@withContext
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg = e.message
                }

                // Shows resMessage, the header message, or the exception message, whichever was
                // set last.
                showToast(msg, false)
            }
        }

        onReq = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun init() {
    }

    fun showActivity(args: Bundle?) {
    }
}
