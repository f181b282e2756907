/*
 * Sends one string as the whole body, using the HTTP method the caller gives. The media type falls
 * back to UTF-8 plain text when none is given. Params are passed as null, so the base class
 * contributes only url, tag and headers.
 */
package com.lanveria.customer.service.okhttp.request;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request whose body is one string: POST by default, or the method given (PUT).
 */
public class PostStringRequest extends OkHttpRequest {

    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private String method;
    private String content;
    private MediaType mediaType;

    public PostStringRequest(String url, Object tag, Map<String, String> headers, String method, String content,
            MediaType mediaType) {
        super(url, tag, null, headers);
        this.method = method;
        this.content = content;
        this.mediaType = mediaType == null ? MEDIA_TYPE_PLAIN : mediaType;
    }

    @Override
    protected RequestBody buildRequestBody() {
        return RequestBody.create(mediaType, content);
    }

    @Override
    protected Request buildRequest(Request.Builder builder, RequestBody requestBody) {
        // OkHttp's method() rejects GET or HEAD with a body by throwing IllegalArgumentException,
        // so method must be one that takes a body, such as POST or PUT.
        return builder.method(method, requestBody).build();
    }
}
