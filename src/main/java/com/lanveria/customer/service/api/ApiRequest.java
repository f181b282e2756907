package com.lanveria.customer.service.api;

import java.util.Map;

/**
 * A GET request of the chat: address and query parameters.
 */
public class ApiRequest {

    private final String url;
    private final Map<String, String> params;

    public ApiRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
