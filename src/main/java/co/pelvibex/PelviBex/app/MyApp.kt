/*
 * Application subclass that starts attribution tracking at creation and seeds default settings in
 * initApp. onCreate builds a conversion listener that only logs and hands it to MyAnalytics before
 * starting tracking. initApp writes font paths, fills push, marketing and language defaults when
 * absent, then loads language resources through Key. The companion exposes the shared instance and
 * package info.
 */
package co.pelvibex.PelviBex.app

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Log
import co.pelvibex.PelviBex.analytics.MyAnalytics
import com.appsflyer.AppsFlyerConversionListener
import com.zenronex.library.app.LibApp
import com.zenronex.library.app.LibKey
import com.zenronex.library.util.DeviceUtil
import com.zenronex.library.util.KeyHash
import com.zenronex.library.util.Setting

class MyApp : LibApp() {

    companion object {
        @JvmStatic
        fun get(): MyApp {
            return libApp as MyApp
        }

        @JvmStatic
        fun getPackageInfo(): PackageInfo? {
            try {
                return LibApp.get().getPackageManager().getPackageInfo(LibApp.get().getPackageName(), 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return null
        }

        val onDebug: Boolean
            get() = LibApp.onDebug

        /**
         * Always false, so the key-hash log and Setting dump in initApp never run.
         */
        val onTest: Boolean
            get() {
                return false
            }
    }

    override fun onCreate() {
        super.onCreate()
        // Every callback only logs; conversion and attribution data are not kept.
        val conversionDataListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                for (attribute in conversionData) {
                    Log.i(TAG, "conversion_attribute:  ${attribute.key} = ${attribute.value}")
                }
            }

            override fun onConversionDataFail(errorMessage: String) {
                Log.d("AppsFlyer_6.1.0", "error getting conversion data: $errorMessage")
            }

            override fun onAppOpenAttribution(attributionData: Map<String, String>) {
                for (attrName in attributionData) {
                    Log.d(TAG, "onAppOpen_attribute: ${attrName.key} = ${attrName.value}")
                }
            }

            override fun onAttributionFailure(errorMessage: String) {
                Log.d("AppsFlyer_6.1.0", "error onAttributionFailure : $errorMessage")
            }
        }
        MyAnalytics.init(this, conversionDataListener)
        MyAnalytics.appsflyerStart()
    }

    override fun initApp() {
        Log.i(TAG, "+ initApp(): ${DeviceUtil.getAppName()}")

        try {
            // set basic custom resources
            Setting.putString(LibKey.fontPathNormal, Key.FONT_NORMAL)
            Setting.putString(LibKey.fontPathMedium, Key.FONT_MEDIUM)
            Setting.putString(LibKey.fontPathBold, Key.FONT_BOLD)

            // push setting
            if (!Setting.contains(Key.allow_push)) {
                // Each default is written only when its key is missing, so an earlier push,
                // marketing or language choice survives every launch.
                Setting.putBoolean(Key.allow_push, false)
            }

            // marketing 수신 동의
            if (!Setting.contains(Key.agreement_receive_marketing)) {
                Setting.putBoolean(Key.agreement_receive_marketing, false)
            }

            // set language: korean for default
            if (!Setting.contains(Key.language)) {
                Setting.putString(Key.language, Key.Language.kr.toString())
            }
            // Must follow the language default above so that a first launch loads Korean resources
            // instead of the device locale.
            Key.setLanguageResources()


            /**
             * 테스트 용
             */
            if (onTest) {
                Log.e(TAG, "+ initApp(): app key hash: ${KeyHash.getKeyHash(this)}")
                Setting.print()
            }
        } catch (e: Exception) {
            // A failure skips the remaining steps, so settings already written stay while language
            // resources may remain unloaded.
            e.printStackTrace()
        }
    }

}
