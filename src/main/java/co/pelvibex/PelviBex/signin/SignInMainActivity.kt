/*
 * Runs the sign-in entry screen. It shows a cover image taken from the intent's "url" extra, or
 * else a bundled intro drawable chosen by the "index" extra, and sets localized button texts.
 * Button clicks go to the email sign-in screen, the sign-up screen, or the Apple, Facebook and
 * Google methods of a fragment attached to the content view. requestIntro fetches intro docs on
 * the IO dispatcher and passes them on the main thread to setIntroImage, which loads the first
 * file of the first doc.
 */
package co.pelvibex.PelviBex.signin

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.TextUtil

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInMainActivity : PelviBexActivity(), View.OnClickListener {

    /**
     * Holds the intro fetch in flight; requestIntro returns early while it is still active, so
     * only one fetch runs at a time.
     */
    internal var introJob: Deferred<Any?>? = null

    /**
     * Key of the intro image files in a doc.
     */
    var coverImgKey: String = "appIntroImage"
    private var coverImgUrl: String? = null
    /**
     * 1 selects img_intro_2, 2 selects img_intro_3, and any other value, including the default 0,
     * selects img_intro_1.
     */
    private var coverImgIndex: Int = 0
    private lateinit var mSignInTaskFragment: SignInTaskFragment

    /**
     * Life-Cycle Methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.sign_in_main_activity)
        // After recreation the fragment already attached to the content view is reused. The
        // isAdded check keeps a second copy from being added, and commitAllowingStateLoss avoids
        // an exception if state was already saved.
        mSignInTaskFragment = supportFragmentManager.findFragmentById(android.R.id.content)
                as? SignInTaskFragment ?: SignInTaskFragment()
        if (!mSignInTaskFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, mSignInTaskFragment)
                    .commitAllowingStateLoss()
        }
        setTitleBar("", R.drawable.selector_button_close, 0, 0)

        // Both calls look up views, so they must run after setContentView.
        applyLanguage()

        init()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so this exit animation replaces the default one.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
    }


    private fun init() {
        try {
            //receive the url of the cover image
            coverImgUrl = intent.getStringExtra("url")
            coverImgIndex = intent.getIntExtra("index", 0)

            // A url extra always wins, and the index is only consulted when no url was passed.
            if (coverImgUrl != null) {
                Log.i(TAG, "+ init(): url=$coverImgUrl")
                PelviBexUtil.downloadImage(coverImgUrl!!, findViewById<ImageView>(R.id.coverImg), this)
            } else {
                // For example, index 2 loads img_intro_3, while index 5 falls back to img_intro_1.
                val drawable = when (coverImgIndex) {
                    1 -> ContextCompat.getDrawable(context, R.drawable.img_intro_2)
                    2 -> ContextCompat.getDrawable(context, R.drawable.img_intro_3)
                    else -> ContextCompat.getDrawable(context, R.drawable.img_intro_1)
                }
                Glide.with(context)
                        .load(drawable)
                        .into(findViewById<ImageView>(R.id.coverImg))
            }
        } catch (e: Exception) {
            // A failed load is only printed, and the screen stays open.
            e.printStackTrace()
        }

    }

    override fun onClick(v: View) {
        //hide the keyboard anyway here
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden on every click before dispatch, using the window token of the
        // content view.
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        // Ids not listed here do nothing beyond hiding the keyboard.
        when (v.id) {
            R.id.closeBtn -> finish()
            R.id.emailSignInBtn -> {
                showSignInEmailActivity()
            }
            R.id.appleSignInBtn -> {
                mSignInTaskFragment.signInApple()
            }
            R.id.facebookSignInBtn -> {
                mSignInTaskFragment.signInFacebook()
            }
            R.id.googleSignInBtn -> {
                mSignInTaskFragment.signInGoogle()
            }
            R.id.signUpTxt -> {
                showSignUpMainActivity()
            }
        }
    }

    /**
     * This is the entry point of requesting intro information from the server.
     */
    private fun requestIntro() {
        if (introJob?.isActive == true) return

        lifecycleScope.launch {
            /**
             *  Here is asynchronous wrapper of network request as network is not allowed to
             *  be done in the main-thread.
             */
            introJob = async {
                // Network work runs on IO inside the lifecycle scope's context, so it is cancelled
                // with the activity's lifecycle.
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                    val payload = PelviBexRestRequestor.buildPayload()
                    // Requests the first page of up to 30 docs of type INTRO.
                    payload.put("page", "0")
                    payload.put("pageSize", "30")
                    payload.put("types", "INTRO")
                    val resBundle = PelviBexRestRequestor.get("https://api.service.example/v2/buckets/SVCBucket_YOUR_BUCKET_ID/docs", null, payload, false, true)
                    // A null response ends the fetch silently, with no toast and no image change.
                    if (resBundle != null) {
                        // Switches back to Main because setIntroImage and showToast touch views.
                        withContext(Dispatchers.Main) {
                            if (PelviBexRestRequestor.isAvailable(resBundle)) {
                                val resBody = resBundle.getBundle("resBody")!!
                                val docs = resBody.getParcelableArrayList<Bundle>("docs")
                                if (docs != null) {
                                    //unescape the docs before use.
                                    PelviBexUtil.unescapedDocs(docs)
                                    setIntroImage(docs)
                                }
                            } else {
                                // When the response is not available, the server's resMessage is
                                // shown to the user instead.
                                showToast(resBundle.getString("resMessage"), false)
                            }
                        }
                    }
                }
                Log.e(TAG, "+ requestIntro()#coroutine finish")
            }
            // Suspends the launched coroutine until the async fetch completes.
            introJob?.await()
        }
    }

    /**
     * set the intro image specific to the requested application language.
     * NOTE: It is possible that no intro image for the application language is found. In this case, the image is cleared.
     *
     * @param introList
     * @return void
     */
    internal fun setIntroImage(introList: ArrayList<Bundle>?) {

        try {
            // A null or empty list leaves the current image as it is.
            if (introList.isNullOrEmpty()) return

            //Pick only the first element.
            val docId = introList[0].getString("id")!!
            // Only the first doc is used. A missing id or files bundle throws through the non-null
            // assertions and is caught below, leaving the image unchanged.
            val files = introList[0].getBundle("files")!!
            // coverImgKey can be reassigned before this call to read a different file list from
            // the doc.
            val appLangDrawableList = files.getStringArrayList(coverImgKey)

            if (appLangDrawableList != null && !appLangDrawableList.isEmpty()) {
                // The first file name is downloaded together with the doc id. An absent or empty
                // list clears the image instead.
                PelviBexUtil.downloadImage(docId, appLangDrawableList[0], findViewById<ImageView>(R.id.coverImg), context)
            } else {
                PelviBexUtil.clearImage(findViewById<ImageView>(R.id.coverImg), context)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * show the sign-up activity.
     * Start sign-up process by showing the sign-up dialog.
     *
     * @param void
     * @return void
     */
    private fun showSignUpMainActivity() {
        val intent = Intent(this, SignUpMainActivity::class.java)
        // If a sign-up instance already exists, CLEAR_TOP and SINGLE_TOP reuse it and drop the
        // activities above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Forwards the same url and index, so sign-up shows the same cover image.
        intent.putExtra("url", coverImgUrl)
        intent.putExtra("index", coverImgIndex)
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_bottom, R.anim.fade_out).toBundle())
    }

    /**
     * show the email sign-in activity.
     *
     * @param void
     * @return void
     */
    private fun showSignInEmailActivity() {
        // No extras are passed, so the email screen gets no cover information.
        startActivity(Intent(this, SignInEmailActivity::class.java), ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.fade_out).toBundle())
    }

    /**
     * Set the text of all views in the application language.
     *
     * @param void
     * @return void
     */
    private fun applyLanguage() {
        findViewById<MaterialButton>(R.id.appleSignInBtn).text = Key.getString(R.string.sign_in_apple)
        findViewById<MaterialButton>(R.id.googleSignInBtn).text = Key.getString(R.string.sign_in_google)
        findViewById<MaterialButton>(R.id.facebookSignInBtn).text = Key.getString(R.string.sign_in_facebook)
        findViewById<MaterialButton>(R.id.emailSignInBtn).text = Key.getString(R.string.sign_in_email)
        findViewById<TextView>(R.id.notMemberTxt).text = Key.getString(R.string.not_yet_a_member)
        // Parsed as HTML so that markup in the string, such as underlining, is rendered.
        findViewById<TextView>(R.id.signUpTxt).text = TextUtil.fromHtml(Key.getString(R.string.sign_up_underline))
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
