/*
 * Asks for camera, phone-state and audio permissions and reports the outcome to a callback.
 * checkPermission calls onGranted at once when the permission is already held, otherwise stores
 * the callback under a new request code and asks the current activity. The activity must pass its
 * permission result to onRequestPermissionResult, which removes the callback by that code and
 * calls onGranted or onDeny once. showTipsDialog shows a plain message dialog.
 */
package com.lanveria.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks the runtime permissions the game asks for. A missing one is requested from the current
 * activity; the answer arrives through onRequestPermissionResult and goes to the caller's
 * PermissionInterface.
 */
public class PermissionManager {
    /**
     * One of the two is called per check once the outcome is known; a permission already held
     * calls onGranted on the calling thread.
     */
    public interface PermissionInterface {
        void onGranted();

        void onDeny();
    }

    private static PermissionManager INSTANCE;
    /**
     * Callbacks waiting for an answer, keyed by request code; each access locks on the map itself.
     */
    private final Map<Integer, PermissionInterface> mPending = new HashMap<Integer, PermissionInterface>();

    public static synchronized PermissionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PermissionManager();
        }
        return INSTANCE;
    }

    public void checkCameraPermissions(PermissionInterface callback) {
        checkPermission(Manifest.permission.CAMERA, callback);
    }

    public void checkPhonePermissions(PermissionInterface callback) {
        checkPermission(Manifest.permission.READ_PHONE_STATE, callback);
    }

    public void checkAudioPermissions(PermissionInterface callback) {
        checkPermission(Manifest.permission.RECORD_AUDIO, callback);
    }

    public boolean isAudioPermissionGrant() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    private boolean isGranted(String permission) {
        // Below Android M permissions are granted at install, so the runtime check is skipped and
        // counted as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextManager.getInstance().getContext()
                .checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkPermission(String permission, PermissionInterface callback) {
        if (isGranted(permission)) {
            callback.onGranted();
            return;
        }
        // The callback is stored under the code before the request is made, so the answer can find
        // it.
        int requestCode = Constants.getRequestCode();
        synchronized (mPending) {
            mPending.put(requestCode, callback);
        }
        ContextManager.getInstance().getActivity().requestPermissions(new String[]{permission}, requestCode);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionInterface callback;
        synchronized (mPending) {
            // remove rather than get: the entry is dropped, so a repeated answer with the same
            // code finds nothing and returns.
            callback = mPending.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        // Empty grantResults, as when the request is interrupted, counts as a denial; only the
        // first entry is read because each request asks for one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            callback.onDeny();
        }
    }

    public void showTipsDialog(final String message) {
        final Activity activity = ContextManager.getInstance().getActivity();
        // Dialogs must be built on the UI thread, so the caller may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
