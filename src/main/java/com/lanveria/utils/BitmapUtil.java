/*
 * Saves a bitmap to a file at full quality and returns its absolute path, or null on failure.
 */
package com.lanveria.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * Writes the bitmap to dir/fileName, making dir when missing. Returns the file's path, or null
     * when it could not be written.
     */
    public static String saveBitmapAsFile(Bitmap bitmap, String dir, String fileName, Bitmap.CompressFormat format) {
        File folder = new File(dir);
        // exists() is checked first because mkdirs returns false when the folder is already there.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100, which PNG ignores; compress returns false when it cannot write,
            // reported as null.
            if (!bitmap.compress(format, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // out stays null when opening the file threw, so only an opened stream is closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
