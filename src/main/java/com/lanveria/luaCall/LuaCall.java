/*
 * Serves as the handler for calls coming from the Lua layer. init registers this object with
 * LuaCallManager, and each public method takes a callback key and a string payload and forwards
 * them to a platform manager or utility. Replies go back through LuaCallManager.callLua under the
 * given key, either directly here or from a manager that receives the key; several methods ignore
 * the key, the payload or both. Methods that touch views post their work to the UI thread. The
 * protected constructor lets LuaCommutication extend this class, but getInstance here returns a
 * plain LuaCall.
 */
package com.lanveria.luaCall;

import com.lanveria.activity.BaseActivity;
import com.lanveria.ad.AdmobileManager;
import com.lanveria.context.ContextManager;
import com.lanveria.customService.FeedbackManager;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.facebook.AppLinksManager;
import com.lanveria.facebook.FacebookManager;
import com.lanveria.firebase.Analytics;
import com.lanveria.firebase.Crashlytics;
import com.lanveria.gameString.GameString;
import com.lanveria.gameString.GameStringManager;
import com.lanveria.googlePay.GooglePayManager;
import com.lanveria.line.LineManager;
import com.lanveria.netWork.NetWorkUtil;
import com.lanveria.ok.OkManager;
import com.lanveria.permission.PermissionManager;
import com.lanveria.utils.BatteryMonitor;
import com.lanveria.utils.ClassUtils;
import com.lanveria.utils.ClipboardUtil;
import com.lanveria.utils.Utils;
import com.lanveria.utils.ZipUtil;
import com.lanveria.utils.xml.SystemXmlUtil;
import com.lanveria.vk.VKManager;
import com.lanveria.widget.LanveriaToast;
import com.lanveria.zxing.QrCodeProcess;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCall {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    private static volatile LuaCall INSTANCE;

    protected LuaCall() {
    }

    public static LuaCall getInstance() {
        if (INSTANCE == null) {
            synchronized (LuaCall.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LuaCall();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Registers whichever instance it is called on, so calling it on a LuaCommutication registers
     * the subclass.
     */
    public void init() {
        LuaCallManager.getInstance().setHandler(this);
    }

    public void onFBLogin(int rspKey, String params) {
        FacebookManager.getInstance().login(rspKey, params);
    }

    public void onFBShare(int rspKey, String params) {
        FacebookManager.getInstance().share(rspKey, params);
    }

    public void onFBLogout(int rspKey, String params) {
        // Both the key and the payload are ignored, and no reply is sent.
        FacebookManager.getInstance().logout();
    }

    public void onFBInvite(int rspKey, String params) {
        FacebookManager.getInstance().invite(rspKey, params);
    }

    /**
     * Sets the same id in both Analytics and Crashlytics; no reply is sent.
     */
    public void setFireBaseUserId(int rspKey, String userId) {
        Analytics.setUserId(userId);
        Crashlytics.setUserId(userId);
    }

    public void reportFireBaseUserEvent(int rspKey, String eventName) {
        Analytics.logEvent(eventName);
    }

    public void reportFireBaseCrash(int rspKey, String crashInfo) {
        Crashlytics.reportLuaCrash(crashInfo);
    }

    public void recordFirebaseLog(int rspKey, String params) {
        Crashlytics.recordLog(params);
    }

    public void initCrashlyticsCustomKey(int rspKey, String params) {
        Crashlytics.initCustomKey(params);
    }

    public void lineLogin(int key, String params){
        LineManager.getInstance().login(key, params);
    }

    public void lineLogout(int key, String params) {
        LineManager.getInstance().logout(key, params);
    }

    public void lineShare(int key, String params) {
        LineManager.getInstance().share(key, params);
    }

    public void loginWithOK(int key, String params) {
        // Only the key is passed on; the payload is ignored.
        OkManager.getInstance().login(key);
    }

    public void loginWithVK(int key, String params) {
        VKManager.getInstance().login(key);
    }

    public void delayDeliverGoods(int key, String params) {
        // Restarts GooglePayManager's five-minute polling of owned purchases.
        GooglePayManager.getInstance().delayDeliverGoods();
    }

    public void consumeOrder(int key, String param) {
        GooglePayManager.getInstance().consumeOrder(key, param);
    }

    public void pay(int key, String productID) {
        // productID carries the whole JSON purchase payload that checkoutPay parses.
        GooglePayManager.getInstance().checkoutPay(key, productID);
    }

    public void scanQRcode(int key, String params) {
        QrCodeProcess.getInstance().scanQRcode(key, params);
    }

    public void generateQRCode(int key, String params) {
        QrCodeProcess.getInstance().generateQRCode(key, params);
    }

    public void checkNetConnection(int key, String params) {
        // A new NetWorkUtil is created for each call, so no state is kept between checks.
        new NetWorkUtil().checkNetWork(key, params);
    }

    public void openBatteryMonitor(int key, String params) {
        BatteryMonitor.getInstance().registerReceiver();
    }

    public void closeBatteryMonitor(int key, String params) {
        BatteryMonitor.getInstance().unregisterReceiver();
    }

    public void exitApp(int key, String params) {
        BaseActivity.getActivity().finish();
    }

    public void initString(int key, String params) {
        GameStringManager.initString(params);
    }

    public void closeKeyboard(int key, String params) {
        Cocos2dxGLSurfaceView.closeIMEKeyboard();
    }

    public void jumpToGooglePlay(int key, String params) {
        Utils.jumpToGooglePlay(params);
    }

    public void toWebChrome(int key, String params) {
        Utils.toWebChrome(params);
    }

    public void openFansPageOfFB(int key, String params) {
        Utils.openFansPageOfFB(params);
    }

    public void systemCopy(int key, String params) {
        ClipboardUtil.copy(key,params);
    }

    /**
     * The payload is JSON with a "tip" string and an optional "gravity" object; parse errors are
     * only printed and no reply is sent.
     */
    public void showTips(int key, final String params) {
        ContextManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the activity may start finishing between
                // posting and running.
                if(!ContextManager.getInstance().getActivity().isFinishing()){
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        String tip = jsonObject.optString("tip");
                        JSONObject gravity = jsonObject.optJSONObject("gravity");
                        // Any "duration" in the payload is ignored; the display time is always 2000 ms.
                        LanveriaToast.showToast(tip, 2000, gravity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void showLoading(int key, String params) {
        // Posted to the UI thread because the loading view must be changed there.
        BaseActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.getActivity().showLoading();
            }
        });
    }

    public void hideLoading(int key, String params) {
        BaseActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity.getActivity().hideLoading();
            }
        });
    }

    /**
     * If permission is already granted, replies at once with isPermit true and isFirst false.
     * Otherwise it requests permission and replies with isFirst true on grant. On deny it only
     * shows a dialog, and Lua gets no reply.
     */
    public void checkVoicePermission(final int key, final String params) {
        if(PermissionManager.getInstance().isAudioPermissionGrant()){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("isPermit", true);
                jsonObject.put("isFirst", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuaCallManager.callLua(key, jsonObject.toString());
        }else {
            PermissionManager.getInstance().checkAudioPermissions(new PermissionManager.PermissionInterface() {
                @Override
                public void onGranted() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("isPermit", true);
                        jsonObject.put("isFirst", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    LuaCallManager.callLua(key, jsonObject.toString());
                }

                @Override
                public void onDeny() {
                    PermissionManager.getInstance().showTipsDialog(GameString.getString("permissions_msg4"));
                }
            });
        }
    }

    public void unZipFile(int key, String params) {
        ZipUtil.unZipFile(key,params);
    }

    public void getUrlActionParam(int key, String params) {
        // Reads the stored link parameter and then clears it, so each value reaches Lua at most
        // once.
        String url = AppLinksManager.getInstance().getUrlActionParam();
        AppLinksManager.getInstance().setUrlActionParam(null);
        LuaCallManager.callLua(key, url);
    }

    public void parseXml2Json(int key, String xmlString) {
        new SystemXmlUtil().systemXmlToJson(key, xmlString);
    }

    public void disMissStartDialog(int key, String params) {
        BaseActivity.getActivity().dismissStartDialog(key);
    }

    public void openFeedbackCustomerService(int key, String roomID) {
        // A new FeedbackManager is created for each call; the payload is treated as a room id.
        new FeedbackManager().openCustomerService(roomID);
    }

    public void getOfflineMsgNum(int key, String roomID) {
        new FeedbackManager().getOfflineMsgNum(key, roomID);
    }

    public void pushAdEvent(int key, String params) {
        // Looks the class up by name first, so the AdmobileManager call is skipped when that class
        // is absent at run time.
        if (ClassUtils.isClassExist("com.lanveria.ad.AdmobileManager")) {
            AdmobileManager.getInstance().pushEvent(params);
        }
    }
}
