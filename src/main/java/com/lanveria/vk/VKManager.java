package com.lanveria.vk;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VK login for Lua. The answer goes to the caller's key as JSON: {"result":1,"token","userId"}
 * on success, otherwise "result" 2 (canceled) or 3 (failure) with the SDK's error "code".
 */
public class VKManager {
    private static VKManager INSTANCE;

    public static synchronized VKManager getsInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VKManager();
        }
        return INSTANCE;
    }

    public void login(final int key) {
        VK.login(ContextManager.getInstance().getActivity(), new VKAuthCallback() {
            @Override
            public void onLogin(String accessToken, int userId) {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", 1);
                    json.put("token", accessToken);
                    json.put("userId", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LuaCallManager.callLua(key, json.toString());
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
                LuaCallManager.callLua(key, json.toString());
            }
        });
    }
}
