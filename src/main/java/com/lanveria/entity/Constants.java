package com.lanveria.entity;

import com.lanveria.context.ContextManager;

import android.content.Context;

import java.io.File;

public class Constants {
    public static String PACKAGE_NAME;
    /** Folder for the images the app writes (QR codes). */
    public static String IMAGE_DIR;
    private static int sRequestCode = 1000;

    public static void init() {
        Context context = ContextManager.getInstance().getContext();
        PACKAGE_NAME = context.getPackageName();
        File dir = new File(context.getFilesDir(), "image");
        dir.mkdirs();
        IMAGE_DIR = dir.getAbsolutePath();
    }

    /** A new activity request code for each caller. */
    public static synchronized int getRequestCode() {
        return ++sRequestCode;
    }
}
