package com.lanveria.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.Constants;

public class Utils {
    /** params: the app id to show in the store; empty for this app. */
    public static void jumpToGooglePlay(String params) {
        String id = TextUtils.isEmpty(params) ? Constants.PACKAGE_NAME : params;
        view("https://play.google.com/store/apps/details?id=" + id, "com.android.vending");
    }

    /** params: the URL, opened in Chrome when it is installed, else in the default browser. */
    public static void toWebChrome(String params) {
        view(params, "com.android.chrome");
    }

    /** params: the Facebook page id, opened in the Facebook app when installed, else in a browser. */
    public static void openFansPageOfFB(String params) {
        if (isInstalled("com.facebook.katana")) {
            view("fb://page/" + params, null);
        } else {
            view("https://www.facebook.com/" + params, null);
        }
    }

    private static boolean isInstalled(String packageName) {
        try {
            ContextManager.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void view(String url, String preferredPackage) {
        Context context = ContextManager.getInstance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (preferredPackage != null && isInstalled(preferredPackage)) {
            intent.setPackage(preferredPackage);
        }
        context.startActivity(intent);
    }
}
