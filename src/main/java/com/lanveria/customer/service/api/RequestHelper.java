package com.lanveria.customer.service.api;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.StringCallback;

/**
 * The chat screen's requests. The chat sends only a null request, when it is released: it cancels
 * the media downloads (tag "downloadFile") still running, whose results would land in the
 * released chat.
 */
public class RequestHelper {

    public void request(ApiRequest request, StringCallback callback) {
        OkHttpUtils.getInstance().cancelTag("downloadFile");
    }
}
