/*
 * Runs an OK login for Lua and returns its token or error. Building the singleton creates the SDK
 * instance from string resources and registers one activity-result listener. login records the Lua
 * key and starts the SDK's authorization; when the result comes back the listener hands it to the
 * SDK, whose callback picks the result code, and reply calls Lua on the recorded key.
 */
package com.lanveria.ok;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.fbmarketvn.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkAuthListener;
import ru.ok.android.sdk.util.OkAuthType;
import ru.ok.android.sdk.util.OkScope;

/**
 * OK (Odnoklassniki) login for Lua. The SDK's login activity answers through the activity result;
 * the caller's key gets {"result":1,"token"} on success, 2 (cancelled) or 3 (failure) with the
 * SDK's "msg".
 */
public class OkManager {
    private static OkManager INSTANCE;
    /**
     * Created once in the constructor from the app id and key resources; used both to start login
     * and to read its result.
     */
    private final Odnoklassniki odnoklassniki;
    /**
     * The key of the latest login; its answer goes there.
     */
    private int replyKey;

    private OkManager() {
        Context context = ContextManager.getInstance().getContext();
        odnoklassniki = Odnoklassniki.createInstance(context, context.getString(R.string.ok_app_id),
                context.getString(R.string.ok_app_key));
        Cocos2dxHelper.addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // The SDK decides whether the result belongs to it; its answer is returned so
                // results with other codes stay unhandled here.
                return odnoklassniki.onAuthActivityResult(requestCode, resultCode, data, new OkAuthListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Only the access token is forwarded; optString gives an empty string when
                        // it is missing.
                        reply(1, "token", json.optString("access_token"));
                    }

                    @Override
                    public void onCancel(String error) {
                        reply(2, "msg", error);
                    }

                    @Override
                    public void onError(String error) {
                        reply(3, "msg", error);
                    }
                });
            }
        });
    }

    public static synchronized OkManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OkManager();
        }
        return INSTANCE;
    }

    public void login(final int key) {
        // Set before the request so the later callback knows where to reply; a second login before
        // the first answers takes over the key.
        replyKey = key;
        odnoklassniki.requestAuthorization(ContextManager.getInstance().getActivity(),
                ContextManager.getInstance().getContext().getString(R.string.ok_redirect_uri), OkAuthType.ANY, OkScope.VALUABLE_ACCESS);
    }

    private void reply(int result, String name, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            json.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCallManager.callLua(replyKey, json.toString());
    }
}
