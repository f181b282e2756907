package com.lanveria.customer.service.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * App-private folders of the chat's pictures and voice clips.
 */
public class IMFileHelper {

    public static File getPictureDir(Context context) {
        return getDir(context, "picture");
    }

    public static File getVoiceDir(Context context) {
        return getDir(context, "voice");
    }

    /**
     * The last path segment of a URL: "http://h/file/v/1.amr?x=1" gives "1.amr".
     */
    public static String getFileNameByUri(String uri) {
        return Uri.parse(uri).getLastPathSegment();
    }

    private static File getDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), "lanveria_kefu/" + name);
        dir.mkdirs();
        return dir;
    }
}
