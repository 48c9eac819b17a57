/*
 * Lets the user edit their profile name and about-me text and save them with an authenticated PUT
 * request. onCreate inflates the layout, sets the texts and attaches the name validator; the
 * current values arrive in the intent extras and are filled in once the activity reaches STARTED.
 * The name watcher keeps isNameValid current and enables or disables the confirm button. Confirm
 * reads the fields, sends the request on the IO dispatcher, and on success shows a popup that sets
 * ProfileFragment.RES_PROFILE_CHANGED and finishes, while onReq blocks overlapping requests.
 */
package co.pelvibex.PelviBex.my

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.app.ActivityOptions
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.google.firebase.auth.FirebaseAuth
import com.zenronex.library.util.Setting

import co.pelvibex.PelviBex.http.PelviBexRestRequestor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ProfileEditActivity: PelviBexActivity() {

    /**
     * Holds the launching intent's extras once init() has run; it stays null when there are none.
     */
    private var args: Bundle? = null
    /**
     * Starts false and only changes in the name watcher, so the confirm button follows the last
     * validation result.
     */
    private var isNameValid: Boolean = false

    private lateinit var mFirebaseAuth: FirebaseAuth

    /**
     * True from the launch of a save request until its response is handled, so extra confirm taps
     * are ignored.
     */
    var onReq = false

    /**
     * whenStarted delays init() until STARTED, which is after onCreate, so the views exist and the
     * name watcher is already attached; filling the name with setText then runs the validator for
     * the existing value.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                init()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAuth = FirebaseAuth.getInstance()

        setContentView(R.layout.profile_edit_activity)

        applyLanguage()

        val providerId = PelviBexUtil.getFirebaseAuthProviderId(mFirebaseAuth)
        // Compared ignoring case, so the password-change button is made visible only for accounts
        // whose provider id is "password"; for other accounts it keeps its layout visibility.
        if (providerId != null && providerId.equals("password", true)){
            findViewById<View>(R.id.pwdChangeBtn).visibility = View.VISIBLE
        }

        initEditText()
    }

    /**
     * Every exit plays fade_in and slide_out_left, including the one after a successful save.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in,R.anim.slide_out_left)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The labels come from Key.getString rather than the layout, so this must run after
     * setContentView.
     */
    private fun applyLanguage() {
        setTitleBar(Key.getString(R.string.profile_edit), R.drawable.selector_button_back, 0, 0)
        findViewById<AppCompatButton>(R.id.confirmBtn).text = Key.getString(R.string.confirm)
        findViewById<TextView>(R.id.emailTitle).text = Key.getString(R.string.email)
        findViewById<TextView>(R.id.nameTitle).text = Key.getString(R.string.name)
        findViewById<EditText>(R.id.nameEdit).hint = Key.getString(R.string.hint_name_input)
        findViewById<TextView>(R.id.aboutMeTitle).text = Key.getString(R.string.about_me)
        findViewById<EditText>(R.id.aboutMeEdit).hint = Key.getString(R.string.no_about_me)

        findViewById<Button>(R.id.pwdChangeBtn).text = Key.getString(R.string.pwd_reset)
    }

    fun init(){
        try{
            args = intent.extras
            // With no extras, the fields keep their layout contents.
            if (args == null){ return }

            args?.let {
                // The name sits in a nested "names" bundle under "fullname", the same shape the
                // save request sends.
                it.getBundle("names")?.let { names ->
                    findViewById<EditText>(R.id.nameEdit).setText(names.getString("fullname"))
                }
                findViewById<EditText>(R.id.emailEdit).setText(it.getString("email"))
                findViewById<EditText>(R.id.aboutMeEdit).setText(it.getString("description"))
            }
        }catch (e: Exception){
            // A failure part way through leaves the fields that were already set filled and the
            // rest untouched.
            e.printStackTrace()
        }
    }

    private fun initEditText(){
        findViewById<EditText>(R.id.nameEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // non-empty result is the format error message
                val desc = PelviBexUtil.isValidNameFormat(s.toString())

                val nameEdit = findViewById<EditText>(R.id.nameEdit)
                val nameErrorTxt = findViewById<TextView>(R.id.nameErrorTxt)
                // Empty input is checked first, so it shows required_item rather than the
                // validator's message. A name the validator accepts (null or empty result) clears
                // the error; any other result is shown as the error text.
                if (s == null || s.isEmpty()){
                    setInputError(nameEdit, nameErrorTxt, true, Key.getString(R.string.required_item))
                    isNameValid = false
                }else if (desc == null || desc.isEmpty()){
                    setInputError(nameEdit, nameErrorTxt, false, null)
                    isNameValid = true
                }else {
                    setInputError(nameEdit, nameErrorTxt, true, desc)
                    isNameValid = false
                }
                enableConfirmButton()
            }
        })
    }

    /**
     * When visible is true, marks the EditText selected and shows msg. When false, clears both and
     * uses GONE so the error line takes no space.
     */
    private fun setInputError(edit: EditText, errorTxt: TextView, visible: Boolean, msg: String?){
        if (visible){
            edit.isSelected = true
            errorTxt.visibility = View.VISIBLE
            errorTxt.text = msg
        }else {
            edit.isSelected = false
            errorTxt.visibility = View.GONE
            errorTxt.text = null
        }
    }

    private fun enableConfirmButton(){
        findViewById<AppCompatButton>(R.id.confirmBtn).isEnabled = (isNameValid)
    }

    /**
     * Public with a single View parameter, the form that android:onClick in XML expects.
     */
    fun onClick(v: View){
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The soft keyboard is hidden before any button's action, whichever view was clicked.
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when(v.id){
            R.id.exitBtn -> {
                finish()
            }
            R.id.pwdChangeBtn -> {
                showPwdResetActivity()
            }

            R.id.confirmBtn -> {
                requestProfileEdit()
            }
        }
    }

    private fun requestProfileEdit(){
        if (onReq) return

        // Field values are read on the main thread before the coroutine moves to the IO
        // dispatcher.
        val email = findViewById<EditText>(R.id.emailEdit).text.toString()
        val fullname = findViewById<EditText>(R.id.nameEdit).text.toString()
        val description = findViewById<EditText>(R.id.aboutMeEdit).text.toString()


        lifecycleScope.launch {
            onReq = true
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
            // Adding lifecycleScope's context keeps the IO work tied to the activity's lifecycle.
            val res: Bundle? = withContext(lifecycleScope.coroutineContext + Dispatchers.IO){

                val header = JSONObject().apply {
                    put("Authorization", "Bearer ${Setting.getString("accessToken")}")
                }
                val body = PelviBexRestRequestor.buildPayload().apply {
                    put("names", JSONObject().apply {
                        put("fullname", fullname)
                    })
                    put("description", description)
                }

                return@withContext PelviBexRestRequestor.put("https://api.example/v2/my",
                    header, body, null, true, false)
            }

            // A null result skips all messages, and only the flag and progress bar are reset.
            res?.let {
                withContext(Dispatchers.Main){
                    var resMsg: String? = null
                    try {
                        // Defaults to -1, so a missing resCode counts as a failure.
                        val resCode = it.getInt("resCode", -1)
                        resMsg = it.getString("resMessage")
                        val resBody: Bundle? = it.getBundle("resBody")

                        // Success needs two codes. For example, resCode 200 with header code 200
                        // shows the popup. resCode 200 with header code 400 toasts the header
                        // message, and resCode 500 toasts resMessage. A missing resBody or header
                        // throws, and the exception message becomes the toast.
                        if (resCode == 200){
                            val header = resBody!!.getBundle("header")!!
                            header.getString("version")

                            when(header.getInt("code")){
                                200 -> {
                                    showResultPopUp(header.getString("message"))
                                    // This leaves only the inner withContext, so the toast is
                                    // skipped but onReq and the progress bar are still reset.
                                    return@withContext
                                }
                                else -> resMsg = header.getString("message")
                            }
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                        resMsg = e.message
                    }

                    showToast(resMsg, false)
                }
            }

            // Runs after success, failure or a null response, so a new save can be sent.
            onReq = false
            findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
        }
    }

    fun showResultPopUp(message: String?){
        // The popup shows the fixed edit_content_saved text. Confirming returns
        // RES_PROFILE_CHANGED to the caller and closes this screen; cancelling leaves it open.
        ConfirmPopUp.show(this@ProfileEditActivity, Key.getString(R.string.edit_content_saved),
            null, false, object : ConfirmPopUp.DialogListener{
                override fun onConfirm() {
                    setResult(ProfileFragment.RES_PROFILE_CHANGED)
                    finish()
                }

                override fun onCancel() {

                }
            })
    }

    private fun showPwdResetActivity(){
        // Opens with slide_in_left and fade_out, the reverse of this activity's finish animation.
        val intent = Intent(this, PwdResetActivity::class.java)
        startActivity(intent,
            ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_left , R.anim.fade_out).toBundle())
    }
    
}
