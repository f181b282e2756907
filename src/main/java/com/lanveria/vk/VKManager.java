package com.lanveria.vk;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VK login for Lua. The SDK is initialised here (its VKInitProvider is not in the manifest). The VK
 * app or the SDK's login page answers through the activity result; the caller's key gets
 * {"result":1,"token","userId"} on success, otherwise "result" 2 (canceled) or 3 (failure) with
 * the SDK's error "code".
 */
public class VKManager {
    private static VKManager INSTANCE;
    /**
     * The key of the latest login; its answer goes there.
     */
    private int replyKey;

    private VKManager() {
        VK.initialize(ContextManager.getInstance().getContext());
        Cocos2dxHelper.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                return VK.onActivityResult(requestCode, resultCode, data, new VKAuthCallback() {
                    @Override
                    public void onLogin(VKAccessToken token) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("result", 1);
                            json.put("token", token.getAccessToken());
                            json.put("userId", token.getUserId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LuaCallManager.callLua(replyKey, json.toString());
                    }

                    @Override
                    public void onLoginFailed(int errorCode) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("result", errorCode == AUTH_CANCELED ? 2 : 3);
                            json.put("code", errorCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LuaCallManager.callLua(replyKey, json.toString());
                    }
                });
            }
        });
    }

    public static synchronized VKManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VKManager();
        }
        return INSTANCE;
    }

    public void login(final int key) {
        replyKey = key;
        VK.login(ContextManager.getInstance().getActivity());
    }
}
