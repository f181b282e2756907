// Stand-in for the Facebook SDK (com.facebook:facebook-login/-share, not usable here): the
// callback its login and dialogs answer on.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
