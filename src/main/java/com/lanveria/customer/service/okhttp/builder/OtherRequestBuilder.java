/*
 * Collects a method name, a string body and a media type, then builds them through
 * PostStringRequest. Only the method differs from a postString() request, and OkHttpUtils.put()
 * creates this builder with "PUT".
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.PostStringRequest;
import com.lanveria.customer.service.okhttp.request.RequestCall;

import okhttp3.MediaType;

/**
 * A request of another method (PUT) with a string body.
 */
public class OtherRequestBuilder extends OkHttpRequestBuilder<OtherRequestBuilder> {

    private String method;
    private String content;
    private MediaType mediaType;

    /**
     * The method string is stored as given and not checked.
     */
    public OtherRequestBuilder(String method) {
        this.method = method;
    }

    public OtherRequestBuilder requestBody(String content) {
        this.content = content;
        return this;
    }

    public OtherRequestBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostStringRequest(url, tag, headers, method, content, mediaType).build();
    }
}
