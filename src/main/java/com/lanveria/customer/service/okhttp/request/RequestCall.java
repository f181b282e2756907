/*
 * Holds a built OkHttpRequest until execute is called. execute turns it into an OkHttp Request,
 * tells the callback with onBefore, and hands a new call on the shared client to OkHttpUtils
 * together with the callback. Each execute builds a fresh Request and call.
 */
package com.lanveria.customer.service.okhttp.request;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.Callback;

import okhttp3.Request;

/**
 * A built request, sent by execute.
 */
public class RequestCall {

    private OkHttpRequest okHttpRequest;

    public RequestCall(OkHttpRequest okHttpRequest) {
        this.okHttpRequest = okHttpRequest;
    }

    public void execute(Callback callback) {
        // The callback goes in here so a form upload can wrap its body for progress; a null
        // callback is accepted and skips onBefore.
        Request request = okHttpRequest.generateRequest(callback);
        if (callback != null) {
            callback.onBefore(request);
        }
        OkHttpUtils.getInstance().execute(OkHttpUtils.getInstance().getOkHttpClient().newCall(request), callback);
    }
}
