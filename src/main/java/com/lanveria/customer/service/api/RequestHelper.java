package com.lanveria.customer.service.api;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Dispatcher;

/**
 * Sends the chat screen's requests. A null request is sent when the chat is released: it cancels
 * the media downloads (tag "downloadFile") still running, whose results would land in the
 * released chat.
 */
public class RequestHelper {

    public void request(ApiRequest request, StringCallback callback) {
        if (request == null) {
            Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
            for (Call call : dispatcher.queuedCalls()) {
                cancelDownload(call);
            }
            for (Call call : dispatcher.runningCalls()) {
                cancelDownload(call);
            }
            return;
        }
        OkHttpUtils.get().url(request.getUrl()).params(request.getParams()).build().execute(callback);
    }

    private void cancelDownload(Call call) {
        if ("downloadFile".equals(call.request().tag())) {
            call.cancel();
        }
    }
}
