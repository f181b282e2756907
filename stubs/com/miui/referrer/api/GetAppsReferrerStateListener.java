// Stand-in for Xiaomi's GetApps install-referrer library (com.miui.referrer:homereferrer, not on
// Maven Central): only its listener interface, which the JVM needs to load the AppsFlyer SDK
// (Android's runtime does not). Its client class is absent, so AppsFlyer skips the Xiaomi
// referrer as on a device without that library.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
