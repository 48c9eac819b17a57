/*
 * Shows the splash layout and, once the activity is started, waits 1500 ms on the main looper
 * before calling init to decide where to go. When the intro view is disabled, init opens the main
 * screen directly. Otherwise it first stores the UI language, the caption language and continuous
 * playback in Setting, based on the device locale, and then opens the intro. Both routes clear the
 * task and finish this activity. onDestroy drops the pending callback, so a splash that is already
 * destroyed never routes.
 */
package co.pelvibex.PelviBex.intro

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.zenronex.library.util.Setting
import java.util.Locale
import kotlinx.coroutines.launch

class SplashActivity : PelviBexActivity() {
    /**
     * Time in milliseconds between reaching STARTED and running init.
     */
    val DELAY_MILLIS: Long = 1500
    /**
     * Stays null until the lifecycle first reaches STARTED; onDestroy uses it to cancel the
     * delayed init.
     */
    private var handler: Handler? = null

    init{
        // Once the activity is started, wait briefly and then route to intro or main
        lifecycleScope.launch {
            // The init block runs at construction, so waiting for STARTED delays creating the
            // handler until after onCreate and onStart.
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                handler = Handler(mainLooper)
                // Runs init on the main thread 1500 ms after start.
                handler?.postDelayed({
                    init()
                }, DELAY_MILLIS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

    }

    override fun onDestroy() {
        // A null token removes every pending callback, so leaving during the splash does not
        // launch another screen afterwards.
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Example: a device locale of "ja" stores language jp and caption "ja-jp". "ko" stores
     * language kr and null captions. Any other language stores en, with a caption code from
     * PelviBexUtil or "en-us". Every intro branch calls setLanguageResources after writing
     * "language" and sets continuous playback to true.
     */
    fun init(){
        if(!Key.isViewEnabled("view_intro")){
            showMainActivity()

        }else{

            val locale = Locale.getDefault()
            val language = locale.language
            // Only the language part of the locale is compared, so en-GB and en-US both take the
            // "en" branch with "en-us" captions.
            when(language) {
                "en" -> {
                    Setting.putString("language", Key.Language.en.toString())
                    Setting.putString("player_caption_language", "en-us")
                    Setting.putString("player_last_caption_language", "en-us")
                    Key.setLanguageResources()
                    Setting.putBoolean("continuous_playback_setting", true)
                    showIntroActivity()
                    return
                }
                "ja" -> {
                    Setting.putString("language", Key.Language.jp.toString())
                    Setting.putString("player_caption_language", "ja-jp")
                    Setting.putString("player_last_caption_language", "ja-jp")
                    Key.setLanguageResources()
                    Setting.putBoolean("continuous_playback_setting", true)
                    showIntroActivity()
                    return
                }

                "ko" -> {
                    Setting.putString("language", Key.Language.kr.toString())
                    // Korean clears both caption keys instead of storing a code.
                    Setting.putString("player_caption_language", null)
                    Setting.putString("player_last_caption_language", null)
                    Key.setLanguageResources()
                    Setting.putBoolean("continuous_playback_setting", true)
                    showIntroActivity()
                    return
                }

                else -> {

                    // The UI language falls back to English, while captions may still follow the
                    // device language.
                    Setting.putString("language", Key.Language.en.toString())

                    val code = PelviBexUtil.getCaptionLanguageCode(language)
                    if(code != null) {
                        Setting.putString("player_caption_language", code)
                        Setting.putString("player_last_caption_language", code)
                    }else{
                        Setting.putString("player_caption_language", "en-us")
                        Setting.putString("player_last_caption_language", "en-us")
                    }

                    Key.setLanguageResources()
                    Setting.putBoolean("continuous_playback_setting", true)
                    showIntroActivity()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on each focus gain because shown bars stay visible until the flags are set
        // again.
        if(hasFocus) hideSystemUI()
    }

    private fun hideSystemUI(){
        // IMMERSIVE hides the bars until the user swipes. The LAYOUT flags keep content drawn
        // under the bar areas, so the layout does not jump when the bars hide.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    private fun showSystemUI(){
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                )
    }


    private fun showIntroActivity(){
        val appContext = applicationContext
        val intent = Intent(appContext, IntroActivity::class.java)
        // CLEAR_TASK with NEW_TASK leaves the intro as the task's only activity, so back does not
        // return to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        // If building the animation or starting the activity throws, the stack trace is printed
        // and finish still runs.
        try {
            val options: ActivityOptions = ActivityOptions.makeCustomAnimation(appContext, R.anim.slide_in_right, R.anim.slide_out_left)
            startActivity(intent, options.toBundle())
        } catch (e: Exception){
            e.printStackTrace()
        }

        finish()
    }

    private fun showMainActivity(){
        val appContext = applicationContext
        val intent = Intent(appContext, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        try {
            // Fades into the main screen, while the intro slides in from the right.
            val options: ActivityOptions = ActivityOptions.makeCustomAnimation(appContext, R.anim.fade_in, R.anim.fade_out)
            startActivity(intent, options.toBundle())
        } catch (e: Exception){
            e.printStackTrace()
        }

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
