package com.lanveria.customer.service.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {

    private HttpServer server;
    private String base;
    private final StringBuilder results = new StringBuilder();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = (path + "?" + exchange.getRequestURI().getQuery()).getBytes("UTF-8");
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** A 404 comes as onError (never onResponse), and results arrive on the main thread. */
    @Test
    public void nonSuccessStatusIsAnErrorOnTheMainThread() throws Exception {
        OkHttpUtils.get().url(base + "/missing").addParams("fid", "1/2/3").build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                results.append("error main=" + onMain() + " " + e.getMessage());
            }

            @Override
            public void onResponse(String response) {
                results.append("response " + response);
            }
        });
        awaitResult();
        assertTrue(results.toString(), results.toString().startsWith("error main=true"));
        assertTrue(results.toString(), results.toString().contains("404"));
    }

    /** A download lands in the named file, made in a new folder, and the query carries the params. */
    @Test
    public void fileCallBackWritesTheFile() throws Exception {
        final File dir = new File(Files.createTempDirectory("dl").toFile(), "voice");
        final File[] saved = new File[1];
        OkHttpUtils.get().url(base + "/file/a.amr").addParams("fid", "1/2/3").build()
                .execute(new FileCallBack(dir.getAbsolutePath(), "a.amr") {
                    @Override
                    public void inProgress(float progress, long total) {
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        results.append("error " + e);
                    }

                    @Override
                    public void onResponse(File response) {
                        saved[0] = response;
                        results.append("response main=" + onMain());
                    }
                });
        awaitResult();
        assertEquals("response main=true", results.toString());
        assertNotNull(saved[0]);
        assertEquals(new File(dir, "a.amr"), saved[0]);
        assertEquals("/file/a.amr?fid=1/2/3", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
    }
}
