package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Permission checks and requests for an Activity or a Fragment.
 */
public class PermissionUtils {

    /**
     * Below API 23 permissions are granted at install, so true is returned. When isRequest is
     * true, context must be an Activity because of the cast. The result arrives in its callback
     * under permissionID.
     */
    public static boolean requestPermission(Context context,String permission,int permissionID,boolean isRequest) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if(isRequest)
                    ActivityCompat.requestPermissions((Activity) context,
                        new String[]{permission},
                        permissionID);
                return false;
            }
        }

        return true;
    }
    
    /**
     * The request result is delivered to the fragment's own onRequestPermissionsResult with
     * permissionID.
     */
    public static boolean requestPermissionFromFragment(Context context, Fragment fragment,String permission,int permissionID) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{permission},
                        permissionID);
                return false;
            }
        }

        return true;
    }

    /**
     * Q is API level 29.
     */
    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
