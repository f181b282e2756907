/*
 * Scans QR codes from the camera or from a picked photo. The UI side asks the camera for one
 * preview frame at a time with a one-shot callback and posts each frame to a worker HandlerThread.
 * The worker decodes the frame and posts the outcome back to the main handler, which either
 * finishes with the text or requests another frame. Both handlers dispatch to this activity's
 * handleMessage, which tells the steps apart by message what. On success a beep plays, the text is
 * set as the "result" extra, and the activity finishes.
 */
package com.lanveria.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanveria.qrCodeLib.R$id;
import com.lanveria.qrCodeLib.R$layout;
import com.lanveria.qrCodeLib.R$raw;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * QR scanner. Camera preview frames are decoded one at a time on a worker thread until one holds a
 * QR code; "gophoto" decodes a picture from the gallery instead. The text is returned as the
 * "result" extra.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Handler.Callback {
    private static final int PICK_PHOTO = 1;
    private Camera camera;
    private Handler handler;
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.capture);
        // Bound to the main looper because onCreate runs on the main thread. Results posted here
        // are handled on the UI thread.
        handler = new Handler(this);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // Shares this activity as its callback, so handleMessage runs on the worker thread for
        // decode messages and on the main thread for result messages.
        decodeHandler = new Handler(decodeThread.getLooper(), this);
        ((SurfaceView) findViewById(R$id.preview_view)).getHolder().addCallback(this);
        findViewById(R$id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R$id.gophoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Quitting stops the worker's looper, and any frames still queued for decoding are
        // dropped.
        decodeThread.quit();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open returns null when the device has no back-facing camera, which is why the
            // preview is started only for a non-null result.
            camera = Camera.open();
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                requestFrame();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a camera that opened but failed to start, so the activity does not keep
            // holding it.
            closeCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            // Clearing the one-shot callback first keeps a pending frame from arriving after the
            // camera is released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void requestFrame() {
        if (camera != null) {
            // A one-shot callback delivers only the next frame, so at most one frame is decoded at
            // a time. The next frame is requested only after a failed decode.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview width and height travel in arg1 and arg2 and the raw frame in obj, which is
        // how the decode branch rebuilds the luminance source.
        decodeHandler.obtainMessage(R$id.decode, size.width, size.height, data).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == R$id.decode) {
            // On the decode thread: the frame's luminance is its NV21 Y plane.
            String text = decode(new PlanarYUVLuminanceSource((byte[]) msg.obj, msg.arg1, msg.arg2,
                    0, 0, msg.arg1, msg.arg2, false));
            // Posting the outcome back means handleResult and requestFrame touch the camera and
            // the activity only on the UI thread.
            handler.obtainMessage(text != null ? R$id.decode_succeeded : R$id.decode_failed, text).sendToTarget();
        } else if (msg.what == R$id.decode_succeeded) {
            handleResult((String) msg.obj);
        } else if (msg.what == R$id.decode_failed) {
            // After a failed decode, one more frame is requested. This keeps the loop going until
            // a code is found or the camera is closed.
            requestFrame();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                return;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Holds one ARGB int per pixel. For example, a 1000×1000 photo needs one million ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            String text = decode(new RGBLuminanceSource(width, height, pixels));
            // A photo without a readable QR code is ignored, and the activity stays open.
            if (text != null) {
                handleResult(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
        // TRY_HARDER spends more time per image in exchange for finding harder codes.
        // ReaderException covers not-found, checksum and format failures, all returned as null.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void handleResult(String text) {
        // MediaPlayer.create returns null when the sound cannot be prepared. The player releases
        // itself when playback completes, because the activity finishes right after starting it.
        MediaPlayer player = MediaPlayer.create(this, R$raw.beep);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }
}
