/*
 * Base of the request kinds: it holds url, tag, params and headers, and subclasses supply the body
 * and the HTTP method. build wraps the request in a RequestCall, whose execute calls
 * generateRequest. That method sets url, tag and headers, then passes buildRequestBody's result
 * through wrapRequestBody into buildRequest.
 */
package com.lanveria.customer.service.okhttp.request;

import com.lanveria.customer.service.okhttp.callback.Callback;

import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class OkHttpRequest {

    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
    }

    protected abstract RequestBody buildRequestBody();

    protected abstract Request buildRequest(Request.Builder builder, RequestBody requestBody);

    /**
     * Hook that lets a subclass wrap the body using the callback; here the body is returned
     * unchanged, and PostFormRequest overrides it to report upload progress.
     */
    protected RequestBody wrapRequestBody(RequestBody requestBody, Callback callback) {
        return requestBody;
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    public Request generateRequest(Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any earlier value of the same name, so each map key yields
                // exactly one header.
                builder.header(header.getKey(), header.getValue());
            }
        }
        return buildRequest(builder, wrapRequestBody(buildRequestBody(), callback));
    }
}
