/*
 * Base activity whose creation step blocks screen capture unless MyApp's debug switch is on, then
 * makes the status bar transparent; subclasses inherit both by calling super.onCreate.
 */
package co.pelvibex.PelviBex.widget

import android.os.Bundle
import android.view.WindowManager

import co.pelvibex.PelviBex.app.MyApp

import com.zenronex.library.template.BasicActivity
import com.zenronex.library.util.DisplayUtil

open class PelviBexActivity: BasicActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording outside debug mode
        if (!MyApp.onDebug) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Runs in every build, unlike the secure flag above.
        DisplayUtil.setTransparentStatusBar(window)
    }
}
