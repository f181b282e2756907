// Stand-in for the VK SDK's entry point. Sign-in goes through the VK app or its login page,
// neither of which exists here, so login answers the callback with an error.
package com.vk.api.sdk;

import android.app.Activity;

import com.vk.api.sdk.auth.VKAuthCallback;

public class VK {
    public static void login(Activity activity, VKAuthCallback callback) {
        callback.onLoginFailed(VKAuthCallback.UNKNOWN_ERROR);
    }
}
