/*
 * Handles Firebase Cloud Messaging for the app: it registers the device token with the backend and
 * shows incoming notifications. sendRegistrationToServer asks Firebase for the instance token
 * through an activity-bound listener. It then builds a JSON payload on a pool thread, holding
 * device, locale, app and marketing-consent details, and posts it. If both the HTTP status and the
 * response header code are 200, it logs an analytics "start" event with the first returned device
 * id. onNewToken forwards each refreshed token to the AppsFlyer uninstall tracking.
 * onMessageReceived ignores uninstall-tracking pings and turns a message's notification part into
 * a local notification through PelviBexNotification.
 */
package co.pelvibex.PelviBex.fcm

import android.app.Activity
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.notification.PelviBexNotification
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

class MyFirebaseMessagingService : FirebaseMessagingService() {
    // region - Static Properties
    companion object {
        /**
         * Log tag used by every message in this class.
         */
        var TAG: String? = MyFirebaseMessagingService::class.java.simpleName

        /**
         * A null activity returns silently. The lock is taken on the companion object and covers
         * only the setup, because the token callback and the post run later, outside it.
         */
        @Synchronized fun sendRegistrationToServer(activity:Activity?) {
            if (activity == null) return
            val firebaseInstanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
            val onSuccessListener : OnSuccessListener<InstanceIdResult> = object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(instanceIdResult: InstanceIdResult) {
                    try {
                        val token: String? = instanceIdResult.getToken()
                        Log.e(TAG, "+ sendRegistrationToServer(): token=\n${token}")
                        // Without a token no request is sent.
                        if (token == null) return
                        // The post runs in doInBackground on the shared thread pool, off the main
                        // thread, and onPostExecute runs back on the main thread with the result
                        // bundle.
                        object: AsyncTask<Void, Void, Bundle>() {
                            override fun onPreExecute() {
                            }
                            override fun doInBackground(vararg params: Void): Bundle? {
                                var payload: JSONObject? = null
                                // If building the payload throws, the stack trace is printed and
                                // the post is still attempted with whatever payload exists at that
                                // point.
                                try {
                                    payload = PelviBexRestRequestor.buildPayload()
                                    payload.put("type", "FCM")
                                    payload.put("token", token)
                                    // Lowercasing with Locale.ROOT keeps the country code
                                    // independent of the device's own case rules, such as the
                                    // Turkish dotted i.
                                    val currentCountry: String = Locale.getDefault().getCountry().lowercase(Locale.ROOT)
                                    payload.put("country", currentCountry)
                                    payload.put("language", Locale.getDefault().getLanguage())
                                    // getRawOffset is in milliseconds and ignores daylight saving;
                                    // for example, UTC+9 is sent as 32400000.
                                    payload.put("timezone", TimeZone.getDefault().getRawOffset())
                                    payload.put("applicationName", "co.pelvibex.PelviBex")
                                    payload.put("applicationVersion", "2.1.7")
                                    payload.put("applicationVersionCode", 231.toString())
                                    payload.put("operatingSystem", "android")
                                    payload.put("operatingVersion", Build.VERSION.RELEASE)
                                    val userDataObj: JSONObject = JSONObject()
                                    payload.put("userData", userDataObj)
                                    // Consent is nested as userData.notification.enabled.
                                    val data1Obj: JSONObject = JSONObject()
                                    userDataObj.put("notification", data1Obj)
                                    val marketingEnabled: Boolean = Setting.getBoolean("agreement_receive_marketing")
                                    data1Obj.put("enabled", marketingEnabled)
                                } catch(e: Exception) {
                                    e.printStackTrace()
                                }
                                var resultBundle: Bundle? = PelviBexRestRequestor.post("https://apiv2.service.example/v2/devices", null, payload, null, true, true)
                                return resultBundle
                            }
                            override fun onPostExecute(postResponseBundle: Bundle) {
                                try {
                                    // A missing "resCode" defaults to -1, which fails the 200
                                    // check below.
                                    val responseCode: Int = postResponseBundle.getInt("resCode", -1)
                                    val responseMessage: String? = postResponseBundle.getString("resMessage")
                                    val responseBody: Bundle? = postResponseBundle.getBundle("resBody")
                                    // Both the HTTP status and the "code" in the body's header
                                    // must be 200 before the device id is read.
                                    if (responseCode != 200) return
                                    // A missing body or header throws here, and the catch below
                                    // ends the callback.
                                    val header: Bundle = responseBody!!.getBundle("header")!!
                                    val code: Int = header.getInt("code")
                                    val version: String? = header.getString("version")
                                    val message: String? = header.getString("message")
                                    if (code != 200) return
                                    val resStr: String? = postResponseBundle.getString("resStr")
                                    // The device list is parsed again from the raw response string
                                    // "resStr"; an empty "devices" array ends processing without
                                    // logging the event.
                                    val responseStringJSONObject: JSONObject = JSONObject(resStr)
                                    val devicesJSONArray: JSONArray? = responseStringJSONObject.getJSONArray("devices")
                                    if (devicesJSONArray == null || devicesJSONArray.length() == 0) return
                                    // Only the first device's id is used.
                                    val deviceJSONObject: JSONObject = devicesJSONArray.getJSONObject(0)
                                    val id: String? = deviceJSONObject.getString("id")
                                    val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                                    val startBundle: Bundle = Bundle()
                                    startBundle.putString("device_id", id)
                                    // The analytics event is tied to the activity passed in, and
                                    // carries the server's device id as "device_id".
                                    firebaseAnalytics.logEvent("start", startBundle)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    val message: String? = e.message
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    } catch(e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Binding the listener to the activity means the Tasks API removes it when the
            // activity stops, so no registration is sent after that point.
            firebaseInstanceId.getInstanceId().addOnSuccessListener(activity, onSuccessListener)
        }
    }
    // endregion

    // region - Public Main Methods - Override
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.e(TAG, "+ onNewToken(): ${token}")
        // Each new token is also handed to AppsFlyer so it can track uninstalls.
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Messages whose data carries this key return early, with no logging and no notification.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            return
        }

        try {
            Log.e(TAG, "+ onMessageReceived(): from=${remoteMessage.getFrom()}")
            // The data payload is only logged; it does not affect the notification that is shown.
            val data: MutableMap<String, String>? = remoteMessage.getData()
            if (data !=null && !data.isEmpty()) {
                Log.e(TAG, "+ onMessageReceived(): data=\n${data}")
            }
            // Data-only messages, which have no notification part, never reach
            // PelviBexNotification.
            if (remoteMessage.getNotification() != null) {
                Log.e(TAG, "+ onMessageReceived(): title=${remoteMessage.getNotification()!!.getTitle()}")
                Log.e(TAG, "+ onMessageReceived(): body=${remoteMessage.getNotification()!!.getBody()}")
                // The notification title and body are passed on under the keys "title" and "text".
                val args: Bundle = Bundle()
                args.putString("title", remoteMessage.getNotification()!!.getTitle())
                args.putString("text", remoteMessage.getNotification()!!.getBody())
                Log.e(TAG, """
                     + onMessageReceived(): args=
                     ${TextUtil.formatBundleToString(args)}
                     """.trimIndent())
                PelviBexNotification.show(args)
            }
        } catch(e: Exception) {
            // Any failure while logging or showing the notification is printed and then dropped.
            e.printStackTrace()
        }
    }
    // endregion
}
