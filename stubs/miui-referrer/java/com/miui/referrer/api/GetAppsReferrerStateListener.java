/*
 * A stand-in for the Xiaomi GetApps install-referrer library's listener (com.miui.referrer), which
 * the registry does not serve; not the real library. The served AppsFlyer SDK holds a class that
 * implements this interface. It only uses the library when GetAppsReferrerClient is present, which
 * it is not here, but the JVM's verifier (unlike Android's) needs the interface to load AppsFlyer.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
