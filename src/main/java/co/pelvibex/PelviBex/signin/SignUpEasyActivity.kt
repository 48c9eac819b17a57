/*
 * Runs the final step of a social sign-up: the screen receives the provider's ID token, FCM token,
 * provider id, name and email as intent extras, lets the user edit the full name and tick the
 * consent boxes, then posts the registration. Name validity, kept by the text watcher, and the
 * three required consent boxes together gate the sign-up button. A successful response stores the
 * provider, tokens and user info in settings, then either opens the main screen at once or first
 * shows a marketing-consent popup. Extras must be present before sign-up, because the request
 * reads its tokens from the stored bundle.
 */
package co.pelvibex.PelviBex.signin

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.analytics.MyAnalytics
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.FileUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SignUpEasyActivity : PelviBexActivity() {
    /**
     * Set while a registration request is in flight, so repeated taps on the sign-up button start
     * no second request; cleared after the response is handled.
     */
    private var onReq = false
    /**
     * Written only by the name text watcher; it stays false until some text change fires, which
     * keeps the sign-up button from being enabled by the check boxes alone.
     */
    private var isNameValid = false
    /**
     * Intent extras kept from init(); requestRegisterUser() does nothing while this is null.
     */
    private var args: Bundle? = null

    /**
     * initEditText() runs before init(), so the name that init() and the resource flag put into
     * the field fires the watcher and is validated like typed input.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_up_easy_activity)
        applyLanguage()
        initEditText()
        init()
        if (resources.getBoolean(R.bool.existProperty)) {
            findViewById<EditText>(R.id.nameEdit).setText(R.string.NAME)
        }
    }

    /**
     * Every exit path, including showMainActivity(), goes through here and gets the fade-in and
     * slide-out-left transition.
     */
    public override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    /**
     * Fills the provider label and the name and email fields from the extras; any exception is
     * printed and the rest of the prefill is skipped.
     */
    private fun init() {
        try {
            val intent = intent
            args = intent.extras
            if (args != null) {
                Log.e(TAG, "+ init(): " + args?.getString("providerId"))

                // Firebase 인증 목록의 제공 업체 제목 리턴
                val providerTitle = PelviBexUtil.getFirebaseAuthProviderTitle(args?.getString("providerId"))
                // Key.getString is forced non-null with !!; a null there throws into the catch
                // below and leaves both fields empty.
                findViewById<TextView>(R.id.snsTypeTxt).text = Key.getString(R.string.signing_up_with)!!.replace("{provider}", providerTitle)

                // 가입 정보 표시
                val name = args?.getString("name")
                if (name != null) findViewById<EditText>(R.id.nameEdit).setText(name)

                val email = args?.getString("email")
                // The email is only shown; requestRegisterUser() sends no email field.
                if (email != null) findViewById<EditText>(R.id.emailEdit).setText(email)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun initEditText() {
        // Name(full) EditText
        findViewById<EditText>(R.id.nameEdit).onFocusChangeListener = object : View.OnFocusChangeListener {
            // The clear button is visible only while the name field has focus.
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus)
                    findViewById<AppCompatImageButton>(R.id.nameClearBtn).visibility = View.VISIBLE
                else
                    findViewById<AppCompatImageButton>(R.id.nameClearBtn).visibility = View.INVISIBLE
            }
        }
        findViewById<EditText>(R.id.nameEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Each edit reruns validation: empty text gives the required-item message, an empty or
            // null result from isValidNameFormat counts as valid, and any other result is shown as
            // the error text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val errorMsg = PelviBexUtil.isValidNameFormat(s.toString())

                if (s.isNullOrEmpty()) {
                    setInputError(findViewById(R.id.nameEdit), findViewById(R.id.nameErrorTxt), true, Key.getString(R.string.required_item))
                    isNameValid = false
                }
                else if (errorMsg.isNullOrEmpty()) {
                    setInputError(findViewById(R.id.nameEdit), findViewById(R.id.nameErrorTxt), false, null)
                    isNameValid = true
                }
                else {
                    setInputError(findViewById(R.id.nameEdit), findViewById(R.id.nameErrorTxt), true, errorMsg)
                    isNameValid = false
                }
                // Recomputed on every keystroke so the button follows the name as well as the
                // check boxes.
                enableSignUpButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Turns an input's error state on or off. The selected state of the field is set with the
     * message and cleared with it, and GONE removes the message from the layout instead of leaving
     * blank space.
     */
    private fun setInputError(edit: EditText, errorTxt: TextView, visible: Boolean, msg: String?) {
        if (visible) {
            edit.isSelected = true
            errorTxt.visibility = View.VISIBLE
            errorTxt.text = msg
        }
        else {
            edit.isSelected = false
            errorTxt.visibility = View.GONE
            errorTxt.text = null
        }
    }

    /**
     * Dispatches clicks by view id, hiding the soft keyboard first for every button.
     */
    fun onClick(v: View) {
        // Hide soft input
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        // Select.
        when (v.id) {
            R.id.backBtn -> finish()
            R.id.nameClearBtn -> findViewById<EditText>(R.id.nameEdit).text = null
            R.id.allTermsCheck -> {
                toggleAllTermCheck()
                enableSignUpButton()
            }
            // Individual boxes only recompute the button and the all-terms box; they change no
            // other box.
            R.id.termCheck0, R.id.termCheck1, R.id.termCheck2, R.id.termCheck3 ->
                enableSignUpButton()
            R.id.termViewBtn1 -> PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebTermsOfUsageUrl()) // Terms of Use
            R.id.termViewBtn2 -> PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebPrivacyUrl()) // Privacy Statement
            R.id.signUpBtn -> requestRegisterUser()
        }
    }

    /**
     * Copies the all-terms box state to all four term boxes, the optional marketing box included.
     */
    private fun toggleAllTermCheck() {
        findViewById<AppCompatCheckBox>(R.id.termCheck0).isChecked = findViewById<AppCompatCheckBox>(R.id.allTermsCheck).isChecked
        findViewById<AppCompatCheckBox>(R.id.termCheck1).isChecked = findViewById<AppCompatCheckBox>(R.id.allTermsCheck).isChecked
        findViewById<AppCompatCheckBox>(R.id.termCheck2).isChecked = findViewById<AppCompatCheckBox>(R.id.allTermsCheck).isChecked
        findViewById<AppCompatCheckBox>(R.id.termCheck3).isChecked = findViewById<AppCompatCheckBox>(R.id.allTermsCheck).isChecked
    }

    /**
     * Only boxes 0 to 2 are required, while all four must be checked for the all-terms box to show
     * checked. For example, with a valid name and boxes 0 to 2 checked but box 3 unchecked,
     * sign-up is enabled and all-terms shows unchecked.
     */
    private fun enableSignUpButton() {
        var isValid = isNameValid
        isValid = isValid and findViewById<AppCompatCheckBox>(R.id.termCheck0).isChecked
        isValid = isValid and findViewById<AppCompatCheckBox>(R.id.termCheck1).isChecked
        isValid = isValid and findViewById<AppCompatCheckBox>(R.id.termCheck2).isChecked

        // 가입 버튼 활성 처리
        findViewById<MaterialButton>(R.id.signUpBtn).isEnabled = isValid

        // 전체 동의 버튼 처리
        findViewById<AppCompatCheckBox>(R.id.allTermsCheck).isChecked = (
                findViewById<AppCompatCheckBox>(R.id.termCheck0).isChecked
                        and findViewById<AppCompatCheckBox>(R.id.termCheck1).isChecked
                        and findViewById<AppCompatCheckBox>(R.id.termCheck2).isChecked
                        and findViewById<AppCompatCheckBox>(R.id.termCheck3).isChecked )
    }

    /**
     * Posts the registration and handles the reply. The name is read on the main thread before the
     * coroutine starts, and the payload is built and sent on the IO dispatcher.
     */
    private fun requestRegisterUser() {
        if (onReq) return
        if (args == null) return

        val idToken = args?.getString("idToken")
        val fcmToken = args?.getString("fcmToken")
        val providerId = args?.getString("providerId")

        // Full Name
        val fullname = findViewById<EditText>(R.id.nameEdit).text.toString()

        // Request API.
        lifecycleScope.launch {
            // API call (WAIT)
            onReq = true
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).visibility = View.VISIBLE
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()

            var resBundle: Bundle? = null
            withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                var payload = PelviBexRestRequestor.buildPayload()
                payload.put("platform", "android")
                payload.put("idToken", idToken)
                payload.put("fcmToken", fcmToken)
                var namePayload = JSONObject()
                namePayload.put("fullname", fullname)
                payload.put("names", namePayload)
                // The marketing box is the only consent sent to the server; the required boxes
                // only gate the button.
                payload.put("acceptMarketing", findViewById<AppCompatCheckBox>(R.id.termCheck3).isChecked)
                resBundle = PelviBexRestRequestor.post("https://api.signup-service.example/v2/firebase/signup", null, payload,
                    null, true, true)
            }

            // API call (RESULT)
            if (resBundle != null) {
                // A null response skips this block entirely: no toast is shown and only the
                // progress bar is hidden.
                withContext(Dispatchers.Main) {
                    var message: String? = null
                    try {
                        val resBundle = resBundle as Bundle
                        // resCode comes from the outer response bundle, while the header code
                        // inside the body decides success; both must match for the success path.
                        val resCode = resBundle.getInt("resCode", -1)
                        message = resBundle.getString("resMessage")
                        val resBody = resBundle.getBundle("resBody")!!
                        val resStr = resBundle.getString("resStr")
                        // When resCode is 200 but the header code is something else, such as 500,
                        // message becomes the header message and is shown in the toast below.
                        if (resCode == 200) {
                            val header = resBody.getBundle("header")!!
                            val code = header.getInt("code")
                            val version = header.getString("version")
                            message = header.getString("message")
                            // Codes 200 and 1010 both store the session and leave this screen, but
                            // only 200 logs the registration event.
                            if (code == 200 || code == 1010) {
                                Setting.putString("providerId", providerId)
                                Setting.putString("idToken", idToken)
                                val accessToken = resBody.getString("accessToken")
                                Setting.putString("accessToken", accessToken)
                                Setting.putLong("accessTokenExpiredAt", resBody.getLong("accessTokenExpiredAt"))
                                val data = JSONObject(resStr)
                                // The full user object is parsed from the raw response string, not
                                // taken from the parsed bundle.
                                Key.saveUserInfo(data.getJSONObject("user"))

                                // Save accessToken for testing.
                                if (MyApp.onTest) {
                                    // Only in test mode, on Android Q or later with legacy
                                    // external storage, the access token is written as indented
                                    // JSON to debug.json in the test storage folder.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy()) {
                                        var tokens = JSONObject()
                                        tokens.put("accessToken", accessToken)
                                        FileUtil.saveText("${Key.testStorage}/debug.json", tokens.toString(3), false)
                                    }
                                }

                                if (code == 200) {
                                    MyAnalytics.logEventCompleteRegistration(providerId)
                                }

                                // With marketing declined the main screen opens at once; otherwise
                                // the consent popup shows first and opens it on confirm.
                                if (!findViewById<AppCompatCheckBox>(R.id.termCheck3).isChecked) {
                                    showMainActivity()
                                }
                                else {
                                    showEventReceptionPopUp()
                                }
                                // Returning here skips the toast, which is shown only on failure.
                                return@withContext
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // An exception's own message replaces the server message unless it is
                        // null.
                        message = e.message ?: message
                    }
                    showToast(message, false)
                }
            }
            // Runs on both success and failure, so the progress bar hides and onReq resets even
            // after the main screen has been started.
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            onReq = false
        }
    }

    /**
     * Stores the marketing agreement flag before the popup appears, then puts the current time, in
     * Key.SDF_DATE_N_TIME format, into the {date} placeholder of the consent text.
     */
    internal fun showEventReceptionPopUp() {
        Setting.putBoolean("agreement_receive_marketing", true)

        // Show popup.
        var text = Key.getString(R.string.event_reception_agreement)!!
        val formattedDate: String = Key.SDF_DATE_N_TIME.format(Date())
        text = text.replace("{date}", formattedDate)
        ConfirmPopUp.show(this, text, null, null, false, object : ConfirmPopUp.DialogListener {
            override fun onConfirm() {
                showMainActivity()
            }
            // Cancel does nothing, so the user stays on this screen after dismissing the popup.
            override fun onCancel() {
            }
        })
    }

    /**
     * Sets all visible strings through Key.getString; the two term texts that go through
     * TextUtil.fromHtml may carry markup.
     */
    private fun applyLanguage() {
        // Top tab style title.
        setTitleBar(Key.getString(R.string.sign_up), R.drawable.selector_button_back, 0, 0)

        // Name
        findViewById<TextView>(R.id.nameTitle).text = Key.getString(R.string.name)
        findViewById<EditText>(R.id.nameEdit).hint = Key.getString(R.string.hint_name_input)
        // This initial error text is replaced by the watcher's messages once the name changes.
        findViewById<TextView>(R.id.nameErrorTxt).text = Key.getString(R.string.name_not_valid)

        // Email
        findViewById<TextView>(R.id.emailTitle).text = Key.getString(R.string.email)

        // Term of Use, Privacy Agreement
        findViewById<AppCompatCheckBox>(R.id.allTermsCheck).text = Key.getString(R.string.agree_to_the_full_terms)
        findViewById<TextView>(R.id.termTxt0).text = Key.getString(R.string.fourteen_years_or_older)
        findViewById<TextView>(R.id.termTxt1).text = TextUtil.fromHtml(Key.getString(R.string.agree_to_service_terms))
        findViewById<TextView>(R.id.termTxt2).text = TextUtil.fromHtml(Key.getString(R.string.agree_to_personal_info_collection))
        findViewById<TextView>(R.id.termTxt3).text = Key.getString(R.string.agree_to_event_info_reception)

        findViewById<MaterialButton>(R.id.signUpBtn).text = Key.getString(R.string.sign_up)
    }

    /**
     * finish() runs first, so its exit animation applies; the new-task and clear-task flags then
     * make MainActivity the only activity in a new task, shown with a fade.
     */
    internal fun showMainActivity() {
        finish()
        var newIntent = Intent(getContext(), MainActivity::class.java)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        var options = ActivityOptions.makeCustomAnimation(getContext(), R.anim.fade_in, R.anim.fade_out).toBundle()
        startActivity(newIntent, options)
    }
}
