/*
 * Passes the collected url, tag, params and headers to GetRequest, whose build() yields the
 * RequestCall.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.GetRequest;
import com.lanveria.customer.service.okhttp.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        return new GetRequest(url, tag, params, headers).build();
    }
}
