package com.lanveria.facebook;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook login, share and invite for Lua. Each answer goes to the caller's key as JSON with
 * "result" 1 (success), 2 (canceled) or 3 (failure, with "msg"); a login adds "token" and
 * "userId", a share "postId" and an invite "requestId".
 */
public class FacebookManager {
    private static FacebookManager INSTANCE;

    public static synchronized FacebookManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookManager();
        }
        return INSTANCE;
    }

    public void login(final int key, String params) {
        LoginManager.getInstance().logInWithReadPermissions(ContextManager.getInstance().getActivity(),
                Arrays.asList("public_profile"), new FacebookCallback<AccessToken>() {
                    @Override
                    public void onSuccess(AccessToken token) {
                        reply(key, 1, "token", token.getToken(), "userId", token.getUserId());
                    }

                    @Override
                    public void onCancel() {
                        reply(key, 2);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        reply(key, 3, "msg", error.getMessage());
                    }
                });
    }

    /**
     * params is a JSON object whose "url" is the link shared. Malformed JSON is only logged.
     */
    public void share(int key, String params) {
        ShareDialog dialog = new ShareDialog(ContextManager.getInstance().getActivity());
        dialog.registerCallback(callback(key, "postId"));
        try {
            dialog.show(new JSONObject(params).optString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * params is a JSON object whose "message" goes with the request. Malformed JSON is only
     * logged.
     */
    public void invite(int key, String params) {
        GameRequestDialog dialog = new GameRequestDialog(ContextManager.getInstance().getActivity());
        dialog.registerCallback(callback(key, "requestId"));
        try {
            dialog.show(new JSONObject(params).optString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private FacebookCallback<String> callback(final int key, final String idName) {
        return new FacebookCallback<String>() {
            @Override
            public void onSuccess(String id) {
                reply(key, 1, idName, id);
            }

            @Override
            public void onCancel() {
                reply(key, 2);
            }

            @Override
            public void onError(FacebookException error) {
                reply(key, 3, "msg", error.getMessage());
            }
        };
    }

    /**
     * nameValues holds the reply's other keys, each followed by its value.
     */
    private void reply(int key, int result, String... nameValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            for (int i = 0; i < nameValues.length; i += 2) {
                json.put(nameValues[i], nameValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LuaCallManager.callLua(key, json.toString());
    }
}
