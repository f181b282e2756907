// Stand-in for the Facebook SDK's ShareDialog (com.facebook:facebook-share, not usable here).
// The dialog is shown by the Facebook app or its web page, neither of which exists here, so
// show() answers the callback with that error.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class ShareDialog {
    private FacebookCallback<String> callback;

    public ShareDialog(Activity activity) {
    }

    /** The callback's result is the id of the post. */
    public void registerCallback(FacebookCallback<String> callback) {
        this.callback = callback;
    }

    public void show(String contentUrl) {
        callback.onError(new FacebookException("No Facebook app or web dialog to share " + contentUrl));
    }
}
