package com.lanveria.systemInfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.context.ContextManager;
import com.lanveria.utils.GameSetting;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * App and device information for Lua.
 */
public class SystemInfo {
    private static JSONObject sPhoneInfo;
    private static String sRuleId = "";

    private static Context context() {
        return ContextManager.getInstance().getContext();
    }

    /** Gathers the device fields of the app info. */
    public static void initPhoneInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("language", Locale.getDefault().getLanguage());
            info.put("country", Locale.getDefault().getCountry());
            info.put("androidId", getAndroidId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sPhoneInfo = info;
    }

    /** The app and device info as JSON, with the push fields stored by GameSetting. */
    public static String getAppInfo() {
        if (sPhoneInfo == null) {
            initPhoneInfo();
        }
        initRuleId();
        try {
            JSONObject info = new JSONObject(sPhoneInfo.toString());
            Context context = context();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("packageName", context.getPackageName());
            info.put("versionName", pi.versionName);
            info.put("versionCode", pi.versionCode);
            info.put("ruleId", sRuleId);
            info.put("push_ext", GameSetting.getString("push_ext", ""));
            info.put("push_sender", GameSetting.getString("push_sender", ""));
            info.put("push_extStr", GameSetting.getString("push_extStr", ""));
            return info.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return sPhoneInfo.toString();
        }
    }

    /** The device id once the phone permission is granted; the Android id when none is served. */
    public static String getPhoneImei() {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TextUtils.isEmpty(imei) ? getAndroidId() : imei;
    }

    /** The login guid saved by LoginUtil, which signs the automatic login. */
    public static String getAuthHead() {
        return GameSetting.getString("guid", "");
    }

    /** Reloads the push rule id stored by GameSetting. */
    public static void initRuleId() {
        sRuleId = GameSetting.getString("ruleId", "");
    }

    private static String getAndroidId() {
        String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
