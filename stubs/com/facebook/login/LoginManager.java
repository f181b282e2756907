// Stand-in for the Facebook SDK's LoginManager (com.facebook:facebook-login, not usable here).
// Signing in needs the Facebook app or its login page, neither of which exists here: a login
// succeeds only with the current access token, and otherwise fails as the SDK does without them.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions, FacebookCallback<AccessToken> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            callback.onSuccess(token);
        } else {
            callback.onError(new FacebookException("No Facebook app or login page to sign in with " + permissions));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
