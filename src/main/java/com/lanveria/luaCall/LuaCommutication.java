/*
 * Extends the Lua call handler with startup, camera, photo, notification and phone-permission
 * actions. It keeps its own singleton, separate from LuaCall's. onEngineLoaded sends app info and
 * marks the engine as loaded. checkPhonePermissionAndInit, on the UI thread, creates
 * GooglePayManager when that class exists, which connects billing and checks orders, then starts
 * network monitoring and reads phone info. Camera and phone actions run only after the matching
 * permission is granted.
 */
package com.lanveria.luaCall;

import com.lanveria.activity.BaseActivity;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.gameString.GameString;
import com.lanveria.googlePay.GooglePayManager;
import com.lanveria.image.ImageManager;
import com.lanveria.login.LoginUtil;
import com.lanveria.mttNotify.MttManager;
import com.lanveria.netWork.NetWorkMonitorManager;
import com.lanveria.permission.PermissionManager;
import com.lanveria.push.C2dmManager;
import com.lanveria.systemInfo.SystemInfo;
import com.lanveria.utils.ClassUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCommutication extends LuaCall {
    /**
     * A separate field from LuaCall's INSTANCE, so the two getInstance methods return different
     * objects.
     */
    private volatile static LuaCommutication INSTANCE;

    private LuaCommutication() {
    }

    public static LuaCommutication getInstance() {
        if (INSTANCE == null) {
            synchronized (LuaCommutication.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LuaCommutication();
                }
            }
        }
        return INSTANCE;
    }

    public void onEngineLoaded(int key, String url) {
        // Replies with app info under the caller's key before setting the engine-loaded flag.
        LuaCallManager.callLua(key, SystemInfo.getAppInfo());
        Cocos2dxActivity.isEngineLoaded = true;
    }

    /**
     * 在加载lua层获取各应用信息之前做其他初始化工作
     */
    public void checkPhonePermissionAndInit(int key, final String params) {
        BaseActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getInstance is called only for its side effect of building the billing client
                // and starting its connection.
                if (ClassUtils.isClassExist("com.lanveria.googlePay.GooglePayManager")) {
                    GooglePayManager.getInstance();
                }
                NetWorkMonitorManager.getInstance().init(BaseActivity.getActivity());
                SystemInfo.initPhoneInfo();
            }
        });
    }

    public void pickPhoto(final int key, final String params) {
        ImageManager.getInstance().pickPhoto(key, params);
    }

    public void upLoadImage(final int key, final String params) {
        ImageManager.getInstance().upLoadImage(key, params);
    }

    public void takePhoto(final int key, final String params) {
        // Takes a photo only once camera permission is granted; on deny a dialog is shown and no
        // reply is sent.
        PermissionManager.getInstance().checkCameraPermissions(new PermissionManager.PermissionInterface() {
            @Override
            public void onGranted() {
                ImageManager.getInstance().takePhoto(key, params);
            }

            @Override
            public void onDeny() {
                PermissionManager.getInstance().showTipsDialog(GameString.getString("permissions_msg3"));
            }
        });

    }

    public void pushNotify(final int key, final String params) {
        // A new C2dmManager is created for each call; the key is unused.
        new C2dmManager().pushNotify(params);
    }

    public void setMttAlarmNotify(int key, String params) {
        new MttManager().setMttAlarmNotify(params);
    }

    public void cancelMttAlarmNotify(int key, String params) {
        new MttManager().cancelMttAlarmNotify(params);
    }

    public void getMttNotifyData(int key, String params) {
        new MttManager().getMttNotifyData(key, params);
    }

    public void saveGuid(int key, String guid) {
        LoginUtil.saveGuid(guid);
    }

    /**
     * 自动登录授权
     */
    public void checkReadPhonePermission(final int key, final String params) {
        // On grant, replies with the device id and auth header under the fixed key -10 instead of
        // the caller's key; on deny it only shows a dialog.
        PermissionManager.getInstance().checkPhonePermissions(new PermissionManager.PermissionInterface() {
            @Override
            public void onGranted() {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("IMEI", SystemInfo.getPhoneImei());
                    jsonObj.put("AUTH_HEAD", SystemInfo.getAuthHead());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuaCallManager.callLua(-10, jsonObj.toString());
            }

            @Override
            public void onDeny() {
                PermissionManager.getInstance().showTipsDialog(GameString.getString("phone_permission_reject_desc"));
            }
        });
    }

}
