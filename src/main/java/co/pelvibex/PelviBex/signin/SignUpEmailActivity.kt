/*
 * Runs the email sign-up screen: four text fields are re-validated on every keystroke, and
 * enableSignUpButton combines their results with the required term checkboxes to enable the
 * sign-up button. Submitting signs out any current Firebase session, then chains Firebase account
 * creation, an ID-token refresh, an instance-ID fetch and a verification email. On success it
 * posts those tokens with the name and marketing choice to the backend on an IO thread. A good
 * reply moves to the email-sent screen, going through a consent popup when the marketing box is
 * ticked, and the shared onReq flag blocks a second submission until the whole sequence has
 * finished.
 */
package co.pelvibex.PelviBex.signin

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.analytics.MyAnalytics
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil
import java.util.Date
import kotlinx.android.synthetic.main.sign_up_email_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds on PelviBexActivity, whose context, TAG, setTitleBar and showToast members are used here;
 * views are reached through synthetic layout properties, so they can only be touched after
 * setContentView in onCreate.
 */
class SignUpEmailActivity : PelviBexActivity() {
    // modules
    private lateinit var mFirebaseAuth: FirebaseAuth
    /**
     * Built in onCreate and used here only by signOutFirebase, to end a Google session alongside
     * the Firebase one.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    // input args
    private var args: Bundle? = null

    // vars
    private var onReq = false
    /**
     * Each validity flag starts false and is written only by its field's text watcher, so the
     * sign-up button stays disabled until every field has produced a passing check.
     */
    private var isNameValid = false
    private var isEmailValid = false
    private var isPwdValid = false
    /**
     * Written by both password watchers: the confirm watcher checks match and format, while the
     * password watcher only rechecks equality when the password changes.
     */
    private var isPwdConfirmValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both auth clients must exist before the prefill at the end of onCreate, because a
        // sign-up can follow immediately and signOutFirebase relies on them.
        mFirebaseAuth = FirebaseAuth.getInstance()

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(context!!, gso)

        // Inflation must come before applyLanguage and initEditText, which read the synthetic view
        // properties of this layout.
        setContentView(R.layout.sign_up_email_activity)

        applyLanguage()

        // The watchers are attached before the prefill below, so the setText calls there run
        // validation exactly as typing would.
        initEditText()

        init()

