/*
 * Sign-up entry screen that shows a cover image and starts the chosen sign-up path. A headless
 * SignInTaskFragment, kept under its class name as tag, runs the Google, Facebook and Apple
 * sign-ins, while the email and sign-in links open other activities. The cover comes from the
 * intent's "url" extra, or else from a bundled drawable picked by "index". requestIntro fetches
 * INTRO documents on the IO dispatcher, then passes them on the main thread to setIntroImage,
 * which replaces the cover. The same url and index are forwarded when switching to
 * SignInMainActivity.
 */
package co.pelvibex.PelviBex.signin

import android.app.ActivityOptions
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

class SignUpMainActivity : PelviBexActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate before any click can arrive, so onClick can use it without a check.
     */
    private lateinit var mSignInTaskFragment: SignInTaskFragment

    private var coverImgUrl: String? = null// 배경 이미지 URL
    private var coverImgIndex: Int = 0// 배경 이미지 사용 인덱스
    var coverImgKey: String = "appIntroImage"// 인트로 이미지 key
    internal var introJob: Deferred<*>? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_up_main_activity)

        // After a recreation the fragment manager already holds the old fragment under this tag,
        // so it is reused instead of creating a second one.
        mSignInTaskFragment = supportFragmentManager.findFragmentByTag(SignInTaskFragment::class.simpleName)
                as? SignInTaskFragment ?: SignInTaskFragment()
        // The fragment is added without a container, so it has no view and only carries the
        // sign-in work.
        if (!mSignInTaskFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .add(mSignInTaskFragment, SignInTaskFragment::class.simpleName)
                .commitAllowingStateLoss()
        }

        setTitleBar(
            "",
            R.drawable.selector_button_close,
            0,
            0
        )
        // Texts are set before init, so the labels are in place whether or not the cover image
        // loads.
        applyLanguage()
        init()
    }

    override fun finish() {
        super.finish()
        // This runs after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom)
    }

    private fun init() {
        try {

            // A non-null url wins over index, and index defaults to 0 when the extra is absent.
            coverImgUrl = intent.getStringExtra("url")
            coverImgIndex = intent.getIntExtra("index", 0)


            if (coverImgUrl != null) {// 이미지 등록
                Log.i(TAG, "+ init(): url=$coverImgUrl")
                PelviBexUtil.downloadImage(
                    coverImgUrl!!,
                    this.findViewById(R.id.coverImg),
                    this
                )
            } else when (coverImgIndex) {// 저장 이미지 사용
                // The index maps to a drawable that is one number higher: 1 shows img_intro_2 and
                // 2 shows img_intro_3, while 0 or any other value falls to img_intro_1.
                1 -> Glide.with(context).load(
                    ContextCompat.getDrawable(context, R.drawable.img_intro_2)
                ).into(findViewById<ImageView>(R.id.coverImg))
                2 -> Glide.with(context).load(
                    ContextCompat.getDrawable(context, R.drawable.img_intro_3)
                ).into(findViewById<ImageView>(R.id.coverImg))
                else -> Glide.with(context).load(
                    ContextCompat.getDrawable(context, R.drawable.img_intro_1)
                ).into(findViewById<ImageView>(R.id.coverImg))
            }
        } catch (ex: Exception) {
            // Any failure is only printed, so the screen still opens without a cover.
            ex.printStackTrace()
        }
    }

    override fun onClick(v: View) {
        // The keyboard is hidden before every click, including ids that match no branch below.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(
            findViewById<View>(android.R.id.content).windowToken,
            0
        )// Hide the keyboard.

        when (v.id) {
            R.id.googleSignUpBtn -> mSignInTaskFragment.signInGoogle()
            R.id.facebookSignUpBtn -> mSignInTaskFragment.signInFacebook()
            R.id.appleSignUpBtn -> mSignInTaskFragment.signInApple()
            R.id.emailSignUpBtn -> showSignUpEmailActivity()
            R.id.signInTxt -> showSignInMainActivity()
            R.id.titleCloseBtn -> finish()
        }
    }

    private fun requestIntro() {
        // While an earlier request is still running, a new call returns at once, so requests never
        // overlap.
        if (introJob?.isActive == true) return

        // lifecycleScope cancels this work when the activity is destroyed.
        lifecycleScope.launch {
            introJob = async {
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {

                    // Paging and type filters travel as headers on top of the base payload: the
                    // first page of up to 30 INTRO documents.
                    val headers = PelviBexRestRequestor.buildPayload()
                    headers.put("page", "0")
                    headers.put("pageSize", "30")
                    headers.put("types", "INTRO")

                    // A null response skips the handling below, so the cover stays unchanged.
                    PelviBexRestRequestor.get(
                        "https://api.app.example/v2/buckets/SVCBucket_YOUR_BUCKET_ID/docs",
                        null,
                        headers,
                        false,
                        true
                    )?.let {
                        // The result is handled on the main thread because it updates views or
                        // shows a toast.
                        withContext(Dispatchers.Main) {
                            // If the response is not available, the server's resMessage is shown
                            // as a toast and the image is left as is.
                            if (PelviBexRestRequestor.isAvailable(it)) {
                                val resBody = it.getBundle("resBody")

                                resBody!!.getParcelableArrayList<Bundle>("docs")?.let { docs ->
                                    PelviBexUtil.unescapedDocs(docs)

                                    setIntroImage(docs)
                                }
                            } else
                                showToast(it.getString("resMessage"), false)
                        }
                    }
                }
                Log.e(TAG, "+ requestIntro()#coroutine finish")
            }
            // Once this returns, introJob is no longer active, so the guard above lets a later
            // call start a fresh request.
            introJob?.await()
        }
    }

    /**
     * Only the first document is used. Its "files" bundle is looked up by coverImgKey, which is
     * "appIntroImage" by default. If that list is ["a.jpg","b.jpg"], only "a.jpg" is downloaded
     * under that document's id. An empty or absent list clears the cover instead.
     */
    internal fun setIntroImage(items: java.util.ArrayList<Bundle>?) {
        try {
            // A null or empty list leaves the current cover untouched.
            if (items.isNullOrEmpty()) return

            // A missing id or files bundle throws here, and the catch below absorbs it.
            val doc_id = items[0].getString("id")!!
            val files = items[0].getBundle("files")!!
            val thumbs = files.getStringArrayList(coverImgKey)

            if (!thumbs.isNullOrEmpty()) {
                PelviBexUtil.downloadImage(
                    doc_id,
                    thumbs[0],
                    findViewById(R.id.coverImg),
                    context
                )
            } else
                PelviBexUtil.clearImage(
                    findViewById(R.id.coverImg),
                    context
                )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun showSignUpEmailActivity() {
        // Opens email sign-up on top of this screen, so going back returns here.
        startActivity(
            Intent(this, SignUpEmailActivity::class.java),
            ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left).toBundle()
        )
    }

    private fun showSignInMainActivity() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing SignInMainActivity in the task and drops
        // the activities above it, rather than stacking another copy. The url and index extras are
        // forwarded under the same keys that init reads.
        val intent = Intent(this, SignInMainActivity::class.java).also {
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            it.putExtra("url", coverImgUrl)
            it.putExtra("index", coverImgIndex)
        }

        startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_top, R.anim.fade_out).toBundle()
        )
    }

    /**
     * 텍스트를 언어 설정에 따라 지정한다.
     */
    private fun applyLanguage() {
        (findViewById<View>(R.id.appleSignUpBtn) as MaterialButton).text =
            Key.getString(R.string.sign_up_apple)
        (findViewById<View>(R.id.googleSignUpBtn) as MaterialButton).text =
            Key.getString(R.string.sign_up_google)
        (findViewById<View>(R.id.facebookSignUpBtn) as MaterialButton).text =
            Key.getString(R.string.sign_up_facebook)
        (findViewById<View>(R.id.emailSignUpBtn) as MaterialButton).text =
            Key.getString(R.string.sign_up_email)
        (findViewById<View>(R.id.alreadyMemberTxt) as TextView).text =
            Key.getString(R.string.have_id_already)
        (findViewById<View>(R.id.signInTxt) as TextView).text =
            TextUtil.fromHtml(Key.getString(R.string.sign_in_underline))


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only defers to the base class, so results are not handled here.
        super.onActivityResult(requestCode, resultCode, data)
    }


}
