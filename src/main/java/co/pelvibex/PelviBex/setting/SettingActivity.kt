/*
 * Shows a settings screen where the user toggles marketing notifications and continuous playback,
 * switches the service language, opens policy and social links, views purchase history and signs
 * out. onCreate builds the Google sign-in client and labels the views, and the switches are bound
 * later, once the activity is started, by a coroutine set up in the initializer. Sign-out picks a
 * routine from the Firebase provider ID. Each routine fetches an ID token, signs out locally,
 * posts the token to the backend, then clears stored sign-in data and restarts MainActivity in a
 * fresh task. The onReq flag blocks a second sign-out dialog while one is running, and signOutJob
 * stops a second backend post while one is active.
 */
package co.pelvibex.PelviBex.setting

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.purchase.PurchaseHistoryActivity
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.LanguageChangable
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.zenronex.library.util.AppUtil
import com.zenronex.library.util.DeviceUtil
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implements LanguageChangable so that applyLanguage can relabel every view from Key strings, both
 * at creation and after a language change confirmed on this screen.
 */
class SettingActivity : PelviBexActivity(), LanguageChangable {
    /**
     * Assigned in onCreate and used by every sign-out path to read the current user and its
     * provider.
     */
    private lateinit var mFirebaseAuth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Set to true when a provider sign-out starts. It is reset on token failure or after the
     * backend post finishes, and showSignOutDialog returns early while it is true.
     */
    private var onReq: Boolean = false

    /**
     * Holds the most recent backend sign-out coroutine so sendSignOutResult can skip starting
     * another while it is still running.
     */
    private var signOutJob: Job? = null

    /**
     * Holds the extras of the launching intent, captured in init.
     */
    private var args: Bundle? = null

    //--------------------------------------------------------------------------------
    // Lifecycle methods
    //--------------------------------------------------------------------------------

