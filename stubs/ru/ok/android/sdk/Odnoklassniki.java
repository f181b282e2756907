// Stand-in for the OK (Odnoklassniki) SDK's entry point. Sign-in goes through the OK app or its
// login page, neither of which exists here, so requestAuthorization answers with that error.
package ru.ok.android.sdk;

import android.app.Activity;

public class Odnoklassniki {
    private static Odnoklassniki instance;
    private final String appId;

    private Odnoklassniki(String appId) {
        this.appId = appId;
    }

    public static synchronized Odnoklassniki createInstance(String appId) {
        if (instance == null) {
            instance = new Odnoklassniki(appId);
        }
        return instance;
    }

    public void requestAuthorization(Activity activity, OkListener listener) {
        listener.onError("No OK app or login page for app " + appId);
    }
}
