/*
 * Builds a request whose body is the given string with the given media type. It fixes the method
 * as "POST" in PostStringRequest, the same request class OtherRequestBuilder uses for PUT.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.PostStringRequest;
import com.lanveria.customer.service.okhttp.request.RequestCall;

import okhttp3.MediaType;

public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {

    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostStringRequest(url, tag, headers, "POST", content, mediaType).build();
    }
}
