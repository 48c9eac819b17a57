/*
 * Contract a lesson player implements to open settings screens, supply caption and speed options
 * as Bundle lists, and apply the chosen option.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

import java.util.ArrayList

interface LessonPlayerFucntion {
    fun showSettingFragment()
    fun showCaptionSettingFragment()
    fun showSpeedSettingFragment()
    fun getCaptionList(): ArrayList<Bundle>
    fun getSpeedList(): ArrayList<Bundle>
    fun onSelectCaption(language: String?)
    fun onSelectSpeed(index: Int)
}
