// Stand-in for the VK SDK's sign-in callback: the access token on success, an error code on
// failure.
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    int AUTH_CANCELED = 1;
    int UNKNOWN_ERROR = 2;

    void onLogin(String accessToken, int userId);

    void onLoginFailed(int errorCode);
}
