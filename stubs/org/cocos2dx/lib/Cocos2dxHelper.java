// Stand-in for the cocos2d-x engine helper: keeps the activity and the activity-result
// listeners that Cocos2dxActivity calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.preference.PreferenceManager.OnActivityResultListener;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
    private static Activity sActivity;
    private static final Set<OnActivityResultListener> onActivityResultListeners = new LinkedHashSet<OnActivityResultListener>();

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(OnActivityResultListener listener) {
        onActivityResultListeners.add(listener);
    }

    public static Set<OnActivityResultListener> getOnActivityResultListeners() {
        return onActivityResultListeners;
    }
}
