/*
 * Brings a gallery pick or camera shot back to Lua as a saved JPEG path, and uploads a file for
 * Lua. pickPhoto and takePhoto store the Lua key in replyKey and launch an activity with their own
 * request code. The listener registered in the constructor sends those two codes to onPhotoResult,
 * which decodes the bitmap, saves it through BitmapUtil and answers on replyKey. upLoadImage posts
 * the file with OkHttp in the background, and each outcome, including bad params, ends in one
 * replyUpload call. getInstance must have run before a result arrives, or the listener is not yet
 * registered.
 */
package com.lanveria.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.Constants;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.utils.BitmapUtil;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Photos for the game. A picked or taken photo is saved under Constants.IMAGE_DIR and Lua gets
 * {"result": "1", "name": path} ("0" when cancelled, "-1" when it could not be read or saved).
 * upLoadImage params {"url", "path"} post the file as the multipart field "file"; Lua gets
 * {"result": "1" for a 2xx answer else "-1", "data": the server's answer}.
 */
public class ImageManager {
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private volatile static ImageManager INSTANCE;
    /**
     * Request codes of the two launched activities; the listener compares results against them to
     * claim only its own.
     */
    private static final int PICK_PHOTO = Constants.getRequestCode();
    private static final int TAKE_PHOTO = Constants.getRequestCode();
    /**
     * One client shared by every upload, so calls reuse its connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * The key of the latest pick or take; its result goes there.
     */
    private int replyKey;

    private ImageManager() {
        // Registered once, when the singleton is built; it returns true only for its own two
        // codes, marking those results as handled.
        Cocos2dxHelper.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == PICK_PHOTO || requestCode == TAKE_PHOTO) {
                    onPhotoResult(requestCode, resultCode, data);
                    return true;
                }
                return false;
            }
        });
    }

    public static ImageManager getInstance() {
        if (INSTANCE == null) {
            synchronized (ImageManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ImageManager();
                }
            }
        }
        return INSTANCE;
    }

    public void pickPhoto(int key, String params) {
        // Only the latest key is kept: if a second pick or take starts before the first returns,
        // both results go to the second key.
        replyKey = key;
        ContextManager.getInstance().getActivity().startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
    }

    /**
     * The camera app returns a small picture in the "data" extra.
     */
    public void takePhoto(int key, String params) {
        replyKey = key;
        ContextManager.getInstance().getActivity().startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
    }

    private void onPhotoResult(int requestCode, int resultCode, Intent data) {
        JSONObject json = new JSONObject();
        try {
            String path = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A camera shot comes as the small Bitmap in the "data" extra, a gallery pick as a
                // content Uri that readBitmap decodes in full.
                Bitmap bitmap = requestCode == TAKE_PHOTO ? data.getParcelableExtra("data") : readBitmap(data.getData());
                if (bitmap != null) {
                    // Saved at quality 100 under a millisecond-timestamp name; path stays null
                    // when the folder or file cannot be written.
                    path = BitmapUtil.saveBitmapAsFile(bitmap, Constants.IMAGE_DIR,
                            "photo_" + System.currentTimeMillis() + ".jpg", Bitmap.CompressFormat.JPEG);
                }
            }
            // Worked cases: cancelled gives "0" whatever the data; OK with a saved file gives "1";
            // OK with null data, an undecodable image or a failed save gives "-1".
            json.put("result", resultCode != Activity.RESULT_OK ? "0" : path != null ? "1" : "-1");
            // put with a null value removes the key, so "name" is absent unless a file was saved.
            json.put("name", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Lua is answered even when a put failed, with whatever fields made it in.
        LuaCallManager.callLua(replyKey, json.toString());
    }

    /**
     * Returns null for a missing Uri or a read error; decodeStream also gives null when the bytes
     * are not an image.
     */
    private static Bitmap readBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            InputStream in = ContextManager.getInstance().getContext().getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closes the stream even when decoding throws.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * params needs both "path" and "url"; a missing key throws JSONException and a malformed url
     * makes the request builder throw IllegalArgumentException, both answered with "-1".
     */
    public void upLoadImage(final int key, String params) {
        try {
            JSONObject json = new JSONObject(params);
            File file = new File(json.getString("path"));
            // Checked up front so a missing or unreadable file is answered at once instead of
            // failing inside the request.
            if (!file.isFile() || !file.canRead()) {
                replyUpload(key, false, null);
                return;
            }
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            // enqueue returns at once; the callbacks run on an OkHttp worker thread, so Lua is
            // answered from that thread, not the caller's.
            CLIENT.newCall(new Request.Builder().url(json.getString("url")).post(body).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection failure, timeout or cancel: there is no server answer, so "data"
                    // is left out.
                    replyUpload(key, false, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx answer still passes its body text as "data", with result "-1".
                    replyUpload(key, response.isSuccessful(), response.body().string());
                }
            });
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            replyUpload(key, false, null);
        }
    }

    /**
     * Shared reply for every upload outcome; a null answer leaves "data" out of the JSON.
     */
    private static void replyUpload(int key, boolean ok, String answer) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", ok ? "1" : "-1");
            json.put("data", answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCallManager.callLua(key, json.toString());
    }
}
