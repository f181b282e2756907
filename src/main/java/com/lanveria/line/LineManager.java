package com.lanveria.line;

import android.app.Activity;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.fbmarketvn.R;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.api.LineApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LINE login, logout and share for Lua. Each answer goes to the caller's key as JSON with
 * "result" 1 (success) or 3 (failure, with "msg"); a login adds "token".
 */
public class LineManager {
    private static LineManager INSTANCE;
    private LineApiClient mClient;

    public static synchronized LineManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LineManager();
        }
        return INSTANCE;
    }

    private LineApiClient getClient() {
        if (mClient == null) {
            mClient = new LineApiClient(ContextManager.getInstance().getContext().getString(R.string.line_channel_id));
        }
        return mClient;
    }

    public void login(int key, String params) {
        reply(key, getClient().login(ContextManager.getInstance().getActivity()), "token");
    }

    public void logout(int key, String params) {
        reply(key, getClient().logout(), null);
    }

    /**
     * params is a JSON object whose "text" is shared. Malformed JSON is only logged.
     */
    public void share(int key, String params) {
        Activity activity = ContextManager.getInstance().getActivity();
        try {
            reply(key, getClient().share(activity, new JSONObject(params).optString("text")), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reply(int key, LineApiResponse<?> response, String dataName) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", response.isSuccess() ? 1 : 3);
            if (!response.isSuccess()) {
                json.put("msg", response.getErrorMessage());
            } else if (dataName != null) {
                json.put(dataName, response.getResponseData());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCallManager.callLua(key, json.toString());
    }
}
