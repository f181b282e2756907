/*
 * Posts params and files as a form. With no files the body is url-encoded params; with files it is
 * a multipart form holding the params and then each file. When a callback and files are both
 * given, wrapRequestBody wraps the multipart body so each write to the network posts the fraction
 * sent so far to callback.inProgress. generateRequest calls buildRequestBody, then
 * wrapRequestBody, then buildRequest, which sends the result as POST.
 */
package com.lanveria.customer.service.okhttp.request;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.Callback;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * POST of a form: multipart when it carries files (upload progress goes to Callback.inProgress),
 * url-encoded otherwise.
 */
public class PostFormRequest extends OkHttpRequest {

    /**
     * One file part: key is the form field name, filename is the name sent in the part header and
     * also used to guess the content type, and file is read when the body is written.
     */
    public static class FileInput {
        public String key;
        public String filename;
        public File file;

        public FileInput(String key, String filename, File file) {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }
    }

    private List<FileInput> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers,
            List<FileInput> files) {
        super(url, tag, params, headers);
        this.files = files;
    }

    @Override
    protected RequestBody buildRequestBody() {
        // Null or empty files gives a url-encoded body even when params is null, so the POST body
        // may be empty but is never missing.
        if (files == null || files.isEmpty()) {
            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.add(param.getKey(), param.getValue());
                }
            }
            return builder.build();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        for (FileInput input : files) {
            // The content type is guessed from the filename's extension through the JDK's file
            // name map, and application/octet-stream is used when the map knows none.
            String type = URLConnection.getFileNameMap().getContentTypeFor(input.filename);
            RequestBody fileBody = RequestBody.create(
                    MediaType.parse(type == null ? "application/octet-stream" : type), input.file);
            builder.addFormDataPart(input.key, input.filename, fileBody);
        }
        return builder.build();
    }

    @Override
    protected RequestBody wrapRequestBody(final RequestBody requestBody, final Callback callback) {
        // This is the same files test as in buildRequestBody, so only multipart bodies are
        // wrapped; a url-encoded form, or a call without a callback, sends the body as is.
        if (callback == null || files == null || files.isEmpty()) {
            return requestBody;
        }
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return requestBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The total is the wrapped body's length, which for a multipart form includes part
                // headers and boundaries as well as file bytes.
                final long total = contentLength();
                Sink counting = new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        // Bytes are counted after the forwarding write returns; with a total of
                        // 10000 and 4096 bytes written so far, progress is 0.4096.
                        super.write(source, byteCount);
                        written += byteCount;
                        final float progress = written * 1.0f / total;
                        OkHttpUtils.getInstance().getDelivery().post(new Runnable() {
                            @Override
                            public void run() {
                                callback.inProgress(progress);
                            }
                        });
                    }
                };
                // The body writes into a buffer over the counting sink so every byte passes the
                // counter. The flush pushes the last buffered bytes to the network sink, so they
                // are counted before writeTo returns.
                BufferedSink bufferedSink = Okio.buffer(counting);
                requestBody.writeTo(bufferedSink);
                bufferedSink.flush();
            }
        };
    }

    @Override
    protected Request buildRequest(Request.Builder builder, RequestBody requestBody) {
        return builder.post(requestBody).build();
    }
}
