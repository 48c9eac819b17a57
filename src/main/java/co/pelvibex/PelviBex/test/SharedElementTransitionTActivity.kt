/*
 * Test screen that shows the shared element transition layout with a back button in its title bar,
 * and logs lifecycle stages from a coroutine launched when the activity is constructed.
 */
package co.pelvibex.PelviBex.test

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.lifecycle.whenResumed
import androidx.lifecycle.whenStarted
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.widget.PelviBexActivity
import kotlinx.coroutines.launch

class SharedElementTransitionTActivity : PelviBexActivity(), View.OnClickListener {

    /**
     * The three waits run in one coroutine, one after another, so whenCreated runs only after
     * started is reached and the logs appear as started, created, resumed.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
            }

            whenCreated {
                Log.e(TAG, "+ init{}.whenCreated: ")
            }

            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shared_element_transition_activity)
        setTitleBar("",
            R.drawable.selector_button_back,
            0,
            0)
    }


    override fun onClick(v: View) {
        when (v.id) {
            // Only the right title button is handled; other ids do nothing.
            R.id.iv_title_right -> finish()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
