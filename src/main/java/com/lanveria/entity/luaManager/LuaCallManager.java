package com.lanveria.entity.luaManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The Java side of the Lua bridge. Lua calls {@link #callJava} with a method name, the key its
 * reply callback is registered under and a string payload; the handler's public method of that
 * name, taking (int, String), runs. Replies go back through {@link #callLua}.
 */
public class LuaCallManager {
    private static LuaCallManager INSTANCE;
    private Object mHandler;

    public static synchronized LuaCallManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LuaCallManager();
        }
        return INSTANCE;
    }

    public void setHandler(Object handler) {
        mHandler = handler;
    }

    /**
     * Entry called from Lua. getMethod also finds the methods a handler inherits.
     */
    public static void callJava(String method, int key, String params) {
        Object handler = getInstance().mHandler;
        try {
            Method m = handler.getClass().getMethod(method, int.class, String.class);
            m.invoke(handler, key, params);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the payload to the Lua function registered under key. Negative keys are fixed
     * channels; the payload may be null or empty.
     */
    public static void callLua(int key, String payload) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(key, payload);
    }
}
