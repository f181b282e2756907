// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook:facebook-share, not usable
// here). Friends are picked in the Facebook app or its web page, neither of which exists here,
// so show() answers the callback with that error.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class GameRequestDialog {
    private FacebookCallback<String> callback;

    public GameRequestDialog(Activity activity) {
    }

    /** The callback's result is the id of the request. */
    public void registerCallback(FacebookCallback<String> callback) {
        this.callback = callback;
    }

    public void show(String message) {
        callback.onError(new FacebookException("No Facebook app or web dialog to send the request " + message));
    }
}
