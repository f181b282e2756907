package com.lanveria.customer.service.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UriFileCopier {

    /**
     * If the cursor is null or empty, the display name stays "" and nothing is copied.
     */
    public static void openUriFile(Context context, Uri uri, FileReadyCallback callback) {
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null, null);
        String name = "";
        if (returnCursor != null && returnCursor.getCount() > 0) {
            returnCursor.moveToFirst();
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            name = returnCursor.getString(nameIndex);
        }
        if (returnCursor != null) {
            returnCursor.close();
        }
        copyUriToFile(context, uri, callback, name);
    }

    private static void copyUriToFile(Context context, Uri uri,
                                      FileReadyCallback callback, String fileName) {
        File baseDir = context.getFilesDir();
        // getName() drops any directory part of the display name, so "../a.png" becomes "a.png". A
        // null name becomes the text "null".
        File file = new File(baseDir, new File(String.valueOf(fileName)).getName());
        // Comparing canonical paths also rejects names that resolve outside the files directory,
        // or to the directory itself (an empty name).
        if (!isInsideDir(baseDir, file)) {
            return;
        }
        // A file already present under the same name is returned without copying, even if the
        // uri's content differs.
        if (file.exists()) {
            callback.onFileReady(file);
        } else if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The copy runs on a new thread, and onFileReady is called on that thread rather than
            // the caller's. On an IOException the callback is not called and the partial file is
            // deleted.
            new Thread(new Runnable() {
                public void run() {
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = context.getContentResolver().openInputStream(uri);
                        outputStream = new FileOutputStream(file);
                        byte[] buff = new byte[1024];
                        int read = 0;
                        while ((read = inputStream.read(buff)) != -1) {
                            outputStream.write(buff, 0, read);
                        }

                        callback.onFileReady(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    } finally  {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }).start();
        }
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling such as "files2" from matching the "files"
            // prefix.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface FileReadyCallback {
        public void onFileReady(File outFile);
    }
}
