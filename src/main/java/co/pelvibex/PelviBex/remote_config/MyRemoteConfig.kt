/*
 * Loads app settings from Firebase Remote Config, parses the JSON stored under one key into a
 * RemoteConfigInfo with Gson, and serves getters that fall back to fixed values whenever nothing
 * has been parsed yet. The init block sets the fetch interval and the XML defaults. fetch then
 * activates values and re-parses them. Callers should wait for fetch's callback, because the
 * getters return only fallbacks before setRemoteConfigInfo has run.
 */
package co.pelvibex.PelviBex.remote_config

import android.util.Log
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.update.RemoteConfigInfo
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson

object MyRemoteConfig {
    internal val TAG = MyRemoteConfig::class.java.simpleName
    private const val REMOTE_CONFIG_INFO_KEY = "android_min_version"
    private val remoteConfig = Firebase.remoteConfig
    private var remoteConfigInfo: RemoteConfigInfo? = null

    fun fetch(block: (success: Boolean) -> Unit) {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                    Log.e(TAG, "Config params updated: $updated")
                } else {
                    Log.e(TAG, "Fetch failed")
                }
                // Runs on failure too, so activated or default values are still parsed before the
                // callback reports the outcome.
                setRemoteConfigInfo()
                block(task.isSuccessful)
            }
    }

    fun setRemoteConfigInfo() {
        // The JSON value is parsed again on each call, and the new result replaces the previous
        // one.
        remoteConfig.getString(REMOTE_CONFIG_INFO_KEY)?.let {
            remoteConfigInfo = Gson().fromJson(it, RemoteConfigInfo::class.java)
        }
    }
    fun getMustUpdate(): Boolean = remoteConfigInfo?.mustUpdate ?: false
    fun getMinVersion(): String = remoteConfigInfo?.minVersion ?: "1.0.0"
    fun getWebHost(): String = remoteConfigInfo?.webHost ?: "https://www.lessons.example"
    /**
     * {docId} and {language} stay literal here, and the caller has to substitute them.
     */
    fun getWebClassOverviewUrl(): String = getWebHost() + "/ov/{docId}_{language}.html"
    fun getWebNoticeUrl(): String = getWebHost() + "/notice"
    fun getWebOpenSourceUrl(): String = getWebHost() + "/opensource"
    fun getWebFAQUrl(): String = getWebHost() + "/faq"
    fun getWebPrivacyUrl(): String = getWebHost() + "/privacy"
    fun getWebTermsOfUsageUrl(): String = getWebHost() + "/termsofservice"

    init {
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            // Within 3600 seconds of a fetch, fetchAndActivate serves cached values instead of
            // contacting the server.
            minimumFetchIntervalInSeconds = 3600L
        })
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

}
