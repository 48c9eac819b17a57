/*
 * Opens the system settings screen where the user manages this app's notifications, picking the
 * intent's form by API level. Both public entry points build the intent the same way; one starts
 * it from the application context, the other from an activity and waits for a result.
 */
package co.pelvibex.PelviBex.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import co.pelvibex.PelviBex.app.MyApp

object PelviBexAppUtil {
    fun openNotificationsSettings() {
        val intent = Intent()
        if (Build.VERSION.SDK_INT > 25) {
            setOpenSettingsForApiLarger25(intent)
        } else if (Build.VERSION.SDK_INT >= 21) {
            setOpenSettingsForApiBetween21And25(intent)
        } else {
            setOpenSettingsForApiLess21(intent)
        }
        // Starting an activity from the application context rather than an activity requires a new
        // task; this assignment replaces any flags set before.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        MyApp.get().startActivity(intent)
    }

    fun openNotificationsSettings(activity: Activity, requestCode: Int) {
        val intent = Intent()
        if (Build.VERSION.SDK_INT > 25) {
            setOpenSettingsForApiLarger25(intent)
        } else if (Build.VERSION.SDK_INT >= 21) {
            setOpenSettingsForApiBetween21And25(intent)
        } else {
            setOpenSettingsForApiLess21(intent)
        }
        // The outcome is delivered to this activity's onActivityResult with the same requestCode.
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Used when SDK_INT is 26 or higher, where a dedicated notification settings screen takes the
     * package name as an extra.
     */
    private fun setOpenSettingsForApiLarger25(intent: Intent) {
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, MyApp.get().packageName)
    }

    private fun setOpenSettingsForApiBetween21And25(intent: Intent) {
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.putExtra("app_package", MyApp.get().packageName)
        intent.putExtra("app_uid", MyApp.get().applicationInfo?.uid)
        // The "package:" data URI picks this app's details screen.
        intent.data = Uri.parse("package:" + MyApp.get().packageName)
    }

    /**
     * Below API 21 the same app details screen is opened, with the default category added instead
     * of the extras.
     */
    private fun setOpenSettingsForApiLess21(intent: Intent) {
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + MyApp.get().packageName)
    }
}
