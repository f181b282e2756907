/*
 * Static reads of app and device facts. The label and version name come from PackageManager,
 * brand, manufacturer, model and release from Build, screen pixels from display metrics, and
 * language from the default locale. Root is judged by whether certain files exist. Each call reads
 * afresh, and nothing is cached.
 */
package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;

/**
 * Device facts sent with the client info and the connection statistics.
 */
public class DeviceInfo {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            // versionName is null when the manifest sets none; a failed lookup gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Width x height in pixels, e.g. "1080x1920".
     */
    public static String getScreenSize(Activity activity) {
        // Resource display metrics follow the current orientation, so the same screen reads
        // "1920x1080" when it is rotated.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * True when an su binary is present in one of the usual places.
     */
    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        // Returns at the first path that exists; only file presence is checked, and nothing is
        // run.
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getLanguage() {
        // Only the language code, such as "en", with no country.
        return Locale.getDefault().getLanguage();
    }
}