    init {
        // whenStarted suspends until the lifecycle reaches STARTED, so init() runs after onCreate
        // has set the content view and findViewById can find the switches; the block runs once per
        // activity instance.
        this.lifecycleScope.launch {
            this@SettingActivity.whenStarted {
                Log.e(TAG, "+ init{}.whenStarted:")

                init()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mFirebaseAuth = FirebaseAuth.getInstance()

        // The client asks for an ID token for the web client ID plus the email; signOutGoogle
        // needs it later to end the Google session.
        var gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        this.googleSignInClient = GoogleSignIn.getClient(this, gso)    // Build a Google SignInClient with the options specified by gso.

        setContentView(R.layout.setting_activity)
        // Must follow setContentView, because applyLanguage looks up the views it relabels.
        applyLanguage()

        // Set app version
        findViewById<TextView>(R.id.versionTxt).text = getString(R.string.version_template).replace(
            "{version}",
            DeviceUtil.getAppVersionName()
        )
    }

    /**
     * The transition is set after super.finish so it applies to this exit, both from the close
     * button and from showMainActivity.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    //--------------------------------------------------------------------------------
    // Initialization methods
    //--------------------------------------------------------------------------------

    protected fun init() {
        // Any exception while binding is printed and swallowed, which leaves the switches after
        // the failing line unbound.
        try {
            val intent = this.getIntent()
            args = intent.getExtras()

            // The stored state is applied before the listener is attached, so restoring it does
            // not fire the listener and resend the agreement to the backend.
            findViewById<SwitchCompat>(R.id.eventNotificationSwitch).isChecked = Setting.getBoolean("agreement_receive_marketing")
            findViewById<SwitchCompat>(R.id.eventNotificationSwitch).setOnCheckedChangeListener { compoundButton, isChecked ->
                Setting.putBoolean("agreement_receive_marketing", isChecked)

                // The new value is written first because sendAgreementReceiveMarketing reads it
                // back from Setting when it builds the request.
                this@SettingActivity.sendAgreementReceiveMarketing()
            }

            // Continuous playback is only stored locally; no request is sent for it.
            findViewById<SwitchCompat>(R.id.continuousPlaybackSwitch).isChecked = Setting.getBoolean("continuous_playback_setting")
            findViewById<SwitchCompat>(R.id.continuousPlaybackSwitch).setOnCheckedChangeListener { compoundButton, isChecked ->
                Setting.putBoolean("continuous_playback_setting", isChecked)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //--------------------------------------------------------------------------------
    // LanguageChangable interface
    //--------------------------------------------------------------------------------

    override fun applyLanguage() {
        // Every label goes through Key.getString, so calling this again after
        // Key.setLanguageResources redraws the whole screen in the newly chosen language.
        setTitleBar(Key.getString(R.string.setting), R.drawable.selector_button_back, 0, 0)

        findViewById<Button>(R.id.purchaseHistoryBtn).text = Key.getString(R.string.purchase_history)

        findViewById<TextView>(R.id.categoryLanguage).text = Key.getString(R.string.language_setting)
        displayCurrentLanguage()

        findViewById<TextView>(R.id.categoryTerms).text = Key.getString(R.string.policy_service_introduction)
        findViewById<Button>(R.id.privacyBtn).text = Key.getString(R.string.privacy)
        findViewById<Button>(R.id.usageBtn).text = Key.getString(R.string.terms_of_service)
        findViewById<Button>(R.id.openSourceBtn).text = Key.getString(R.string.open_source_license)

        findViewById<TextView>(R.id.categoryNotiMethod).text = Key.getString(R.string.notification_reception_method)
        findViewById<TextView>(R.id.eventNoticeTxt).text = Key.getString(R.string.event_benefit_info)

        findViewById<TextView>(R.id.categorySocial).text = Key.getString(R.string.social_media)
        findViewById<Button>(R.id.facebookBtn).text = Key.getString(R.string.facebook)
        findViewById<Button>(R.id.instagramBtn).text = Key.getString(R.string.instagram)
        findViewById<Button>(R.id.blogBtn).text = Key.getString(R.string.blog)
        findViewById<Button>(R.id.youtubeBtn).text = Key.getString(R.string.youtube)

        findViewById<TextView>(R.id.categoryPaybackSetting).text = Key.getString(R.string.playback_setting)
        findViewById<TextView>(R.id.continuousPlayback).text = Key.getString(R.string.continuous_playback_setting)
    }

    /**
     * Marks the stored language. Its button gets the check icon and its plain label, and the other
     * two get no icon and their "_original" strings. Example: a stored "jp" checks japaneseBtn and
     * gives koreanBtn and englishBtn icon 0. A stored value that matches none of the three codes
     * leaves all buttons untouched.
     */
    private fun displayCurrentLanguage() {
        val koreanBtn = findViewById<MaterialButton>(R.id.koreanBtn)
        val japaneseBtn = findViewById<MaterialButton>(R.id.japaneseBtn)
        val englishBtn = findViewById<MaterialButton>(R.id.englishBtn)

        val language = Setting.getString("language", Key.Language.kr.toString())  // Default language is Korean.
        if (language == Key.Language.kr.toString()) {     // Korean
            koreanBtn.setIconResource(R.drawable.icon_check_s)
            koreanBtn.text = Key.getString(R.string.korean)

            japaneseBtn.setIconResource(0)
            japaneseBtn.text = Key.getString(R.string.japanese_original)

            englishBtn.setIconResource(0)
            englishBtn.text = Key.getString(R.string.english_original)
        } else if (language == Key.Language.jp.toString()) {     // Japanese
            koreanBtn.setIconResource(0)
            koreanBtn.text = Key.getString(R.string.korean_original)

            japaneseBtn.setIconResource(R.drawable.icon_check_s)
            japaneseBtn.text = Key.getString(R.string.japanese)

            englishBtn.setIconResource(0)
            englishBtn.text = Key.getString(R.string.english_original)
        } else if (language == Key.Language.en.toString()) {     // English
            koreanBtn.setIconResource(0)
            koreanBtn.text = Key.getString(R.string.korean_original)

            japaneseBtn.setIconResource(0)
            japaneseBtn.text = Key.getString(R.string.japanese_original)

            englishBtn.setIconResource(R.drawable.icon_check_s)
            englishBtn.text = Key.getString(R.string.english)
        }
    }

    //--------------------------------------------------------------------------------
    // Event Callback methods
    //--------------------------------------------------------------------------------

    fun onClick(v: View) {
        // The soft keyboard is hidden before any click is handled, using the root content view's
        // window token.
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        // Ids not listed here fall through and do nothing.
        when (v.id) {
            R.id.closeBtn -> {      // Close - Finish current activity
                finish()
            }
            R.id.logoutBtn -> {     // Logout - Sign out all accounts
                showSignOutDialog()
            }
            R.id.purchaseHistoryBtn -> {
                showPurchaseHistoryActivity()
            }
            R.id.koreanBtn -> {     // Korean
                // The button's current label is passed along so the confirmation prompt can name
                // the chosen language.
                changeLanguage(findViewById<MaterialButton>(R.id.koreanBtn).text.toString(), Key.Language.kr.toString())
            }
            R.id.japaneseBtn -> {   // Japanese
                changeLanguage(findViewById<MaterialButton>(R.id.japaneseBtn).text.toString(), Key.Language.jp.toString())
            }
            R.id.englishBtn -> {     // English
                changeLanguage(findViewById<MaterialButton>(R.id.englishBtn).text.toString(), Key.Language.en.toString())
            }
            R.id.usageBtn -> {      // Terms Of Use(Web)
                // The policy pages take their URLs from MyRemoteConfig, while the social links
                // below use fixed URLs.
                PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebTermsOfUsageUrl())
            }
            R.id.privacyBtn -> {    // Privacy Policy(Web)
                PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebPrivacyUrl())
            }
            R.id.openSourceBtn -> { // Open Source Licenses
                PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebOpenSourceUrl())
            }
            R.id.facebookBtn -> {   // Facebook link
                AppUtil.runBrowserApp("https://www.facebook.com/sample.page")
            }
            R.id.instagramBtn -> {  // Instagram link
                AppUtil.runBrowserApp("https://www.instagram.com/sample.page/")
            }
            R.id.blogBtn -> {       // Blog link
                AppUtil.runBrowserApp("https://blog.naver.com/sample_blog")
            }
            R.id.youtubeBtn -> {    // Youtube link
                AppUtil.runBrowserApp("https://www.youtube.com/samplechannel")
            }
        }
    }

    private fun changeLanguage(selLanguage: String, selLanguageCode: String) {
        // Choosing the language that is already stored returns without a dialog.
        if (Setting.getString("language") == selLanguageCode) {
            return
        }

        // The "{language}" placeholder is replaced by the button label. The !! throws if Key has
        // no string for this resource.
        var str = Key.getString(R.string.would_change_service_language)!!
        str = str.replace("{language}", selLanguage)
        ConfirmCancelPopUp.show(
            this, str,
            null, true, object : ConfirmCancelPopUp.DialogListener {
                override fun onConfirm() {
                    try {
                        // Change app language
                        Setting.putString("language", selLanguageCode)
                        // Order matters here: the code is stored, resources are reloaded, other
                        // components are told, and then this screen relabels itself. Any exception
                        // is swallowed, so a failure after the put keeps the new code stored.
                        Key.setLanguageResources()

                        // Send change language action to related components
                        val bundle = Intent(Key.ACTION_CHANGE_LANGUAGE)
                        // LocalBroadcastManager delivers only to receivers in this app process
                        // that are registered for ACTION_CHANGE_LANGUAGE.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(bundle)

                        applyLanguage()
                    } catch (e: Exception) {
                    }
                }

                override fun onCancel() {
                }
            }
        )
    }

    //--------------------------------------------------------------------------------
    // Sign out methods
    //--------------------------------------------------------------------------------

    private fun showSignOutDialog() {
        // While a sign-out is running, further logout clicks show nothing.
        if (this.onReq) {
            return
        }

        var str = Key.getString(R.string.can_sign_in_with_provider_id)
        // When there is no provider ID, the message keeps its "{provider}" placeholder unchanged.
        var providerId = PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)   // Provider ID of the signed-in user
        if (providerId != null) {
            str = str?.replace("{provider}", PelviBexUtil.getFirebaseAuthProviderTitle(providerId))
        }
        // The dialog title asks for confirmation and the body names the provider to sign in with
        // next time; only onConfirm does anything.
        ConfirmCancelPopUp.show(
            this, Key.getString(R.string.check_before_sign_out),
            str, true, null, null, true,
            object : ConfirmCancelPopUp.DialogListener {
                override fun onConfirm() {
                    signOut()
                }

                override fun onCancel() {
                }
            }
        )
    }

    private fun signOut() {
        // With no Firebase user there is nothing to revoke, so only the local data is cleared and
        // the app returns to the main screen.
        if (!PelviBexUtil.existFirebaseAuthUser(mFirebaseAuth)) {
            this.clearSignIn()
            return
        }

        var providerId = PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)   // Provider ID of the signed-in user
        if (providerId != null) {
            // A null provider ID, or one not listed here, does nothing: the dialog closes and the
            // user stays on this screen.
            when(providerId) {
                "password" -> {     // Sign out with Email/Password.
                    signOutEmail()
                }
                "google.com" -> {   // Sign out with Google.
                    signOutGoogle()
                }
                "facebook.com" -> { // Sign out with Facebook.
                    signOutFacebook()
                }
                "apple.com" -> {     // Sign out with Apple.
                    signOutApple()
                }
            }
        }
    }

    private fun signOutEmail() {
        // The flag is set before the asynchronous token request so that the logout dialog cannot
        // start a second sign-out.
        this.onReq = true

        var loadingProgress = findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress)
        loadingProgress.visibility = View.VISIBLE;
        findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).show()

        var idToken: String? = null

        val currentUser = mFirebaseAuth.currentUser
        // The token is fetched before mFirebaseAuth.signOut() because currentUser is cleared
        // afterwards. Passing false returns a cached token unless it has expired. The !! depends
        // on signOut having already checked that a user exists.
        currentUser!!.getIdToken(false)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    idToken = task.result!!.token
                    Log.e(TAG, "+ signOutEmail(): idToken received")

                    var oldIdToken = Setting.getString("idToken")    // Saved idToken at sign-in
                    // The comparison with the token saved at sign-in only feeds a log line; a
                    // match means the cached token was reused.
                    if (oldIdToken != null && oldIdToken.equals(idToken)) {
                        Log.e(TAG, "+ signOutEmail(): same idToken from login and logout !!")
                    }

                    // Sign out
                    mFirebaseAuth.signOut()

                    // Send sign-out result
                    sendSignOutResult(idToken!!)
                } else {
                    // On token failure the progress bar and flag are reset, and local sign-in data
                    // is still cleared before moving to the main screen.
                    findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).hide()
                    this.onReq = false

                    Log.e(TAG, "+ signOutEmail(): failure=\n${task.getException()}")
                    this.clearSignIn()
                }
            }
    }

    /**
     * continueWithTask chains the Google client sign-out task, so the completion listener waits
     * for both the Firebase step and the Google step before posting to the backend.
     */
    private fun signOutGoogle() {
        this.onReq = true

        var loadingProgress = findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress)
        loadingProgress.visibility = View.VISIBLE;
        findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).show()


        var idToken: String? = null

        val currentUser = mFirebaseAuth.currentUser
        currentUser!!.getIdToken(false)
            .continueWithTask { task ->
                if (task.isSuccessful) {
                    idToken = task.result!!.token
                    Log.e(TAG, "+ signOutGoogle(): idToken received")

                    var oldIdToken = Setting.getString("idToken")    // Saved idToken at sign-in
                    if (oldIdToken != null && oldIdToken.equals(idToken)) {
                        Log.e(TAG, "+ signOutGoogle(): same idToken from login and logout !!")
                    }

                    // Sign out
                    mFirebaseAuth.signOut()
                    // This Task is the lambda's result, which is what continueWithTask waits on.
                    googleSignInClient.signOut()
                } else {
                    // Throwing turns a failed token request into a failed chained task, which
                    // reaches the else branch of the completion listener.
                    throw task.getException()!!
                }
            }
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Send sign-out result
                    sendSignOutResult(idToken!!)
                } else {
                    // Runs for a token failure and for a failed Google client sign-out alike, and
                    // clears local data in both cases.
                    findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).hide()
                    this.onReq = false

                    Log.e(TAG, "+ signOutGoogle(): failure=\n${task.getException()}")
                    this.clearSignIn()
                }
            }
    }

    /**
     * Same flow as signOutEmail, plus ending the Facebook SDK session.
     */
    private fun signOutFacebook() {
        this.onReq = true

        var loadingProgress = findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress)
        loadingProgress.visibility = View.VISIBLE;
        findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).show()

        var idToken: String? = null

        var currentUser = mFirebaseAuth.currentUser
        currentUser!!.getIdToken(false)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    idToken = task.result!!.token
                    Log.e(TAG, "+ signOutFacebook(): idToken received")

                    var oldIdToken = Setting.getString("idToken")    // Saved idToken at sign-in
                    if (oldIdToken != null && oldIdToken.equals(idToken)) {
                        Log.e(TAG, "+ signOutFacebook(): same idToken from login and logout !!")
                    }

                    // Sign out
                    mFirebaseAuth.signOut()
                    // LoginManager.logOut clears the Facebook login kept by the SDK, so the next
                    // sign-in starts fresh.
                    LoginManager.getInstance().logOut()

                    // Send sign-out result
                    sendSignOutResult(idToken!!)
                } else {
                    findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).hide()
                    this.onReq = false

                    Log.e(TAG, "+ signOutFacebook(): failure=\n${task.getException()}")
                    this.clearSignIn()
                }
            }
    }

    /**
     * Same flow as signOutEmail; only the Firebase session is ended for Apple accounts.
     */
    private fun signOutApple() {
        this.onReq = true

        var loadingProgress = findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress)
        loadingProgress.visibility = View.VISIBLE;
        findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).show()

        var idToken: String? = null

        val currentUser = mFirebaseAuth.currentUser
        currentUser!!.getIdToken(false)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    idToken = task.result!!.token
                    Log.e(TAG, "+ signOutApple(): idToken received")

                    var oldIdToken = Setting.getString("idToken")    // Saved idToken at sign-in
                    if (oldIdToken != null && oldIdToken.equals(idToken)) {
                        Log.e(TAG, "+ signOutApple(): same idToken from login and logout !!")
                    }

                    // Sign out
                    mFirebaseAuth.signOut()

                    // Send sign-out result
                    sendSignOutResult(idToken!!)
                } else {
                    findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).hide()
                    this.onReq = false

                    Log.e(TAG, "+ signOutApple(): failure=\n${task.getException()}")
                    this.clearSignIn()
                }
            }
    }

    // [Backend] Send sign-out result
    private fun sendSignOutResult(idToken: String) {
        // Returns only while the previous job is still active; a null or completed job lets a new
        // post start.
        if (signOutJob == null) {} else if (signOutJob!!.isActive) {
            return
        }

        // The coroutine is tied to the activity's lifecycleScope and is cancelled if the activity
        // is destroyed before it finishes.
        this.signOutJob = this.lifecycleScope.launch {
            var res: Bundle? = null
            // The network call runs on the IO dispatcher; res is assigned there and read back on
            // the launching context afterwards.
            withContext(this@SettingActivity.lifecycleScope.coroutineContext + Dispatchers.IO) {
                // Set API name.
                var url = "https://api.example/v2/firebase/auth?signupFlag=false"

                // Set request header data.
                val headers = null

                // Set request body data.
                val reqData = PelviBexRestRequestor.buildPayload()

                // [Payload] platform
                reqData.put("platform", "android")

                // [Payload] idToken
                reqData.put("idToken", idToken)

                // The returned Bundle is read below through its resCode, resBody and resMessage
                // keys.
                res = PelviBexRestRequestor.post(url, headers, reqData, null, true, false)
            }
            // A null response also runs clearSignIn, in the else branch below, because Firebase has
            // already signed the user out.
            if (res != null) {
                // Switches to the main thread because the branches show toasts and start an
                // activity.
                withContext(Dispatchers.Main) {
                    try {
                        // Get response data.
                        val resCode = res!!.getInt("resCode", -1)
                        val resBody = res!!.getBundle("resBody")!!
                        val resMessage = res!!.getString("resMessage")

                        // Status is checked at two levels: resCode, then the header code inside
                        // the body. Example: resCode 200 with header code 1010 shows nothing, and
                        // header code 400 shows its message as a toast. Every outcome, including
                        // an exception from a missing body, reaches clearSignIn.
                        if (resCode == 200) { // Success
                            val resHeader = resBody.getBundle("header")!!
                            val resHeaderCode = resHeader.getInt("code")
                            val version = resHeader.getString("version")
                            val message = resHeader.getString("message")

                            if (resHeaderCode == 200) {         // Success
                            } else if (resHeaderCode == 1010) { // Don't need to sign out
                            } else {
                                showToast(message, false)
                            }
                        } else {            // Fail
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showToast(e.toString(), false)
                    }

                    this@SettingActivity.clearSignIn()
                }
            } else {
                this@SettingActivity.clearSignIn()
            }

            // clearSignIn has already finished the activity before this runs.
            findViewById<androidx.core.widget.ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            this@SettingActivity.onReq = false
        }
    }

    /**
     * This is the common exit for every sign-out path. It drops the stored tokens and the
     * marketing agreement, clears the in-memory profile and resets signInType to 0 before moving
     * to the main screen.
     */
    fun clearSignIn() {
        // Reset Setting - Clear sign-in data
        Setting.remove("idToken")
        Setting.remove("accessToken")
        // The agreement is removed with the tokens so the switch no longer reflects the signed-out
        // account.
        Setting.remove("agreement_receive_marketing")

        Key.removeUserInfo()   // Remove user profile from app memory
        Setting.putInt("signInType", 0)

        // Move main activity.
        this@SettingActivity.showMainActivity()
    }

    //--------------------------------------------------------------------------------
    // Component call methods
    //--------------------------------------------------------------------------------

    private fun showPurchaseHistoryActivity() {
        // The purchase history screen slides in from the bottom while this one fades out.
        val intent = Intent(this.getContext(), PurchaseHistoryActivity::class.java)
        val options = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_in_bottom, R.anim.fade_out)
        this.startActivity(intent, options.toBundle())
    }

    private fun showMainActivity() {
        // finish runs first and plays its own exit transition. The flags then start MainActivity
        // in a new task with the old back stack cleared, so Back cannot return to signed-in
        // screens.
        this.finish()

        val intent = Intent(this.getContext(), MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        val options = ActivityOptions.makeCustomAnimation(getContext(), R.anim.fade_in, R.anim.fade_out)
        this.startActivity(intent, options.toBundle())
    }

    /**
     * Only delegates to the superclass; no request codes are handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    //--------------------------------------------------------------------------------
    // Send Data methods
    //--------------------------------------------------------------------------------

    private fun sendAgreementReceiveMarketing() {
        // This coroutine is not kept in a Job, so quick toggles each send a request. Each one
        // reads Setting when it runs and so carries the value stored at that moment. The result is
        // only logged, and the switch is not reverted on failure.
        this.lifecycleScope.launch {
            var res: Bundle? = null
            withContext(this@SettingActivity.lifecycleScope.coroutineContext + Dispatchers.IO) {
                // Set API name.
                var url = "https://api.example/v2/users/marketing"

                // Set request header data.
                val headers = JSONObject()
                // Uses the access token stored at sign-in as a Bearer credential.
                headers.put("Authorization", "Bearer " + Setting.getString("accessToken"))

                // Set request body data.
                val reqData = PelviBexRestRequestor.buildPayload()
                // Marketing notification agreement
                val userData = JSONObject()
                val notification = JSONObject()
                // The body is nested as userData.notification.enabled, a boolean.
                notification.put("enabled", Setting.getBoolean("agreement_receive_marketing"))
                userData.put("notification", notification)
                reqData.put("userData", userData)

                res = PelviBexRestRequestor.post(url, headers, reqData, null, true, true)
            }
            if (res != null) {
                withContext(Dispatchers.Main) {
                    // Get response data.
                    val resCode = res!!.getInt("resCode", -1)
                    val resMessage = res!!.getString("resMessage")

                    if (resCode == 200) { // Success
                        // Only a 200 resCode has a body worth reading; the header code inside it
                        // decides whether the update succeeded.
                        val resBody = res!!.getBundle("resBody")!!
                        val resHeader = resBody.getBundle("header")!!
                        val resHeaderCode = resHeader.getInt("code")
                        val resHeaderMsg = resHeader.getString("message")

                        if (resHeaderCode == 200) {         // Success
                            Log.e(TAG, "Successfully send marketing reception agree")
                        } else {
                            Log.e(TAG, resHeaderMsg ?: "unknown error")
                        }
                    } else {              // Failure
                        Log.e(TAG, "Failed to send marketing reception agree. response code is ${resCode}")
                    }
                }
            }
        }
    }
}
