/*
 * Signs a user in with email and password: the two fields are checked on every edit, and the
 * sign-in button is enabled only when both are valid. On submit, any current Firebase session is
 * ended. The code then signs in through Firebase, requires a verified email, fetches a fresh ID
 * token and then an instance token, and posts both to the backend. The server reply leads to the
 * main screen (with tokens and user info stored), to the easy sign-up screen, or to a toast. The
 * onReq flag blocks new submits from the moment the sign-in coroutine starts until the failure
 * listener or checkRegisteredUser resets it.
 */
package co.pelvibex.PelviBex.signin

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.zenronex.library.util.FileUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SignInEmailActivity : PelviBexActivity() {

    /**
     * Set by the email watcher. It is true only when the text is non-empty and passes
     * TextUtil.isValidEmail.
     */
    private var isEmailVaild = false

    /**
     * Any non-empty password counts as valid; no length or format check is made here.
     */
    private var isPwdValid = false

    /**
     * Assigned first in onCreate, before anything reads it. It is used to sign out, to sign in,
     * and to read the current user's provider, name and email.
     */
    internal lateinit var mFirebaseAuth: FirebaseAuth

    private lateinit var googleSignInClient: GoogleSignInClient

    private var args: Bundle? = null

    /**
     * Stays true while a sign-in request is in flight. signInEmail returns at once while it is
     * set.
     */
    internal var onReq = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAuth = FirebaseAuth.getInstance()
        // The client built from these options is used only in signOutFirebase, to end a Google
        // session before an email sign-in.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(context!!, gso)
        // Must come before initEditText and applyLanguage, because both look views up by id in
        // this layout.
        setContentView(R.layout.sign_in_email_activity)

        initEditText()

        applyLanguage()

        init()

        // The fields are prefilled only when the existProperty flag is true. This runs after
        // initEditText, so setText fires the watchers and the validity flags and button state
        // update as if the text had been typed.
        if (resources.getBoolean(R.bool.existProperty)) {
            findViewById<AppCompatEditText>(R.id.emailEdit).setText(R.string.EMAIL)
            findViewById<AppCompatEditText>(R.id.pwdEdit).setText(R.string.PWD)
        }
    }

    /**
     * Every finish, including the one in showMainActivity, plays this fade-in and slide-out-left
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    override fun onStart() {
        super.onStart()
        PelviBexUtil.existFirebaseAuthUser(mFirebaseAuth)
    }

    /**
     * If reading the extras throws, the stack trace is printed and args keeps its earlier value.
     */
    private fun init() {
        try {
            args = intent.extras
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * All visible labels come from Key.getString, not straight from resources. The forgot-password
     * text is parsed as HTML.
     */
    private fun applyLanguage() {
        setTitleBar(Key.getString(R.string.sign_in), R.drawable.selector_button_back, 0, 0)
        findViewById<TextView>(R.id.emailTitle).text = Key.getString(R.string.email)
        findViewById<TextView>(R.id.pwdTitle).text = Key.getString(R.string.pwd)
        findViewById<AppCompatEditText>(R.id.pwdEdit).hint = Key.getString(R.string.hint_pwd_input)
        findViewById<TextView>(R.id.forgotPwdTxt).text = TextUtil.fromHtml(Key.getString(R.string.forgot_pwd))
        findViewById<MaterialButton>(R.id.signInBtn).text = Key.getString(R.string.sign_in)
        findViewById<TextView>(R.id.firstVisitTxt).text = Key.getString(R.string.is_first_visit)
        findViewById<MaterialButton>(R.id.signUpBtn).text = Key.getString(R.string.sign_up)
    }

    private fun initEditText() {
        // The clear button shows only while the email field has focus. INVISIBLE keeps its space
        // in the layout, so the field does not shift.
        findViewById<AppCompatEditText>(R.id.emailEdit).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<AppCompatImageButton>(R.id.emailClearBtn).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatImageButton>(R.id.emailClearBtn).visibility = View.INVISIBLE
            }
        }
        findViewById<AppCompatEditText>(R.id.emailEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The whole text is checked again on each change. Empty text shows the required
            // message, and a bad format shows the format message. For example, typing "a@" shows
            // the format error and disables the button even when a password is present.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) {
                    setInputError(findViewById(R.id.emailEdit), findViewById(R.id.emailErrorTxt), true, Key.getString(R.string.required_item))
                    isEmailVaild = false
                } else if (!TextUtil.isValidEmail(s.toString())) {
                    setInputError(findViewById(R.id.emailEdit), findViewById(R.id.emailErrorTxt), true, Key.getString(R.string.not_a_valid_email_format))
                    isEmailVaild = false
                } else {
                    setInputError(findViewById(R.id.emailEdit), findViewById(R.id.emailErrorTxt), false, null)
                    isEmailVaild = true
                }
                findViewById<MaterialButton>(R.id.signInBtn).isEnabled = isEmailVaild && isPwdValid
            }
        })
        // The visibility toggle shows only while the password field has focus, like the email
        // clear button.
        findViewById<AppCompatEditText>(R.id.pwdEdit).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<AppCompatImageButton>(R.id.pwdToggleBtn).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatImageButton>(R.id.pwdToggleBtn).visibility = View.INVISIBLE
            }
        }
        findViewById<AppCompatEditText>(R.id.pwdEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // A non-empty password clears the error. The button state again needs both flags to be
            // true.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.isNullOrEmpty()) {
                    setInputError(findViewById(R.id.pwdEdit), findViewById(R.id.pwdErrorTxt), true, Key.getString(R.string.required_item))
                    isPwdValid = false
                } else {
                    setInputError(findViewById(R.id.pwdEdit), findViewById(R.id.pwdErrorTxt), false, null)
                    isPwdValid = true
                }
                findViewById<MaterialButton>(R.id.signInBtn).isEnabled = isEmailVaild && isPwdValid
            }
        })
        // The GO key on the keyboard triggers the sign-in button's click. Returning false lets the
        // default action handling run as well.
        findViewById<AppCompatEditText>(R.id.pwdEdit).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                findViewById<MaterialButton>(R.id.signInBtn).performClick()
            }
            false
        }
    }

    /**
     * The branch is picked by an exact inputType value, with or without the text class bit. Any
     * other value, such as one carrying extra flags, matches neither branch, so only the cursor
     * move below happens.
     */
    private fun togglePwdVisible(edit: EditText, btn: ImageButton) {
        when (edit.inputType) {
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD -> {
                edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btn.setImageResource(R.drawable.icon_eyesoff_s)
                // A null transformation shows the text in plain form. The other branch puts the
                // password masking back.
                edit.transformationMethod = null
            }
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD -> {
                edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                btn.setImageResource(R.drawable.icon_eyes_on_s)
                edit.transformationMethod = PasswordTransformationMethod()
            }
        }
        // Puts the cursor at the end after the type change. The empty-text check avoids a
        // pointless selection call.
        if (edit.text.isNotEmpty()) {
            edit.setSelection(edit.text.length)
        }
    }

    /**
     * isSelected marks the field so a selector background can show an error state. GONE removes
     * the error line's space when there is no error.
     */
    private fun setInputError(edit: EditText, errorTxt: TextView, visible: Boolean, msg: String?) {
        if (visible) {
            edit.isSelected = true
            errorTxt.visibility = View.VISIBLE
            errorTxt.text = msg
        } else {
            edit.isSelected = false
            errorTxt.visibility = View.GONE
            errorTxt.text = null
        }
    }

    /**
     * The keyboard is hidden for every click before dispatching by id. Ids not listed here only
     * hide the keyboard.
     */
    fun onClick(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when (v.id) {
            R.id.signInBtn -> signInEmail()
            R.id.emailClearBtn -> findViewById<AppCompatEditText>(R.id.emailEdit).setText(null)
            R.id.pwdToggleBtn -> togglePwdVisible(findViewById(R.id.pwdEdit), findViewById(R.id.pwdToggleBtn))
            R.id.forgotPwdTxt -> showPwdRetrieveActivity()
            R.id.signUpBtn -> showSignUpActivity()
            R.id.closeBtn -> finish()
        }
    }

    /**
     * The branch is chosen by the current session's provider. The Facebook and Google branches
     * also end that SDK's own session. An unmatched provider, or no signed-in user, leaves
     * everything as it is.
     */
    private fun signOutFirebase() {
        when (PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)) {
            FacebookAuthProvider.PROVIDER_ID -> {
                mFirebaseAuth.signOut()
                LoginManager.getInstance().logOut()
            }
            GoogleAuthProvider.PROVIDER_ID -> {
                mFirebaseAuth.signOut()
                // Google sign-out runs asynchronously. The empty listener means email sign-in goes
                // ahead without waiting for it.
                googleSignInClient.signOut().addOnCompleteListener {
                }
            }
            "apple.com" -> {
                mFirebaseAuth.signOut()
            }
            EmailAuthProvider.PROVIDER_ID -> {
                mFirebaseAuth.signOut()
            }
        }
    }

    /**
     * Returns early while a request is pending. Otherwise it signs out first, then reads the
     * fields. If either field is empty, nothing happens beyond the sign-out.
     */
    @Synchronized
    private fun signInEmail() {
        if (onReq) {
            return
        }
        signOutFirebase()
        val email = findViewById<AppCompatEditText>(R.id.emailEdit).text.toString()
        val pwd = findViewById<AppCompatEditText>(R.id.pwdEdit).text.toString()
        if (email.isNotEmpty() && pwd.isNotEmpty()) {
            // The coroutine only sets the progress state. The Firebase work runs as a Task chain
            // whose listeners report back later.
            lifecycleScope.launch {
                onReq = true
                findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).visibility = View.VISIBLE
                findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
                var idToken: String? = null
                var fcmToken: String? = null
                // Chain order: sign in, check verification and refresh the ID token, then get the
                // instance token. A throw in any continuation fails the rest of the chain, so one
                // failure listener handles every step.
                mFirebaseAuth.signInWithEmailAndPassword(email, pwd)
                        .continueWithTask {
                            if (!it.isSuccessful) {
                                throw it.exception!!
                            }
                            val user = mFirebaseAuth.currentUser!!
                            Log.e(TAG, "+signInEmail() signIn / verified= ${user.email} / ${user.isEmailVerified}")
                            // The thrown message is the not_verified_email string. The failure
                            // listener compares localizedMessage with that same string to pick the
                            // verification popup. At this point the Firebase sign-in has already
                            // succeeded, and the next submit signs out first.
                            if (!user.isEmailVerified) {
                                throw Exception(getString(R.string.not_verified_email))
                            }
                            // Passing true forces a fresh token from the server instead of a
                            // cached one.
                            return@continueWithTask mFirebaseAuth.currentUser!!.getIdToken(true)
                        }.continueWithTask {
                            if (!it.isSuccessful) {
                                throw it.exception!!
                            }
                            // Both tokens are kept in coroutine-local vars. The success listener
                            // asserts both are non-null before passing them on.
                            idToken = it.result!!.token
                            Log.e(TAG, "+ signInEmail() idToken received")
                            FirebaseInstanceId.getInstance().getInstanceId()
                        }.addOnSuccessListener {
                            fcmToken = it.token
                            Log.e(TAG, "+ signInEmail(): fcmToken received")
                            checkRegisteredUser(idToken!!, fcmToken!!)
                        }.addOnFailureListener {
                            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
                            onReq = false
                            Log.e(TAG, "+ signInEmail()#onFailureListener:\n$it")
                            // An unknown user or wrong credentials give one generic popup.
                            // Confirming it moves the cursor to the end of the email field and
                            // focuses it.
                            if (it is FirebaseAuthInvalidUserException || it is FirebaseAuthInvalidCredentialsException) {
                                ConfirmPopUp.show(this@SignInEmailActivity, Key.getString(R.string.check_email_or_pwd), null, null, true, object : ConfirmPopUp.DialogListener {
                                    override fun onConfirm() {
                                        findViewById<AppCompatEditText>(R.id.emailEdit).setSelection(findViewById<AppCompatEditText>(R.id.emailEdit).length())
                                        findViewById<AppCompatEditText>(R.id.emailEdit).requestFocus()
                                    }

                                    override fun onCancel() {
                                    }

                                })
                            } else if (it.localizedMessage == getString(R.string.not_verified_email)) {
                                // The {email} placeholder in the title is replaced with the email
                                // that was typed.
                                ConfirmPopUp.show(this@SignInEmailActivity, Key.getString(R.string.email_confirm_title)?.replace("{email}", email), Key.getString(R.string.email_confirm_subtitle), null, true, null)
                            } else {
                                ConfirmPopUp.show(this@SignInEmailActivity, it.localizedMessage, null, null, true, null)
                            }
                        }
            }
        }
    }

    /**
     * Posts platform, idToken and fcmToken on the IO dispatcher. A null result skips all handling
     * and goes straight to hiding the progress bar.
     */
    internal fun checkRegisteredUser(idToken: String, fcmToken: String) {
        lifecycleScope.launch {
            var retObj: Bundle? = null
            withContext(Dispatchers.IO) {
                val rBody = PelviBexRestRequestor.buildPayload().apply {
                    put("platform", "android")
                    put("idToken", idToken)
                    put("fcmToken", fcmToken)
                }
                retObj = PelviBexRestRequestor.post("https://apiv2.service.example/v2/firebase/auth", null, rBody, null, true, true)
            }
            retObj?.let {
                withContext(Dispatchers.Main) {
                    with(it) {
                        var error: String? = null
                        try {
                            // resCode is -1 when absent. error starts as resMessage, so that text
                            // becomes the toast when no branch returns.
                            val resCode = getInt("resCode", -1)
                            error = getString("resMessage")
                            // A missing resBody or header throws here. The catch shows the
                            // exception message as the toast, or keeps the earlier text when the
                            // exception has no message.
                            val resBody = getBundle("resBody")!!
                            val resStr = getString("resStr")
                            // Only resCode 200 looks at the header, and its message replaces the
                            // error text. Header code 1010 stores the session and opens the main
                            // screen. Header code 200 opens easy sign-up. Any other combination
                            // falls through to the toast.
                            if (resCode == 200) {
                                val header = resBody.getBundle("header")!!
                                val code = header.getInt("code")
                                header.getString("version")
                                error = header.getString("message")

                                if (code == 1010) {
                                    // The provider id, the ID token, the access token and its
                                    // expiry are all saved before the user info is parsed.
                                    Setting.putString("providerId", PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth))
                                    Setting.putString("idToken", idToken)
                                    val accessToken = resBody.getString("accessToken")
                                    Setting.putString("accessToken", accessToken)
                                    Setting.putLong("accessTokenExpiredAt", resBody.getLong("accessTokenExpiredAt"))
                                    // resStr is parsed again as JSON to read the user object. A
                                    // null or malformed string throws, and the catch below handles
                                    // it.
                                    val jObj = JSONObject(resStr)
                                    Key.saveUserInfo(jObj.getJSONObject("user"))

                                    // The access token is written to debug.json, indented by 3
                                    // spaces, only when MyApp.onTest is set, the API level is 29
                                    // or higher and the legacy external storage model is active.
                                    if (MyApp.onTest && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        if (Environment.isExternalStorageLegacy()) {
                                            val jObjAccessToken = JSONObject()
                                            jObjAccessToken.put("accessToken", accessToken)
                                            FileUtil.saveText("${Key.testStorage}/debug.json", jObjAccessToken.toString(3), false)
                                        }
                                    }
                                    showMainActivity()
                                    // Returning here skips the toast. Hiding the progress bar and
                                    // resetting onReq after withContext still run.
                                    return@withContext
                                } else if (code == 200) {
                                    // The success path ends here as well, so the toast is skipped
                                    // and onReq is reset below.
                                    showSignUpEasyActivity(idToken, fcmToken)
                                    return@withContext
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            error = e.message ?: error
                        }
                        showToast(error, false)
                    }
                }
            }
            // Runs after every outcome, including a null server result, so the button can be used
            // again.
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            onReq = false
        }
    }

    /**
     * Opened on top of this screen, which stays on the back stack.
     */
    private fun showPwdRetrieveActivity() {
        val intent = Intent(this, PwdRetrieveActivity::class.java)
        val options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left)
        startActivity(intent, options.toBundle())
    }

    /**
     * Does nothing when there is no current Firebase user. Otherwise it passes the provider, name
     * and email from Firebase with both tokens, and this screen stays behind it.
     */
    internal fun showSignUpEasyActivity(idToken: String, fcmToken: String) {
        val user = mFirebaseAuth.currentUser
        user?.let {
            val intent = Intent(context, SignUpEasyActivity::class.java)
            val b = Bundle().apply {
                putString("providerId", PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth))
                putString("name", PelviBexUtil.getFirebaseAuthName(mFirebaseAuth))
                putString("email", PelviBexUtil.getFirebaseAuthEmail(mFirebaseAuth))
                putString("idToken", idToken)
                putString("fcmToken", fcmToken)
            }
            intent.putExtras(b)
            startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.fade_out).toBundle())
        }
    }

    /**
     * Opens email sign-up on top, using the same slide transition as the password retrieval
     * screen.
     */
    private fun showSignUpActivity() {
        val intent = Intent(this, SignUpEmailActivity::class.java)
        val options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right, R.anim.slide_out_left)
        startActivity(intent, options.toBundle())
    }

    /**
     * finish runs first and plays its own transition. NEW_TASK together with CLEAR_TASK starts
     * MainActivity in a cleared task, so Back does not return to sign-in.
     */
    internal fun showMainActivity() {
        finish()
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle())
    }

    /**
     * Passes the result straight to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
