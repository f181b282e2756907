/*
 * Streams an HTTP response body into a file under destFileDir and returns that file as the parsed
 * result. Each chunk read posts a progress fraction through OkHttpUtils' delivery to the
 * subclass's inProgress. parseNetworkResponse does all the reading and writing, and it closes both
 * streams whether the copy finishes or throws.
 */
package com.lanveria.customer.service.okhttp.callback;

import com.lanveria.customer.service.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Saves the reply's body as destFileDir/destFileName (the folder is made when missing) and
 * answers with that file.
 */
public abstract class FileCallBack extends Callback<File> {

    private String destFileDir;

    private String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /** Download progress, 0 to 1, of total bytes. */
    public abstract void inProgress(float progress, long total);

    @Override
    public File parseNetworkResponse(Response response) throws IOException {
        byte[] buf = new byte[2048];
        int len;
        InputStream is = response.body().byteStream();
        // OkHttp gives -1 here when the server sends no length.
        final long total = response.body().contentLength();
        long sum = 0;
        File dir = new File(destFileDir);
        // mkdirs also makes missing parent folders, so destFileDir may be several levels deep.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destFileName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
                // The count is copied into a final local so each posted Runnable reports the total
                // at its own chunk rather than a later one; after three 2048-byte reads of a
                // 10240-byte body, that is 6144 / 10240 = 0.6.
                final long finalSum = sum;
                OkHttpUtils.getInstance().getDelivery().post(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(finalSum * 1.0f / total, total);
                    }
                });
            }
            fos.flush();
        } finally {
            fos.close();
            is.close();
        }
        return file;
    }
}
