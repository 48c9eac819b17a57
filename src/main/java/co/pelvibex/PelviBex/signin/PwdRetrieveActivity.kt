/*
 * A password-reset screen: the user types an email, a text watcher checks it on every change and
 * toggles an inline error and the send button, and onClick routes the clear, send and back taps by
 * view id. Sending first asks Firebase Auth for the address's sign-in methods and, only if that
 * lookup succeeds, asks it to send the reset email. The outcome is shown in a ConfirmPopUp. The
 * onReq flag and the loading spinner are shared across this chain: both are set before the request
 * and cleared only when it completes.
 */
package co.pelvibex.PelviBex.signin

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.ContentLoadingProgressBar

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.SignInMethodQueryResult
import com.zenronex.library.util.TextUtil

class PwdRetrieveActivity: PelviBexActivity(), View.OnClickListener
{
    private lateinit var mFirebaseAuth: FirebaseAuth

    // True from the moment a reset chain starts until its completion listener runs;
    // requestEmailReset returns early while it is set, so a double tap starts only one request.
    private var onReq = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pwd_retrieve_activity)

        mFirebaseAuth = FirebaseAuth.getInstance()

        applyLanguage()

        // The clear button is visible only while the email field has focus and is hidden again
        // when focus leaves.
        findViewById<AppCompatEditText>(R.id.emailEdit).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, isFocused: Boolean)
            {
                if (isFocused)
                {
                    findViewById<AppCompatImageButton>(R.id.emailClearBtn).visibility = View.VISIBLE
                }
                else
                {
                    findViewById<AppCompatImageButton>(R.id.emailClearBtn).visibility = View.INVISIBLE
                }
            }
        }
        findViewById<AppCompatEditText>(R.id.emailEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                // Empty input shows the required-item error, while non-empty input that TextUtil
                // rejects shows the format error; in both cases send is disabled, so it is enabled
                // only for text that passes TextUtil.isValidEmail.
                if (s == null || s.isEmpty()) {
                    setInputError(findViewById(R.id.emailEdit), findViewById(R.id.emailErrorTxt), true, Key.getString(R.string.required_item))
                    findViewById<MaterialButton>(R.id.sendBtn).isEnabled = false
                }
                else
                {
                    when(!TextUtil.isValidEmail(s.toString()))
                    {
                        true -> {
                            setInputError(findViewById(R.id.emailEdit), findViewById(R.id.emailErrorTxt), true, Key.getString(R.string.not_a_valid_email_format))
                            findViewById<MaterialButton>(R.id.sendBtn).isEnabled = false
                        }
                        else -> {
                            setInputError(findViewById(R.id.emailEdit), findViewById(R.id.emailErrorTxt), false, null)
                            findViewById<MaterialButton>(R.id.sendBtn).isEnabled = true
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun finish()
    {
        super.finish()

        // Called after super.finish so this fade and slide pair replaces the default exit
        // animation.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    override fun onStart()
    {
        super.onStart()

        PelviBexUtil.existFirebaseAuthUser(mFirebaseAuth)
    }

    override fun onClick(v: View)
    {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        // The soft keyboard is hidden before any id is matched, so it closes even for taps on
        // views not listed here.
        when(v.id)
        {
            // The cast picks the CharSequence overload of setText; clearing the field fires the
            // text watcher, which shows the required error and disables send.
            R.id.emailClearBtn -> findViewById<AppCompatEditText>(R.id.emailEdit).setText(null as CharSequence?)
            R.id.sendBtn -> requestEmailReset()
            R.id.backBtn -> finish()
        }
    }

    // When visible is true, the field is marked selected and the message is shown. Otherwise the
    // field is unselected and the error view is set to GONE, so it takes no layout space, and its
    // text is cleared.
    private fun setInputError(edit: EditText, errorTxt: TextView, visible: Boolean, msg: String?)
    {
        when(visible)
        {
            true -> {
                edit.isSelected = true
                errorTxt.visibility = View.VISIBLE
                errorTxt.text = msg
            }
            else -> {
                edit.isSelected = false
                errorTxt.visibility = View.GONE
                errorTxt.text = null
            }
        }
    }

    private fun requestEmailReset()
    {
        if (onReq)
        {
            return
        }

        val email = findViewById<AppCompatEditText>(R.id.emailEdit).text.toString()

        // Protects against a send with no text, even though the watcher normally keeps the button
        // disabled in that case.
        if (email.isEmpty())
        {
            return
        }

        // The spinner and the flag are set before the asynchronous call; only onComplete undoes
        // them.
        findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
        onReq = true

        // continueWithTask runs the reset request only after the lookup has succeeded; the
        // returned list of sign-in methods is not inspected. A failed lookup is rethrown, so the
        // chained task fails with the lookup's own exception and reaches the failure listener.
        mFirebaseAuth.fetchSignInMethodsForEmail(email).continueWithTask(object : Continuation<SignInMethodQueryResult, Task<Void>> {
            @Throws(Exception::class)
            override fun then(task: Task<SignInMethodQueryResult>): Task<Void> {
                if (task.isSuccessful)
                {
                    return mFirebaseAuth.sendPasswordResetEmail(email)
                }
                else
                {
                    throw task.exception!!
                }
            }
        }).addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(v: Void?)
            {
                Log.e(TAG, "+ requestEmailReset(): success")
                ConfirmPopUp.show(
                    this@PwdRetrieveActivity,
                    Key.getString(R.string.check_email),
                    Key.getString(R.string.reset_pwd_by_tapping_link)!!.replace("{email}", email),
                    Key.getString(R.string.confirm), true, null)
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception)
            {
                Log.e(TAG, "+ requestEmailReset(): failure / " + e)
                // An invalid-user error gets a dedicated pop-up that offers to retry; any other
                // exception shows its localized message with a plain confirm button.
                when(e)
                {
                    is FirebaseAuthInvalidUserException -> {
                        ConfirmPopUp.show(
                            this@PwdRetrieveActivity,
                            Key.getString(R.string.email_not_subscribed),
                            null,
                            Key.getString(R.string.retry_enter), true, object : ConfirmPopUp.DialogListener {
                                override fun onConfirm() {
                                    // Puts the cursor after the last character and refocuses the
                                    // field, so the user can correct the address where it stands.
                                    findViewById<AppCompatEditText>(R.id.emailEdit).setSelection(findViewById<AppCompatEditText>(R.id.emailEdit).length())
                                    findViewById<AppCompatEditText>(R.id.emailEdit).requestFocus()
                                }
                                override fun onCancel() {}
                            })
                    }
                    else -> ConfirmPopUp.show(this@PwdRetrieveActivity, e.localizedMessage, null, Key.getString(R.string.confirm), true, null)
                }
            }
        }).addOnCompleteListener(object : OnCompleteListener<Void> {
            // Runs whether the chain succeeded or failed, so the flag is always reset and another
            // request can be made.
            override fun onComplete(it: Task<Void>)
            {
                onReq = false
                findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
        })
    }

    private fun applyLanguage()
    {
        setTitleBar(Key.getString(R.string.retrieve_pwd), R.drawable.selector_button_back, 0, 0)
        findViewById<TextView>(R.id.emailTitle).text = Key.getString(R.string.email)
        // This preset message is replaced by the watcher on the first edit, which writes null, the
        // required message or the format message.
        findViewById<TextView>(R.id.emailErrorTxt).text = Key.getString(R.string.not_a_valid_email_format)
        findViewById<TextView>(R.id.descTxt).text = Key.getString(R.string.send_pwd_reset_link)
        findViewById<MaterialButton>(R.id.sendBtn).text = Key.getString(R.string.send)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
