/*
 * Runs the chat's HTTP calls on one shared OkHttpClient. The static factories return builders, a
 * builder's build() yields a RequestCall, and execute enqueues the OkHttp Call. Each outcome is
 * routed through sendFailResultCallback or sendSuccessResultCallback. Both senders post to a
 * main-looper Handler and end the delivery with onAfter. A null callback skips both parsing and
 * delivery.
 */
package com.lanveria.customer.service.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.okhttp.builder.GetBuilder;
import com.lanveria.customer.service.okhttp.builder.OtherRequestBuilder;
import com.lanveria.customer.service.okhttp.builder.PostFormBuilder;
import com.lanveria.customer.service.okhttp.builder.PostStringBuilder;
import com.lanveria.customer.service.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Entry to the chat's HTTP requests: get(), post(), postString() and put() start a request,
 * build() and execute(callback) send it. The callback's results, progress and onAfter arrive on
 * the main thread; a reply whose status is not 2xx arrives as onError.
 */
public class OkHttpUtils {

    private static OkHttpUtils mInstance;

    /**
     * All requests share this one client and its dispatcher. cancelTag depends on that, since it
     * searches only this client's queued and running calls.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Created on the main looper, so posted callbacks run on the UI thread whichever thread the
     * response arrived on.
     */
    private Handler mDelivery;

    private OkHttpUtils() {
        mOkHttpClient = new OkHttpClient();
        mDelivery = new Handler(Looper.getMainLooper());
    }

    public static synchronized OkHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    public Handler getDelivery() {
        return mDelivery;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static OtherRequestBuilder put() {
        return new OtherRequestBuilder("PUT");
    }

    /**
     * Cancels the queued and running requests built with this tag; their callbacks get onError.
     */
    public void cancelTag(Object tag) {
        // The tag must not be null, because equals is called on it. Queued calls and running calls
        // are both checked against the tag the builder set.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public void execute(Call call, final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailResultCallback(call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A call cancelled after its response arrived is still reported as an error,
                    // with the message "cancelled".
                    if (call.isCanceled()) {
                        sendFailResultCallback(call, new IOException("cancelled"), callback);
                        return;
                    }
                    // A non-2xx reply never reaches parseNetworkResponse. Its status goes into the
                    // error message, for example "HTTP status 404".
                    if (!response.isSuccessful()) {
                        sendFailResultCallback(call, new IOException("HTTP status " + response.code()), callback);
                        return;
                    }
                    // Parsing runs here on OkHttp's thread. Any exception it throws is caught
                    // below and delivered as onError.
                    Object o = callback == null ? null : callback.parseNetworkResponse(response);
                    sendSuccessResultCallback(o, callback);
                } catch (Exception e) {
                    sendFailResultCallback(call, e, callback);
                } finally {
                    // Closes the response in every branch, including after parsing.
                    // parseNetworkResponse must therefore read the body fully before returning.
                    response.close();
                }
            }
        });
    }

    public void sendFailResultCallback(final Call call, final Exception e, final Callback callback) {
        if (callback == null) {
            return;
        }
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e);
                callback.onAfter();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void sendSuccessResultCallback(final Object object, final Callback callback) {
        if (callback == null) {
            return;
        }
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(object);
                callback.onAfter();
            }
        });
    }
}
