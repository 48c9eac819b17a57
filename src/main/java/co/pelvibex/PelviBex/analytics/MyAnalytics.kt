/*
 * Sends the same named checkout, purchase, subscription, registration, login and content-view
 * events to both AppsFlyer and Firebase Analytics from one singleton. init must run first, because
 * it stores the context and the AppsFlyer and Firebase handles in lateinit fields that the later
 * calls read, and reading such a field before it is assigned throws. Each logEvent method builds a
 * map of af_ keys and passes it unchanged to AppsFlyer. It then converts the same map to a Bundle
 * for Firebase. appsflyerStart and subscribeForDeepLink act on the AppsFlyer instance set up in
 * init.
 */
package co.pelvibex.PelviBex.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.deeplink.DeepLinkListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

object MyAnalytics {
    /**
     * The same key is passed to both the AppsFlyer init call and the start call.
     */
    val devKey = "YOUR_APPSFLYER_DEV_KEY"
    private const val TAG = "MyAnalytics"

    /**
     * Stored by init and reused by appsflyerStart and appsflyerLogEvent, which both need a
     * context.
     */
    private lateinit var context: Context
    private lateinit var appsflyer: AppsFlyerLib
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun init(context: Context,
             listener: AppsFlyerConversionListener) {
        MyAnalytics.context = context

        appsflyer = AppsFlyerLib.getInstance()
        // Zero sets no minimum interval between sessions; it is applied before init.
        appsflyer.setMinTimeBetweenSessions(0)
        // The listener passed here receives the conversion callbacks, but the SDK still has to be
        // started later through appsflyerStart.
        appsflyer.init(devKey, listener, context)

        firebaseAnalytics = Firebase.analytics
    }


    fun appsflyerStart() {
        // Both outcomes only write to Logcat, so a failed start is not reported back to the
        // caller.
        appsflyer?.start(context, devKey, object : AppsFlyerRequestListener {
            override fun onSuccess() {
                Log.e(TAG, "Success appsflyer start")
            }

            override fun onError(code: Int, message: String) {
                Log.e(TAG, "Error appsflyer start. message is $message")
            }

        })
    }

    fun appsflyerSetDebugLog(value: Boolean) {
    }

    fun subscribeForDeepLink(block: DeepLinkListener) {
        appsflyer?.subscribeForDeepLink(block)
    }

    fun logEventInitiatedCheckout(contentId: String,
                                  contentType: String,
                                  price: Float,
                                  currency: String,
                                  paymentInfoAvailible: Boolean) {
        // The af_ keys let one map serve AppsFlyer directly and Firebase after conversion in
        // firebaseLogEvent.
        val eventValue: HashMap<String, Any> = HashMap()
        eventValue["af_content_id"] = contentId
        eventValue["af_content_type"] = contentType
        eventValue["af_price"] = price
        eventValue["af_currency"] = currency
        eventValue["af_payment_info_available"] = paymentInfoAvailible

        appsflyerLogEvent("af_initiated_checkout", eventValue)
        firebaseLogEvent("af_initiated_checkout", eventValue)
    }

    fun logEventPurchase(contentId: String,
                         contentType: String,
                         orderId: String,
                         price: Float,
                         currency: String) {
        val eventValue: HashMap<String, Any> = HashMap()
        eventValue["af_content_id"] = contentId
        eventValue["af_content_type"] = contentType
        eventValue["af_order_id"] = orderId
        // The same price fills both af_revenue and af_price, so a price of 9.99 appears under both
        // keys.
        eventValue["af_revenue"] = price
        eventValue["af_price"] = price
        eventValue["af_currency"] = currency

        appsflyerLogEvent("af_purchase", eventValue)
        firebaseLogEvent("af_purchase", eventValue)
    }

    fun logEventSubscribe(price: Float,
                          currency: String) {
        val eventValue: HashMap<String, Any> = HashMap()
        eventValue["af_revenue"] = price
        eventValue["af_currency"] = currency

        appsflyerLogEvent("af_subscribe", eventValue)
        firebaseLogEvent("af_subscribe", eventValue)
    }

    fun logEventCompleteRegistration(providerId: String?) {
        val eventValue = HashMap<String, Any>()

        // Map the auth provider id to the registration method reported to analytics
        val registrationMethod: String = when (providerId) {
            "google.com" -> "google"
            "facebook.com" -> "facebook"
            "apple.com" -> "apple"
            "password" -> "PelviBex"
            else -> ""

        }
        // For example, providerId "google.com" is recorded as "google". Any other value, including
        // null, falls to the else branch.
        eventValue["af_registration_method"] = registrationMethod

        appsflyerLogEvent("af_complete_registration", eventValue)
        firebaseLogEvent("af_complete_registration", eventValue)
    }

    fun logEventLogin() {
        val eventValue = HashMap<String, Any>()

        // The map is empty, so AppsFlyer gets an empty map and Firebase an empty Bundle.
        appsflyerLogEvent("af_login", eventValue)
        firebaseLogEvent("af_login", eventValue)
    }

    fun logEventContentView(contentId: String,
                            contentType: String,
                            content: String,
                            price: Float,
                            currency: String) {
        val eventValue: HashMap<String, Any> = HashMap()
        eventValue["af_content_id"] = contentId
        eventValue["af_content_type"] = contentType
        eventValue["af_content"] = content
        eventValue["af_price"] = price
        eventValue["af_currency"] = currency

        appsflyerLogEvent("af_content_view", eventValue)
        firebaseLogEvent("af_content_view", eventValue)
    }


    fun appsflyerLogEvent(key: String, value: HashMap<String, Any>) {
        // The map is handed over as-is, together with the context stored by init.
        appsflyer?.logEvent(context, key, value)
    }

    fun firebaseLogEvent(key: String, value: HashMap<String, Any>) {
        // The map is copied entry by entry into a Bundle, using a typed put for each value.
        val bundle = Bundle()
        for (it in value) {
            // Only String, Float, Boolean and Int values are copied. An entry of any other type,
            // such as a Double, is left out of the Bundle without notice.
            when (val value = it.value) {
                is String -> {
                    bundle.putString(it.key, value)
                }
                is Float -> {
                    bundle.putFloat(it.key, value)
                }
                is Boolean -> {
                    bundle.putBoolean(it.key, value)
                }
                is Int -> {
                    bundle.putInt(it.key, value)
                }
            }
        }

        firebaseAnalytics?.logEvent(key, bundle)
    }

    fun firebaseLogEvent(key: String, bundle: Bundle) {
        // Unlike the map overload, this one writes the key and Bundle to Logcat before sending
        // them.
        Log.e(TAG, "firebaseStepLogEvent(), key : $key, bundle : $bundle")
        firebaseAnalytics?.logEvent(key, bundle)
    }

}
