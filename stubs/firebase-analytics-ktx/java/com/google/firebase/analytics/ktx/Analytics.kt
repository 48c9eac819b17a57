// A stand-in for firebase-analytics-ktx (not served here; not the real library): the one extension the code calls.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.ktx.app

/** The FirebaseAnalytics of the default FirebaseApp, from the served FirebaseAnalytics.getInstance. */
val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(Firebase.app.applicationContext)
