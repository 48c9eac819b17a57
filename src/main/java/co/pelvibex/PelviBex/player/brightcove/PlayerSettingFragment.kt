/*
 * A bottom sheet menu that shows the current subtitle language and playback speed and opens the
 * sub-menus that change them. The hosting activity must implement LessonPlayerFucntion: it
 * supplies the caption list and opens the caption and speed screens. Each time the view is built,
 * applyLanguage sets the button labels and then calls displayCurrentSettings, which reads the
 * stored Setting values to fill the labels.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.popup.BottomFragment
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.Setting

class PlayerSettingFragment(listener: BottomFragment.OnActionListener? = null) : BottomFragment(listener), View.OnClickListener {

    private lateinit var host: LessonPlayerFucntion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the activity does not implement the interface; doing it in onCreate
        // makes host ready before onViewCreated.
        host = requireActivity() as LessonPlayerFucntion
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class builds the sheet frame, and this layout is inflated into its
        // contentContainer.
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        View.inflate(context, R.layout.player_setting_fragment, contentContainer)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyLanguage()

        setVisibleDimBackground(false)

        // With no captions the subtitle button is gone, so its click listener below never fires.
        if (host.getCaptionList().isEmpty()) {
            requireView().findViewById<MaterialButton>(R.id.subtitleBtn).visibility = View.GONE
        }

        requireView().findViewById<MaterialButton>(R.id.subtitleBtn).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.speedBtn).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.closeBtn).setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun applyLanguage() {
        requireView().findViewById<MaterialButton>(R.id.subtitleBtn).text = Key.getString(R.string.subtitle)
        requireView().findViewById<MaterialButton>(R.id.speedBtn).text = Key.getString(R.string.play_speed)
        requireView().findViewById<MaterialButton>(R.id.closeBtn).text = Key.getString(R.string.cancel)

        displayCurrentSettings()
    }

    override fun displayCurrentSettings() {
        try {
            val subtitle = contentView.findViewById<TextView>(R.id.subtitleSettingTxt)

            // Vertical player with no current and no last caption language: Korean is shown; with
            // only a last language, that language's title is shown.
            if (activity is LessonPlayerVerticalActivity && Setting.getString("player_caption_language") == null && Setting.getString("player_last_caption_language") == null) {
                subtitle.text = Key.getString(R.string.korean)
            } else if (activity is LessonPlayerVerticalActivity && Setting.getString("player_caption_language") == null && Setting.getString("player_last_caption_language") != null) {
                subtitle.text = PelviBexUtil.getCaptionLanguageTitle(Setting.getString("player_last_caption_language"))
            } else {
                // Every other case shows the title for the current language, or "not used" when
                // the helper finds no title, for example when the key is unset.
                val titleOfSetting = PelviBexUtil.getCaptionLanguageTitle(Setting.getString("player_caption_language"))
                if (titleOfSetting != null) {
                    subtitle.text = titleOfSetting
                } else {
                    subtitle.text = Key.getString(R.string.not_used)
                }
            }

            val titleSpeed = contentView.findViewById<TextView>(R.id.speedSettingTxt)
            if(titleSpeed != null){
                // Only a stored title containing 'x', such as "1.5x", is shown as is; any other
                // value, or none, shows the basic label.
                var speedTitle = Setting.getString("player_speed_title")
                when {
                    speedTitle != null -> {
                        when {
                            speedTitle.contains('x') -> titleSpeed.text = speedTitle
                            else -> titleSpeed.text = Key.getString(R.string.basic)
                        }
                    }
                    else -> {
                        titleSpeed.text = Key.getString(R.string.basic)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    override fun onClick(v: View) {
        // The base class handles each click before the buttons here do.
        super.onClick(v)

        when(v.id) {
            R.id.closeBtn -> hide()
            // The sub-menus are opened through the host, and this menu is not hidden here.
            R.id.subtitleBtn -> host.showCaptionSettingFragment()
            R.id.speedBtn -> host.showSpeedSettingFragment()
        }
    }
}