        // When the existProperty resource is true, the fields are filled from string resources;
        // each setText fires its watcher, so the flags and error labels come out as if the user
        // had typed the values.
        if (resources.getBoolean(R.bool.existProperty)) {
            nameEdit.setText(R.string.NAME)
            emailEdit.setText(R.string.EMAIL)
            pwdEdit.setText(R.string.PWD)
            // The confirm field gets the same resource as the password, so the match check in its
            // watcher passes.
            pwdConfirmEdit.setText(R.string.PWD)
            // performClick toggles the all-terms box as a tap would, and only when the name
            // resource is non-empty.
            if (getString(R.string.NAME).isNotEmpty()) {
                allTermsCheck.performClick()
            }
        }
    }

    /**
     * Every finish, including the one in showSignUpEmailSentActivity, applies this fade-in and
     * slide-out-left transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    /**
     * Copies the launch extras into args; a failure is only printed and leaves args null.
     */
    private fun init() {
        try {
            args = intent.extras
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each field gets a focus listener that shows its clear or eye button only while focused, plus
     * a watcher that sets its error label and validity flag and then re-evaluates the sign-up
     * button.
     */
    private fun initEditText() {
        // name input
        nameEdit.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocused: Boolean) {
                if (isFocused) {
                    nameClearBtn.visibility = View.VISIBLE
                } else {
                    nameClearBtn.visibility = View.INVISIBLE
                }
            }
        }
        nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The format check runs even for empty input, but the empty branch below wins, so
                // an empty name always shows the required message. The validator returns null or
                // empty for a valid name and an error message otherwise.
                val errMsg = PelviBexUtil.isValidNameFormat(s.toString())

                if(s.isNullOrEmpty()) {
                    setInputError(nameEdit, nameErrorTxt, true, Key.getString(R.string.required_item))
                    isNameValid = false
                } else {
                    if(errMsg.isNullOrEmpty()) {
                        setInputError(nameEdit, nameErrorTxt, false, null)
                        isNameValid = true
                    } else {
                        setInputError(nameEdit, nameErrorTxt, true, errMsg)
                        isNameValid = false
                    }
                }

                enableSignUpButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // email input
        emailEdit.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocused: Boolean) {
                if (isFocused) {
                    emailClearBtn.visibility = View.VISIBLE
                } else {
                    emailClearBtn.visibility = View.INVISIBLE
                }
            }
        }
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s.isNullOrEmpty()) {
                    setInputError(emailEdit, emailErrorTxt, true, Key.getString(R.string.required_item))
                    isEmailValid = false
                } else {
                    // An email counts as valid only when it passes TextUtil.isValidEmail and is
                    // non-empty; any other text shows the invalid-format message.
                    if(TextUtil.isValidEmail(s.toString())) {
                        setInputError(emailEdit, emailErrorTxt, false, null)
                        isEmailValid = true
                    } else {
                        setInputError(emailEdit, emailErrorTxt, true, Key.getString(R.string.not_a_valid_email_format))
                        isEmailValid = false
                    }
                }

                enableSignUpButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // pwd input
        pwdEdit.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocused: Boolean) {
                if (isFocused) {
                    pwdToggleBtn.visibility = View.VISIBLE
                } else {
                    pwdToggleBtn.visibility = View.INVISIBLE
                }
            }
        }
        pwdEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val errMsg = PelviBexUtil.isValidPwdFormat(s.toString())
                if(s.isNullOrEmpty()) {
                    setInputError(pwdEdit, pwdErrorTxt, true, Key.getString(R.string.required_item))
                    isPwdValid = false
                } else {
                    if(errMsg.isNullOrEmpty()) {
                        setInputError(pwdEdit, pwdErrorTxt, false, null)
                        isPwdValid = true
                    } else {
                        setInputError(pwdEdit, pwdErrorTxt, true, errMsg)
                        isPwdValid = false
                    }
                }

                // After a password edit, the confirm field is rechecked for equality only, and its
                // error label is cleared in every branch. For example, password "abc123" with
                // confirm "abc12" sets isPwdConfirmValid to false without showing any message.
                val pwdConfirm = pwdConfirmEdit.text.toString()
                if(pwdConfirm.isNotEmpty()) {
                    if(pwdConfirm != s.toString()) {
                        setInputError(pwdConfirmEdit, pwdConfirmErrorTxt, false, null)
                        isPwdConfirmValid = false
                    } else {
                        setInputError(pwdConfirmEdit, pwdConfirmErrorTxt, false, null)
                        isPwdConfirmValid = true
                    }
                } else {
                    setInputError(pwdConfirmEdit, pwdConfirmErrorTxt, false, null)
                    isPwdConfirmValid = false
                }

                enableSignUpButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // pwdConfirm input
        pwdConfirmEdit.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocused: Boolean) {
                if (isFocused) {
                    pwdConfirmToggleBtn.visibility = View.VISIBLE
                } else {
                    pwdConfirmToggleBtn.visibility = View.INVISIBLE
                }
            }
        }
        pwdConfirmEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The checks run in this order: empty gives the required message, a mismatch with
                // pwdEdit gives pwd_not_match, and only a matching value is format-checked, which
                // shows the format error if it fails.
                val errMsg = PelviBexUtil.isValidPwdFormat(s.toString())
                if(s.isNullOrEmpty()) {
                    setInputError(pwdConfirmEdit, pwdConfirmErrorTxt, true, Key.getString(R.string.required_item))
                    isPwdConfirmValid = false
                } else {
                    if(pwdEdit.text.toString() != s.toString()) {
                        setInputError(pwdConfirmEdit, pwdConfirmErrorTxt, true, Key.getString(R.string.pwd_not_match))
                        isPwdConfirmValid = false
                    } else {
                        if(errMsg.isNullOrEmpty()) {
                            setInputError(pwdConfirmEdit, pwdConfirmErrorTxt, false, null)
                            isPwdConfirmValid = true
                        } else {
                            setInputError(pwdConfirmEdit, pwdConfirmErrorTxt, true, errMsg)
                            isPwdConfirmValid = false
                        }
                    }
                }

                enableSignUpButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Swaps between the two inputType pairs shown, 128 or 129 to 145 and 144 or 145 to 129, and
     * switches the eye icon and transformation method to match.
     */
    private fun togglePwdVisible(edit: EditText, btn: ImageButton) {
        // The types set here keep the text class bit, so a field that started at 129 returns
        // as 129 after two toggles. Any other inputType is left as it is, but the cursor is still
        // moved.
        when (edit.inputType) {
            128, 129 -> {
                edit.inputType = 145
                btn.setImageResource(R.drawable.icon_eyesoff_s)
                edit.transformationMethod = null
            }
            144, 145 -> {
                edit.inputType = 129
                btn.setImageResource(R.drawable.icon_eyes_on_s)
                edit.transformationMethod = PasswordTransformationMethod()
            }
            else -> {
            }
        }

        // Puts the cursor after the last character; this is skipped for empty text.
        if(edit.text.isNotEmpty()) {
            val pos = edit.length()
            edit.setSelection(pos)
        }
    }

    /**
     * The EditText's selected state is used as its error marker; hiding the label sets it to GONE
     * and clears its text, so the message set in applyLanguage is replaced whenever an error is
     * shown or cleared.
     */
    private fun setInputError(edit: EditText, errorTxt: TextView, isShow: Boolean, errMsg: String?) {
        if(isShow) {
            edit.isSelected = true
            errorTxt.visibility = View.VISIBLE
            errorTxt.text = errMsg
        } else {
            edit.isSelected = false
            errorTxt.visibility = View.GONE
            errorTxt.text = null
        }
    }

    /**
     * Every click first hides the soft keyboard using the content view's window token and then
     * branches on the view id; an unknown id only hides the keyboard.
     */
    fun onClick(v: View) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val contentView = findViewById<View>(android.R.id.content)
        inputManager.hideSoftInputFromWindow(contentView.windowToken, 0)

        when(v.id) {
            R.id.closeBtn -> {
                finish()
            }

            R.id.allTermsCheck -> {
                toggleAllTermCheck()
                enableSignUpButton()
            }
            // The single term boxes just re-evaluate; enableSignUpButton also re-syncs the
            // all-terms box from them.
            R.id.termCheck0, R.id.termCheck1, R.id.termCheck2, R.id.termCheck3 -> {
                enableSignUpButton()
            }
            R.id.termLink1 -> {
                PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebTermsOfUsageUrl())
            }
            R.id.termLink2 -> {
                PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebPrivacyUrl())
            }

            R.id.nameClearBtn -> {
                // Clearing to null fires the watcher, which shows the required message and sets
                // the field's flag to false.
                nameEdit.setText(null)
            }
            R.id.emailClearBtn -> {
                emailEdit.setText(null)
            }

            R.id.pwdToggleBtn -> {
                togglePwdVisible(pwdEdit, pwdToggleBtn)
            }
            R.id.pwdConfirmToggleBtn -> {
                togglePwdVisible(pwdConfirmEdit, pwdConfirmToggleBtn)
            }

            R.id.signUpBtn -> {
                signUpEmail()
            }

            else -> {
            }
        }
    }

    /**
     * Copies the master box's state to all four term boxes, including the optional termCheck3.
     */
    private fun toggleAllTermCheck() {
        termCheck0.isChecked = allTermsCheck.isChecked
        termCheck1.isChecked = allTermsCheck.isChecked
        termCheck2.isChecked = allTermsCheck.isChecked
        termCheck3.isChecked = allTermsCheck.isChecked
    }

    /**
     * termCheck3 is not part of the enable rule. For example, with all four fields valid and boxes
     * 0 to 2 ticked, the button is enabled even when box 3 is unticked, while the all-terms box
     * stays unticked because it requires all four.
     */
    private fun enableSignUpButton() {
        var isEnable = isNameValid && isEmailValid && isPwdValid && isPwdConfirmValid
        isEnable = isEnable && termCheck0.isChecked && termCheck1.isChecked && termCheck2.isChecked
        signUpBtn.isEnabled = isEnable

        allTermsCheck.isChecked = termCheck0.isChecked && termCheck1.isChecked && termCheck2.isChecked && termCheck3.isChecked
    }

    /**
     * Picks the sign-out steps from the current provider id; a null provider, or one not listed,
     * signs nothing out.
     */
    private fun signOutFirebase() {
        val provider = PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)

        if (provider != null) {
            when (provider) {
                "apple.com" -> mFirebaseAuth.signOut()
                GoogleAuthProvider.PROVIDER_ID -> {
                    mFirebaseAuth.signOut()

                    // Google is signed out of its own client as well; the completion listener is
                    // empty, so the outcome is ignored.
                    googleSignInClient.signOut()
                            .addOnCompleteListener({ task ->
                            })
                }
                FacebookAuthProvider.PROVIDER_ID -> {
                    mFirebaseAuth.signOut()
                    LoginManager.getInstance().logOut()
                }
                EmailAuthProvider.PROVIDER_ID -> mFirebaseAuth.signOut()
            }
        }
    }

    /**
     * onReq stops a second sign-up while one is running. It is set inside the launched coroutine
     * and cleared by the final completion listener on failure, or by requestRegisterUser once the
     * server registration it starts has returned.
     */
    @Synchronized private fun signUpEmail() {
        // Returns early while a previous sign-up is still in flight.
        if(onReq) return

        // sign out from firebase.
        signOutFirebase()

        val email = emailEdit.text.toString()
        val pwd = pwdEdit.text.toString()

        // The button is enabled only with valid fields, but this still guards against empty email
        // or password reaching Firebase.
        if(email.isEmpty() || pwd.isEmpty()) return

        lifecycleScope.launch {
            onReq = true
            loadingProgress.visibility = View.VISIBLE
            loadingProgress.show()

            var currentUser: FirebaseUser? = null
            var idToken: String? = null
            var fcmToken: String? = null

            // Each step rethrows the previous task's exception, which fails every later task in
            // the chain, so the final listener receives the first failure. Lambdas without an
            // executor run on the main thread, so the views can be touched in the final listener.
            mFirebaseAuth.createUserWithEmailAndPassword(email, pwd)
                    .continueWithTask {
                        if(!it.isSuccessful) {
                            throw it.exception!!
                        }

                        // force-refresh the idToken of the new user
                        currentUser = mFirebaseAuth.currentUser
                        // Forces a fresh ID token for the new user so the backend receives a
                        // current one.
                        currentUser?.getIdToken(true)
                    }
                    .continueWithTask {
                        if(!it.isSuccessful) {
                            throw it.exception!!
                        }

                        // Assumes a successful token task always carries a result; the token is
                        // kept for requestRegisterUser.
                        idToken = it.result!!.token
                        Log.e(TAG, "+ signUpEmail(): idToken received")

                        // The instance ID's token is what gets sent to the backend as fcmToken.
                        FirebaseInstanceId.getInstance().getInstanceId()
                    }
                    .continueWithTask {
                        if(!it.isSuccessful) {
                            throw it.exception!!
                        }

                        fcmToken = it.result!!.token
                        Log.e(TAG, "+ signUpEmail(): fcmToken received")

                        // The chain succeeds only when the verification email was sent, and at
                        // that point idToken and fcmToken have both been set, which the non-null
                        // assertions below rely on.
                        currentUser?.sendEmailVerification()
                    }
                    .addOnCompleteListener {
                        if(it.isSuccessful) {
                            Log.e(TAG, "+ signUpEmail(): sent verification email to $email")
                            requestRegisterUser(email, idToken!!, fcmToken!!)
                        } else {
                            Log.e(TAG, "+ signUpEmail()#failure: ${it.exception}")

                            // A collision means the email already has an account; confirming the
                            // popup moves focus to the email field with the cursor at its end so
                            // it can be edited.
                            if(it.exception is FirebaseAuthUserCollisionException) {
                                ConfirmPopUp.show(this@SignUpEmailActivity, Key.getString(R.string.email_already_in_use), null, Key.getString(R.string.retry_enter), true, object: ConfirmPopUp.DialogListener {
                                    override fun onConfirm() {
                                        emailEdit.setSelection(emailEdit.length())
                                        emailEdit.requestFocus()
                                    }
                                    override fun onCancel() {}
                                })
                            } else {
                                // Any other failure shows the exception's localized message, which
                                // may be null.
                                ConfirmPopUp.show(this@SignUpEmailActivity, it.exception?.localizedMessage, null, Key.getString(R.string.retry_enter), true, null)
                            }
                        }

                        // The progress indicator is hidden on both success and failure; on success
                        // the request flag is released after the server registration returns.
                        loadingProgress.hide()
                        if (!it.isSuccessful) onReq = false
                    }
        }
    }

    // requestRegisterUser(email, idToken, fcmToken)
    // POST contents:
    //    {
    //        names: {
    //            fullname: "..."
    //        },
    //
    //        platform: "android"
    //        idToken: "..." // obtained from Firebase.
    //        fcmToken: "..." // obtained from Firebase.
    //        acceptMarketing: boolean
    //    }
    fun requestRegisterUser(email: String, idToken: String, fcmToken: String) {
        // The name is read on the main thread before the IO work starts.
        val fullname = nameEdit.text.toString()

        var response: Bundle? = null
        lifecycleScope.launch {
            // The payload is built and the HTTP post runs on Dispatchers.IO; the result comes back
            // through the response variable.
            withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                val postJson = PelviBexRestRequestor.buildPayload()
                postJson.put("platform", "android")
                postJson.put("idToken", idToken)
                postJson.put("fcmToken", fcmToken)

                val names = JSONObject()
                names.put("fullname", fullname)
                postJson.put("names", names)
                postJson.put("acceptMarketing", termCheck3.isChecked)

                // Returns a Bundle describing the reply, or null, in which case no message is
                // shown and only onReq is cleared.
                response = PelviBexRestRequestor.post("https://api.signup-service.example/v2/firebase/signup"
                        , null
                        , postJson
                        , null
                        , true
                        , true)
            }

            if (response != null) {
                withContext(Dispatchers.Main) {
                    var resMsg: String? = null
                    try {
                        // A missing resCode reads as -1, which skips straight to the toast.
                        val resCode = response!!.getInt("resCode", -1)
                        resMsg = response!!.getString("resMessage")
                        // A missing resBody or header makes the non-null assertion throw into the
                        // catch, which then shows the exception message.
                        val resBody = response!!.getBundle("resBody")!!
                        val resStr = response!!.getString("resStr")

                        // For example, resCode 200 with header code 1010 counts as success without
                        // the analytics event, while resCode 200 with header code 400 shows the
                        // header message as a toast.
                        if (resCode == 200) {
                            val header = resBody.getBundle("header")!!
                            val rcode = header.getInt("code")
                            val apiVersion = header.getString("version")
                            val devMsg = header.getString("message")
                            resMsg = devMsg

                            // 200 and 1010 are both treated as success.
                            if (rcode == 200 || rcode == 1010) {
                                // The registration analytics event is logged only for header code
                                // 200, using the current Firebase provider id.
                                if (rcode == 200) { // first sign-up
                                    val provider = PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)
                                    MyAnalytics.logEventCompleteRegistration(provider)
                                }

                                // The marketing box decides the path: unticked goes straight to
                                // the email-sent screen, ticked shows the consent popup first.
                                if (!termCheck3.isChecked) {
                                    showSignUpEmailSentActivity(email)
                                } else {
                                    showEventReceptionPopUp(email)
                                }

                                // Leaving the Main block here skips the toast; onReq is still
                                // cleared below.
                                return@withContext
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // An exception's message replaces the server message when it has one;
                        // otherwise the last resMsg read is kept.
                        resMsg = e.message ?: resMsg
                    }

                    // Reached for every reply that is not a success, and may show a null message.
                    showToast(resMsg, false)
                }
            }
            // Releases the request flag on every path once the post has returned, whether success,
            // failure or null response.
            onReq = false
        }
    }

    fun showEventReceptionPopUp(email: String) {
        // Stores the marketing consent in Setting before the popup is shown, so it is saved even
        // if the popup is cancelled.
        Setting.putBoolean("agreement_receive_marketing", true)

        var msg = Key.getString(R.string.event_reception_agreement)!!

        // The current time, formatted by Key.SDF_DATE_N_TIME, replaces the {date} placeholder in
        // the consent text.
        val toDate = Key.SDF_DATE_N_TIME.format(Date())

        msg = msg.replace("{date}", toDate)
        // Only confirming moves to the email-sent screen; cancelling leaves this screen open with
        // onReq already cleared, so sign-up can be pressed again.
        ConfirmPopUp.show(this, msg, null, null, false, object: ConfirmPopUp.DialogListener {
            override fun onConfirm() {
                showSignUpEmailSentActivity(email)
            }

            override fun onCancel() {
            }
        })
    }

    /**
     * Sets every visible label, hint and term text from Key.getString; the terms for service and
     * personal information are parsed as HTML, and the error labels set here are overwritten by
     * setInputError.
     */
    private fun applyLanguage() {
        setTitleBar(Key.getString(R.string.sign_up), R.drawable.selector_button_back, 0, 0)

        nameTitle.text = Key.getString(R.string.name)
        nameEdit.setHint(Key.getString(R.string.hint_name_input))
        nameErrorTxt.text = Key.getString(R.string.name_not_valid)

        emailTitle.text = Key.getString(R.string.email)
        emailErrorTxt.text = Key.getString(R.string.not_a_valid_email_format)

        pwdTitle.text = Key.getString(R.string.pwd)
        pwdEdit.setHint(Key.getString(R.string.hint_pwd_input))
        pwdErrorTxt.text = Key.getString(R.string.not_a_valid_pwd_format)

        pwdConfirmTitle.text = Key.getString(R.string.pwd_confirm)
        pwdConfirmEdit.setHint(Key.getString(R.string.pwd_confirm))
        pwdConfirmErrorTxt.text = Key.getString(R.string.required_item)

        allTermsCheck.text = Key.getString(R.string.agree_to_the_full_terms)
        (termTxt0 as TextView).text = Key.getString(R.string.fourteen_years_or_older)
        (termTxt1 as TextView).text = TextUtil.fromHtml(Key.getString(R.string.agree_to_service_terms))
        (termTxt2 as TextView).text = TextUtil.fromHtml(Key.getString(R.string.agree_to_personal_info_collection))
        (termTxt3 as TextView).text = Key.getString(R.string.agree_to_event_info_reception)

        signUpBtn.text = Key.getString(R.string.sign_up)
    }

    fun showSignUpEmailSentActivity(email: String) {
        // This screen is finished before the next one starts, so going back from the email-sent
        // screen does not return here; the extra carries the email address to it.
        finish()

        val intent = Intent(context, SignUpEmailSentActivity::class.java)
        intent.putExtra("email", email)
        startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
    }
}
