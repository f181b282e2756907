/*
 * Robolectric tests that drive the app's QR features through LuaReplies, where a call is named by
 * a string and an id and its JSON reply is read back by that same id. The first test checks that
 * "generateQRCode" writes an image into Constants.IMAGE_DIR that decodes to the app's store link,
 * and that a repeat call returns the same reply without rewriting the file. The two scanner tests
 * share the game and scan fields. openScanner must run before assertScanned, which passes the
 * CaptureActivity's result back to the game and checks the reply for id 10.
 */
package com.lanveria.zxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanveria.entity.Constants;
import com.lanveria.push.LuaReplies;
import com.lanveria.qrCodeLib.R$id;
import com.lanveria.texas.poker.login.PokerActivity;
import com.lanveria.zxing.activity.CaptureActivity;
import com.lanveria.zxing.encoding.EncodingHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QrCodeProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void generateQRCodeWritesThePlayLinkOnceAndReusesIt() throws Exception {
        LuaReplies.start();
        // Empties the image directory, so the first call has to create the picture rather than
        // find an existing one.
        for (File f : new File(Constants.IMAGE_DIR).listFiles()) {
            f.delete();
        }
        LuaReplies.lua("generateQRCode", 8, "{}");
        JSONObject reply = new JSONObject(LuaReplies.reply(8));
        assertEquals("1", reply.getString("result"));
        File file = new File(reply.getString("name"));
        assertEquals(Constants.IMAGE_DIR, file.getParent());
        Bitmap qr = BitmapFactory.decodeFile(file.getPath());
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // Moves the modification time back to 1000 ms; if the second call rewrote the file,
        // lastModified would change and the last assertion would fail.
        file.setLastModified(1000);
        LuaReplies.lua("generateQRCode", 9, "{}");
        assertEquals(reply.toString(), LuaReplies.reply(9));
        assertEquals(1000, file.lastModified());
    }

    /**
     * Set by openScanner and read by assertScanned, so openScanner has to run first in each
     * scanner test.
     */
    private PokerActivity game;
    private ShadowActivity.IntentForResult scan;

    private CaptureActivity openScanner() throws Exception {
        // The permission is granted before the game starts, so any camera permission check finds
        // it already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        game = LuaReplies.start().get();
        LuaReplies.lua("scanQRcode", 10, "{}");
        // This request's intent both starts CaptureActivity and identifies the request when the
        // result is delivered back to the game.
        scan = shadowOf(game).getNextStartedActivityForResult();
        return Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
    }

    private void assertScanned(CaptureActivity capture, String text) throws Exception {
        // Passes whatever result code and intent the capture activity set back to the game, as the
        // answer to its scan request.
        shadowOf(game).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("{\"result\":\"" + text + "\"}", LuaReplies.reply(10));
    }

    @Test
    public void scanQRcodeRepliesTheTextOfAPickedPicture() throws Exception {
        CaptureActivity capture = openScanner();
        capture.findViewById(R$id.gophoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        File picture = new File(app.getCacheDir(), "qr.png");
        FileOutputStream out = new FileOutputStream(picture);
        EncodingHandler.createQRCode("table 12", 200).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Acts as the picker returning a file URI of the 200-pixel PNG that encodes "table 12".
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertScanned(capture, "table 12");
    }

    @Test
    public void scanQRcodeRepliesTheTextSeenByTheCamera() throws Exception {
        CaptureActivity capture = openScanner();
        // The test calls the surface callback itself, so the camera is opened before its field is
        // read below.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R$id.preview_view)).getHolder());
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap qr = EncodingHandler.createQRCode("seat 3", 200);
        // A 4:2:0 YUV frame is width*height luminance bytes followed by half as many chroma bytes,
        // which stay zero; for example, 640x480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is filled. The top-left 200x200 square copies the QR
                // code, with black as 0 and everything else as 255, and the rest of the frame is
                // white.
                frame[y * size.width + x] = (byte) (x < 200 && y < 200 && qr.getPixel(x, y) == Color.BLACK ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Waits at most 50 × 100 ms = 5 s, running the main looper's queued tasks on each pass,
        // and stops as soon as the capture activity is finishing.
        for (int i = 0; i < 50 && !capture.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertScanned(capture, "seat 3");
    }
}
