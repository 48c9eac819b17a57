/*
 * Shows the screen that confirms a sign-up email was sent. onCreate inflates the layout and fills
 * the localized title bar, subtitle and button text. Once the activity is started, init() puts the
 * "email" extra into the title template. Pressing the confirm button hides the keyboard and
 * finishes the activity, while the back key does nothing.
 */
package co.pelvibex.PelviBex.signin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.zenronex.library.util.TextUtil
import kotlinx.android.synthetic.main.sign_up_email_sent_activity.*
import kotlinx.coroutines.launch

class SignUpEmailSentActivity : PelviBexActivity() {
    // --------------------------------------------------------------------------------------------
    /**
     * Initializes this lifeCycleScope
     */
    init {
        // Although this launches from the constructor, whenStarted suspends until the activity
        // reaches STARTED, so init() runs only after onCreate has inflated the layout and the
        // synthetic view references resolve.
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                init()
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    /**
     * Override of Activity life cycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_up_email_sent_activity)

        // This must follow setContentView, because applyLanguage writes into the inflated views.
        applyLanguage()
    }

    // --------------------------------------------------------------------------------------------
    /**
     * Private Methods
     */

    private fun init() {
        try {
            val emailStr = intent.getStringExtra("email")
            // Without an "email" extra the title keeps the layout's own text.
            if (emailStr != null)
            emailConfirmTitleTxt.text = TextUtil.fromHtml(
                Key.getString(R.string.email_confirm_title)!!.replace("{email}", emailStr)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --------------------------------------------------------------------------------------------
    /**
     * Click Event Handlers
     */

    fun onClick(v: View) {
        (getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager).hideSoftInputFromWindow(
            findViewById<View>(android.R.id.content).windowToken,
            0
        )

        // The keyboard was already hidden for any clicked view; of the ids, only confirmBtn acts,
        // by finishing this activity.
        when (v.id) {
            R.id.confirmBtn -> {
                finish()
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    /**
     * UI
     */

    private fun applyLanguage() {
        setTitleBar(Key.getString(R.string.sign_up), R.drawable.selector_button_back, 0, 0);

        emailConfirmSubtitleTxt.text = Key.getString(R.string.email_confirm_subtitle)
        confirmBtn.text = Key.getString(R.string.confirm)
    }

    // --------------------------------------------------------------------------------------------
    /**
     * Overrides
     */

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Delegates unchanged to the superclass; no request codes are handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
