/*
 * Checks the photo jobs reached from Lua on the game activity: picking from the gallery, taking a
 * camera picture and uploading a file. Each job is started with LuaReplies.lua under a key.
 * Robolectric then answers the activity result the job started for, and the JSON reply stored
 * under that key is read back with LuaReplies.reply. Saved photos are checked by decoding the file
 * named in the reply and comparing its width with the source bitmap's width.
 */
package com.lanveria.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanveria.push.LuaReplies;
import com.lanveria.texas.poker.login.PokerActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a PNG of the given width and height 3 to the cache dir, always under the same name,
     * so only the width tells one picture from another.
     */
    private File picture(int width) throws Exception {
        File file = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private void assertSavedPhoto(int key, int width) throws Exception {
        // A saved photo answers result "1" with the saved path in "name", and decoding that file
        // must give back the source width.
        JSONObject reply = new JSONObject(LuaReplies.reply(key));
        assertEquals("1", reply.getString("result"));
        assertEquals(width, BitmapFactory.decodeFile(reply.getString("name")).getWidth());
    }

    @Test
    public void pickPhotoSavesThePickedPicture() throws Exception {
        PokerActivity game = LuaReplies.start().get();
        LuaReplies.lua("pickPhoto", 3, "{}");
        // The job starts a pick activity for a result, which is answered by handing the same
        // intent back with a file Uri.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(5))));
        assertSavedPhoto(3, 5);
        LuaReplies.lua("pickPhoto", 13, "{}");
        // A cancelled pick under key 13 answers only result "0", with no file name.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"result\":\"0\"}", LuaReplies.reply(13));
    }

    @Test
    public void takePhotoSavesTheCameraPicture() throws Exception {
        // Camera permission is granted beforehand so takePhoto goes straight to the capture
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PokerActivity game = LuaReplies.start().get();
        LuaReplies.lua("takePhoto", 4, "{}");
        ShadowActivity.IntentForResult take = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        // The camera result carries an 8-pixel-wide bitmap in the "data" extra, so the saved file
        // must be 8 wide.
        shadowOf(game).receiveResult(take.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        assertSavedPhoto(4, 8);
    }

    @Test
    public void upLoadImagePostsTheFileAndRepliesTheServerAnswer() throws Exception {
        final String[] received = new String[1];
        // Counts the requests so the test can prove the failed upload sent nothing.
        final int[] requests = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar", exchange -> {
            requests[0]++;
            // The body is read as ISO-8859-1 so every byte maps to one char, which lets the binary
            // multipart body be searched as text.
            received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] answer = "{\"url\":\"a/1.png\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            LuaReplies.start();
            File file = picture(2);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar";
            // A path that is no file answers -1 and sends nothing, so the next upload gets its own answer.
            LuaReplies.lua("upLoadImage", 5, new JSONObject().put("path", file.getPath() + ".gone").put("url", url).toString());
            // A path with no file behind it answers -1 under key 5.
            assertEquals("{\"result\":\"-1\"}", LuaReplies.reply(5));
            LuaReplies.lua("upLoadImage", 6, new JSONObject().put("path", file.getPath()).put("url", url).toString());
            JSONObject reply = new JSONObject(LuaReplies.reply(6));
            assertEquals("1", reply.getString("result"));
            // The server's body comes back unchanged as the reply's "data" string.
            assertEquals("{\"url\":\"a/1.png\"}", reply.getString("data"));
            // The multipart part is named "file" and keeps the file's own name, and "PNG" is found
            // in the PNG signature bytes.
            assertTrue(received[0].contains("name=\"file\"; filename=\"picked.png\""));
            assertTrue(received[0].contains("PNG"));
            assertEquals(1, requests[0]);
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
