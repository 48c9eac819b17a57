/*
 * Collects an email, subject and message for a one-to-one inquiry, keeps the submit button enabled
 * only while every input passes validation, and posts the inquiry to a REST endpoint. onCreate
 * attaches text, focus and checkbox listeners that all lead to enableConfirmButton. onClick hides
 * the keyboard and sends confirmBtn clicks to requestInquiryRegistration. The request runs on the
 * IO dispatcher inside lifecycleScope, with the onReq flag blocking overlapping submissions. On
 * success a confirmation popup finishes the activity; other outcomes show a toast.
 */
package co.pelvibex.PelviBex.my

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class DirectInquiryActivity : PelviBexActivity(), View.OnClickListener {
    /**
     * True while a submission coroutine is running; requestInquiryRegistration returns at once
     * while it is set.
     */
    private var onReq = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.direct_inquiry_activity)

        applyLanguage()

        // init views
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // One watcher is shared by all three fields, so an edit in any of them re-runs the
            // full validation.
            override fun afterTextChanged(s: Editable?) {
                enableConfirmButton()
            }
        }
        findViewById<AppCompatEditText>(R.id.emailEdit).addTextChangedListener(textWatcher)
        findViewById<AppCompatEditText>(R.id.subjectEdit).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.contentEdit).addTextChangedListener(textWatcher)
        // Focus changes also re-run validation because whether the email error text is visible
        // depends on whether the email field has focus.
        findViewById<AppCompatEditText>(R.id.emailEdit)
            .onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                enableConfirmButton()
        }
        findViewById<MaterialCheckBox>(R.id.privacyCheck).setOnCheckedChangeListener { buttonView, isChecked ->
            enableConfirmButton()
        }
    }

    /**
     * Title bar, labels, hints, checkbox and button texts are all set here through Key.getString.
     */
    private fun applyLanguage() {
        setTitleBar(
            Key.getString(R.string.direct_inquiry_titlebar),
            R.drawable.selector_button_back, 0, 0
        )
        findViewById<TextView>(R.id.emailTitle).text = Key.getString(R.string.email)
        findViewById<TextView>(R.id.emailErrorTxt).text =
            Key.getString(R.string.enter_valid_email_address)
        findViewById<TextView>(R.id.subjectTitle).text = Key.getString(R.string.subject)
        findViewById<AppCompatEditText>(R.id.subjectEdit).hint =
            Key.getString(R.string.inquiry_subject)
        findViewById<TextView>(R.id.contentTitle).text =
            Key.getString(R.string.inquiry_content)
        findViewById<EditText>(R.id.contentEdit).hint =
            Key.getString(R.string.fill_in_questions)
        findViewById<MaterialCheckBox>(R.id.privacyCheck).text =
            Key.getString(R.string.use_of_privacy_collection)
        findViewById<MaterialButton>(R.id.confirmBtn).text =
            Key.getString(R.string.submit)
    }

    /**
     * Checks run in a fixed order: an empty email disables the button and hides the error; an
     * invalid email disables it and shows the error only when the field is unfocused; then the
     * subject and content must both be non-empty and the privacy box checked. For example, a valid
     * email, the subject "Hi", empty content and a checked box still leave the button disabled.
     */
    private fun enableConfirmButton() {
        if (findViewById<AppCompatEditText>(R.id.emailEdit).text.isNullOrEmpty()) {
            findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = false
            findViewById<TextView>(R.id.emailErrorTxt).visibility = View.GONE
            return
        }

        // While the user types "abc" the field has focus, so the error stays hidden. Moving to the
        // subject field fires the focus listener, and the error then appears.
        if (!TextUtil.isValidEmail(findViewById<AppCompatEditText>(R.id.emailEdit).text)) {
            findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = false
            if (!findViewById<AppCompatEditText>(R.id.emailEdit).hasFocus()) {
                findViewById<TextView>(R.id.emailErrorTxt).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.emailErrorTxt).visibility = View.GONE
            }
            return
        } else {
            findViewById<TextView>(R.id.emailErrorTxt).visibility = View.GONE
        }

        if (findViewById<AppCompatEditText>(R.id.subjectEdit).text.isNullOrEmpty() ||
            findViewById<EditText>(R.id.contentEdit).text.isEmpty()) {
            findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = false
        } else {
            if (findViewById<MaterialCheckBox>(R.id.privacyCheck).isChecked) {
                findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = true
            } else {
                findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = false
            }
        }
    }

    /**
     * The soft keyboard is hidden for every click, including back, before the click is dispatched
     * by view id.
     */
    override fun onClick(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        when (v.id) {
            R.id.confirmBtn -> {
                requestInquiryRegistration()
            }
            R.id.backBtn -> {
                finish()
            }
        }
    }

    private fun requestInquiryRegistration() {
        if (onReq)
            return

        // Field text is read on the main thread before launching, so the IO block works only with
        // the captured strings and never touches views.
        val emailText = findViewById<AppCompatEditText>(R.id.emailEdit).text?.toString()
        val subjectText = findViewById<AppCompatEditText>(R.id.subjectEdit).text?.toString()
        val contentText = findViewById<EditText>(R.id.contentEdit).text.toString()

        lifecycleScope.launch {
            onReq = true
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()

            // The body is a JSON array holding one object of type "1TO1", and the Authorization
            // header carries the bearer token stored under "accessToken".
            val resultBundle = withContext(Dispatchers.IO) {
                val headers = JSONObject()
                headers.put(
                    "Authorization", "Bearer ${Setting.getString("accessToken")}"
                )

                val jsonArray = JSONArray()
                val jsonObject = JSONObject()
                jsonObject.put("type", "1TO1")
                jsonObject.put("email", emailText)
                jsonObject.put("title", subjectText)
                jsonObject.put("content", contentText)
                jsonArray.put(jsonObject)

                return@withContext PelviBexRestRequestor.post(
                    "https://api.inquiry.example/v2/buckets/BUCKET_ID_PLACEHOLDER/docs",
                    headers, null, jsonArray,
                    true, false
                )
            }

            // A null result shows no message; control goes straight to clearing onReq and hiding
            // the progress bar.
            if (resultBundle != null) {
                withContext(Dispatchers.Main) {
                    var resultMsg: String? = null
                    try {
                        val resCode = resultBundle.getInt("resCode", -1)
                        resultMsg = resultBundle.getString("resMessage")
                        val resBody = resultBundle.getBundle("resBody")

                        // Success needs both resCode 200 and a code of 200 in the body's "header"
                        // bundle. Any other code falls through to a toast showing resMessage or
                        // the header message. A missing resBody or header throws at the !!, is
                        // caught, and its exception message is shown instead.
                        if (resCode == 200) {
                            val authBundle = resBody!!.getBundle("header")!!

                            val authCode = authBundle.getInt("code")
                            val version = authBundle.getString("version")
                            resultMsg = authBundle.getString("message")
                            if (authCode == 200) {
                                showResultPopUp(resultMsg)
                                // This return leaves only the withContext block and skips the
                                // toast; the onReq reset and progress hide below still run.
                                return@withContext
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        resultMsg = e.message
                    }
                    showToast(resultMsg, false)
                }
            }

            onReq = false
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
        }
    }

    /**
     * The popup shows a fixed "registered" text; confirming closes the activity, and cancelling
     * leaves it open.
     */
    private fun showResultPopUp(message: String?) {
        ConfirmPopUp.show(this,
            Key.getString(R.string.inquiry_registered), // message
            null, false,
            object : ConfirmPopUp.DialogListener {
                override fun onConfirm() {
                    finish()
                }

                override fun onCancel() {
                    
                }
            })
    }
}
