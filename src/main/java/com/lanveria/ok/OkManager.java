package com.lanveria.ok;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.fbmarketvn.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;

/**
 * OK (Odnoklassniki) login for Lua. The answer goes to the caller's key as JSON: on success the
 * SDK's answer with "result" 1 added, on failure {"result":3,"msg":error}.
 */
public class OkManager {
    private static OkManager INSTANCE;

    public static synchronized OkManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OkManager();
        }
        return INSTANCE;
    }

    public void login(final int key) {
        String appId = ContextManager.getInstance().getContext().getString(R.string.ok_app_id);
        Odnoklassniki.createInstance(appId).requestAuthorization(ContextManager.getInstance().getActivity(), new OkListener() {
            @Override
            public void onSuccess(JSONObject json) {
                reply(key, json, 1);
            }

            @Override
            public void onError(String error) {
                JSONObject json = new JSONObject();
                try {
                    json.put("msg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                reply(key, json, 3);
            }
        });
    }

    private void reply(int key, JSONObject json, int result) {
        try {
            json.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCallManager.callLua(key, json.toString());
    }
}
