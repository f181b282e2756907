/*
 * Builds a form POST whose file list grows with each addFile call. The params, headers and files
 * go to PostFormRequest, which makes the RequestCall.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.PostFormRequest;
import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    /**
     * Starts empty, so a form without files is allowed. Files added to one builder accumulate in
     * order.
     */
    private List<PostFormRequest.FileInput> files = new ArrayList<PostFormRequest.FileInput>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new PostFormRequest.FileInput(name, filename, file));
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostFormRequest(url, tag, params, headers, files).build();
    }
}
