package com.lanveria.customer.service.api;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.StringCallback;

/**
 * Sends the chat screen's requests. A null request is sent when the chat is released: it cancels
 * the media downloads (tag "downloadFile") still running, whose results would land in the
 * released chat.
 */
public class RequestHelper {

    public void request(ApiRequest request, StringCallback callback) {
        if (request == null) {
            OkHttpUtils.getInstance().cancelTag("downloadFile");
            return;
        }
        OkHttpUtils.get().url(request.getUrl()).params(request.getParams()).build().execute(callback);
    }
}
