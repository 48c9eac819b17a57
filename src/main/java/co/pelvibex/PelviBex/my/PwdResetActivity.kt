/*
 * Lets a signed-in user change their password through three fields: current, new and confirm-new.
 * Each field's text watcher checks its input, shows or clears an error line, and updates one of
 * three validity flags. The confirm button is enabled only while all three flags are true. onClick
 * first hides the keyboard and then handles the back button, the show/hide toggles and confirm.
 * Confirm re-authenticates with the current password and then updates it, with the onReq flag and
 * a spinner guarding the request. A popup reports the outcome, and closing the success popup
 * finishes the activity.
 */
package co.pelvibex.PelviBex.my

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

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.ContentLoadingProgressBar

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException

class PwdResetActivity : PelviBexActivity() {
    /**
     * Filled by init from the launching intent's extras; it is null when the intent carries none.
     */
    private var args: Bundle? = null
    private lateinit var mFirebaseAuth: FirebaseAuth
    /**
     * Set to true just before a Firebase request starts and reset in that request's completion
     * listener. While it is true, both request methods return at once, so at most one request runs
     * at a time.
     */
    private var onReq = false
    /**
     * The three flags below are written only by the text watchers in initEditText. They are read
     * together to decide whether the confirm button is enabled.
     */
    private var isPwdValid = false
    private var isNewPwdValid = false
    private var isNewPwdConfirmValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAuth = FirebaseAuth.getInstance()
        // The layout must be set before applyLanguage and initEditText, because both look up views
        // in it by id and would find none before this call.
        setContentView(R.layout.pwd_reset_activity)
        applyLanguage()
        initEditText()
        this.init()
    }

    override fun finish() {
        super.finish()
        // Every close gets this exit animation, whether it comes from the title-bar back button,
        // the success popup or the default back handling.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    private fun init() {
        try {
            val intent = intent
            // Any exception here is only printed, and the activity carries on with args left as it
            // was.
            args = intent.getExtras()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initEditText() {
        // The eye toggle shows only while its field has focus. INVISIBLE keeps the button's space,
        // so the layout does not shift when focus moves.
        findViewById<EditText>(R.id.pwdEdit).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocus: Boolean) {
                if (isFocus) {
                    findViewById<AppCompatImageButton>(R.id.pwdToggleBtn).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatImageButton>(R.id.pwdToggleBtn).visibility = View.INVISIBLE
                }
            }
        }
        findViewById<EditText>(R.id.pwdEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

            override fun onTextChanged(s: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
                // The current password is checked only for being non-empty; no format rule applies
                // to it.
                if (s == null || s.isEmpty()) {
                    setInputError(findViewById(R.id.pwdEdit), findViewById(R.id.pwdErrorTxt), true, Key.getString(R.string.required_item))
                    isPwdValid = false
                } else {
                    // original pwd는 형식 check 없음
                    setInputError(findViewById(R.id.pwdEdit), findViewById(R.id.pwdErrorTxt), false, null)
                    isPwdValid = true
                }
                // Each watcher recomputes the button from all three flags, so the button reflects
                // the latest state of every field whichever one changed.
                findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = isPwdValid && isNewPwdValid && isNewPwdConfirmValid
            }

            override fun afterTextChanged(arg0: Editable) {}
        })
        findViewById<EditText>(R.id.newPwdEdit).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocus: Boolean) {
                if (isFocus) {
                    findViewById<AppCompatImageButton>(R.id.newPwdToggleBtn).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatImageButton>(R.id.newPwdToggleBtn).visibility = View.INVISIBLE
                }
            }
        }
        findViewById<EditText>(R.id.newPwdEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

            override fun onTextChanged(s: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
                // isValidPwdFormat returns an error message, and null or an empty string means the
                // format is acceptable. The message is computed before the empty check, but it is
                // used only when the text is non-empty.
                val pwdErrorMsg = PelviBexUtil.isValidPwdFormat(s.toString())
                if (s == null || s.isEmpty()) {
                    setInputError(findViewById(R.id.newPwdEdit), findViewById(R.id.newPwdErrorTxt), true, Key.getString(R.string.required_item))
                    isNewPwdValid = false
                } else if (pwdErrorMsg == null || pwdErrorMsg.isEmpty()) {
                    setInputError(findViewById(R.id.newPwdEdit), findViewById(R.id.newPwdErrorTxt), false, null)
                    isNewPwdValid = true
                } else {
                    setInputError(findViewById(R.id.newPwdEdit), findViewById(R.id.newPwdErrorTxt), true, pwdErrorMsg)
                    isNewPwdValid = false
                }
                // Editing the new password can make the existing confirm text match or stop
                // matching, so its flag is recomputed here. Example: new "abcd1234" with confirm
                // "abcd1234" sets the flag to true; typing a trailing "5" into new sets it to
                // false. The confirm field's error line is hidden in all three branches; only the
                // flag differs.
                val pwdConfirm = findViewById<EditText>(R.id.newPwdConfirmEdit).text.toString()
                if (pwdConfirm.isNotEmpty()) {
                    if (pwdConfirm != s.toString()) {
                        setInputError(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmErrorTxt), false, null)
                        isNewPwdConfirmValid = false
                    } else {
                        setInputError(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmErrorTxt), false, null)
                        isNewPwdConfirmValid = true
                    }
                } else {
                    setInputError(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmErrorTxt), false, null)
                    isNewPwdConfirmValid = false
                }
                findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = isPwdValid && isNewPwdValid && isNewPwdConfirmValid
            }

            override fun afterTextChanged(arg0: Editable) {}
        })
        findViewById<EditText>(R.id.newPwdConfirmEdit).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocus: Boolean) {
                if (isFocus) {
                    findViewById<AppCompatImageButton>(R.id.newPwdConfirmToggleBtn).visibility = View.VISIBLE
                } else {
                    findViewById<AppCompatImageButton>(R.id.newPwdConfirmToggleBtn).visibility = View.INVISIBLE
                }
            }
        }
        findViewById<EditText>(R.id.newPwdConfirmEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

            override fun onTextChanged(s: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {
                val pwdErrorMsg = PelviBexUtil.isValidPwdFormat(s.toString())
                // Checks run in order: empty, then mismatch with the new field, then format. So an
                // empty field shows the required message, and a mismatch message comes before any
                // format message.
                val tmpOrgPwd = findViewById<EditText>(R.id.newPwdEdit).text
                if (s == null || s.isEmpty()) {
                    setInputError(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmErrorTxt), true, Key.getString(R.string.required_item))
                    isNewPwdConfirmValid = false
                } else if (tmpOrgPwd.toString() != s.toString()) {
                    setInputError(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmErrorTxt), true, Key.getString(R.string.pwd_not_match))
                    isNewPwdConfirmValid = false
                } else if (pwdErrorMsg == null || pwdErrorMsg.isEmpty()) {
                    setInputError(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmErrorTxt), false, null)
                    isNewPwdConfirmValid = true
                } else {
                    setInputError(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmErrorTxt), true, pwdErrorMsg)
                    isNewPwdConfirmValid = false
                }
                findViewById<MaterialButton>(R.id.confirmBtn).isEnabled = isPwdValid && isNewPwdValid && isNewPwdConfirmValid
            }

            override fun afterTextChanged(arg0: Editable) {}
        })
    }

    /**
     * Swaps between the two inputType pairs, 144/145 and 128/129, changing the eye icon and the
     * masking to match. A field whose inputType is in neither pair keeps its type, icon and
     * masking, and only the cursor step below applies.
     */
    private fun togglePwdVisible(edit: EditText, btn: ImageButton) {
        when (edit.inputType) {
            144, 145 -> {
                edit.inputType = 129
                btn.setImageResource(R.drawable.icon_eyes_on_s)
                edit.transformationMethod = PasswordTransformationMethod()
            }
            128, 129 -> {
                edit.inputType = 145
                btn.setImageResource(R.drawable.icon_eyesoff_s)
                edit.transformationMethod = null
            }
        }
        // After the switch the cursor is put after the last character, so typing goes on at the
        // end of the existing text; an empty field is skipped.
        if (edit.text.isNotEmpty()){
            edit.setSelection(edit.text.length)
        }
    }

    /**
     * With visible true, the field is marked selected and msg is shown under it. With false, the
     * selected mark is removed and the error line is hidden with its text cleared. GONE, unlike
     * INVISIBLE, gives the line's space back to the layout.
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
     * The keyboard is hidden for every tapped view before dispatching by id, so an unmatched id
     * only hides the keyboard.
     */
    fun onClick(v: View) {
        // keyboard release
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when (v.id) {
            R.id.titleBarBackBtn -> {  // back
                finish()
            }
            R.id.pwdToggleBtn -> {  // pwd toggle
                togglePwdVisible(findViewById(R.id.pwdEdit), findViewById(R.id.pwdToggleBtn))
            }
            R.id.newPwdToggleBtn -> {  // pwd toggle
                togglePwdVisible(findViewById(R.id.newPwdEdit), findViewById(R.id.newPwdToggleBtn))
            }
            R.id.newPwdConfirmToggleBtn -> {  // pwd toggle
                togglePwdVisible(findViewById(R.id.newPwdConfirmEdit), findViewById(R.id.newPwdConfirmToggleBtn))
            }
            R.id.confirmBtn -> {  // confirm
                requestPwdResetAfterAuth()
            }
        }
    }

    private fun requestPwdResetAfterAuth(){
        // A tap while a request is still running is ignored.
        if(onReq){  return  }
        val mFirebaseUser = mFirebaseAuth.currentUser
        if (mFirebaseUser == null) {
            showToast("FirebaseUser null", false)
            return
        }
        val oldPwd = findViewById<EditText>(R.id.pwdEdit).text.toString()
        val newPwd = findViewById<EditText>(R.id.newPwdEdit).text.toString()
        // The button is enabled only when all fields pass, but the empty check still stops a
        // request with empty input.
        if (oldPwd.isEmpty() || newPwd.isEmpty()) {  return  }

        // onReq is raised here, before any asynchronous work, so a second tap in the same frame
        // already sees it.
        onReq = true
        findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
        // 재인증을가 필요함..
        val credential = EmailAuthProvider.getCredential(mFirebaseUser.email!!, oldPwd)
        // updatePassword runs only after a successful re-authentication. Rethrowing in the
        // continuation makes the whole chain fail with the re-authentication error, so one failure
        // listener handles errors from both steps.
        mFirebaseUser
            .reauthenticate(credential)
            .continueWithTask { task ->
                if (!task.isSuccessful) {
                    throw task.exception!!
                }
                mFirebaseUser.updatePassword(newPwd)
            }
            .addOnSuccessListener {
                Log.e(TAG, "+ requestPwdResetAfterAuth(): success")
                // The popup's onConfirm finishes the activity, which brings the exit animation
                // from finish.
                ConfirmPopUp.show(this@PwdResetActivity, Key.getString(R.string.pwd_updated), null, Key.getString(R.string.confirm), false, object : ConfirmPopUp.DialogListener{
                    override fun onConfirm() {
                        finish()
                    }
                    override fun onCancel() {}
                })
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "+ requestPwdResetAfterAuth(): failure / $e")
                // A wrong current password arrives here as FirebaseAuthInvalidCredentialsException
                // from re-authentication. A stale session arrives as
                // FirebaseAuthRecentLoginRequiredException. Any other error shows its localized
                // message.
                when (e) {
                    is FirebaseAuthRecentLoginRequiredException -> {    // 재로그인 필요
                        // 아래 팝업이 뜨도록 처리 했다.
                        ConfirmPopUp.show(this@PwdResetActivity, Key.getString(R.string.email_sign_in_needed_before_retrying_to_update_pwd), null, Key.getString(R.string.confirm), true, null)
                    }
                    is FirebaseAuthInvalidCredentialsException -> {     // 비밀번호 확인 요구
                        ConfirmPopUp.show(this@PwdResetActivity, Key.getString(R.string.check_pwd), null, Key.getString(R.string.confirm), true, null)
                    }
                    else -> {
                        ConfirmPopUp.show(this@PwdResetActivity, e.localizedMessage, null, Key.getString(R.string.confirm), true, null)
                    }
                }
            }
            .addOnCompleteListener {
                // The completion listener fires after either success or failure, so the guard is
                // reset and the spinner hidden in both cases.
                onReq = false
                findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
    }

    /**
     * Sets the new password directly without re-authenticating, using the same guard, spinner,
     * popups and completion handling as requestPwdResetAfterAuth. Its failures can include
     * FirebaseAuthRecentLoginRequiredException, which gets its own popup.
     */
    private fun requestPwdResetWithoutAuth() {
        if(onReq){  return  }
        val mFirebaseUser = mFirebaseAuth.currentUser
        if (mFirebaseUser == null) {
            showToast("FirebaseUser null", false)
            return
        }
        // Reads the confirm field, not the new field; whenever isNewPwdConfirmValid is true, the
        // two hold the same text.
        val newPwd = findViewById<EditText>(R.id.newPwdConfirmEdit).text.toString()
        if( newPwd.isEmpty()){  return  }
        findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
        onReq = true
        mFirebaseUser.updatePassword(newPwd)
            .addOnSuccessListener {
                Log.e(TAG, "+ requestPwdResetWithoutAuth(): success")
                ConfirmPopUp.show(this@PwdResetActivity, Key.getString(R.string.pwd_updated), null, Key.getString(R.string.confirm), false, object : ConfirmPopUp.DialogListener{
                    override fun onConfirm() {
                        finish()
                    }
                    override fun onCancel() {}
                })
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "+ requestPwdResetWithoutAuth(): failure / $e")
                when (e) {
                    is FirebaseAuthRecentLoginRequiredException -> {    // 재로그인 필요
                        // 아래 팝업이 뜨도록 처리 했다.
                        ConfirmPopUp.show(this@PwdResetActivity, Key.getString(R.string.email_sign_in_needed_before_retrying_to_update_pwd), null, Key.getString(R.string.confirm), true, null)
                    }
                    else -> {
                        ConfirmPopUp.show(this@PwdResetActivity, e.localizedMessage, null, Key.getString(R.string.confirm), true, null)
                    }
                }
            }
            .addOnCompleteListener {
                onReq = false
                findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
    }

    /**
     * Sets all visible text through Key.getString. The error lines start with a preset message,
     * which setInputError replaces or clears once the user types.
     */
    private fun applyLanguage(){
        // 타이틀바
        setTitleBar(Key.getString(R.string.pwd_reset), R.drawable.selector_button_back, 0, 0)
        findViewById<TextView>(R.id.pwdTitle).text = Key.getString(R.string.original_pwd)
        findViewById<EditText>(R.id.pwdEdit).hint = Key.getString(R.string.hint_pwd_input)
        findViewById<TextView>(R.id.pwdErrorTxt).text = Key.getString(R.string.entered_wrong_pwd)

        findViewById<TextView>(R.id.newPwdTitle).text = Key.getString(R.string.new_pwd)
        findViewById<EditText>(R.id.newPwdEdit).hint = Key.getString(R.string.hint_pwd_input)
        findViewById<TextView>(R.id.newPwdErrorTxt).text = Key.getString(R.string.entered_wrong_pwd)

        findViewById<TextView>(R.id.newPwdConfirmTitle).text = Key.getString(R.string.new_pwd_confirm)
        findViewById<EditText>(R.id.newPwdConfirmEdit).hint = Key.getString(R.string.new_pwd_confirm)
        findViewById<TextView>(R.id.newPwdConfirmErrorTxt).text = Key.getString(R.string.entered_wrong_pwd)

        findViewById<MaterialButton>(R.id.confirmBtn).text = Key.getString(R.string.confirm)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
