// Stand-in for the cocos2d-x Lua<->Java bridge and for the game's Lua scripts. Lua calls Java
// through callStaticMethod (the scripts call the game's LuaCallManager entry with the method
// name, the reply key and the JSON params); Java replies through callLuaFunctionWithString,
// which prints each reply as one line "key payload" (the scripts' side of the call); the back
// key the engine's view takes prints as "lua key back".
// There is no separate GL thread: calls run on the caller's thread.
package org.cocos2dx.lib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Cocos2dxLuaJavaBridge {
    /** The class and static method the game's Lua scripts call for every Java job. */
    public static final String LUA_ENTRY_CLASS = "com.lanveria.entity.luaManager.LuaCallManager";
    public static final String LUA_ENTRY_METHOD = "callJava";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println(luaFunctionId + " " + value);
        return 0;
    }

    /** The engine hands the back key to the scripts' key listener, which prints it. */
    public static void onKeyBack() {
        System.out.println("lua key back");
    }

    /** A Lua script's call: method name, reply key, JSON params. */
    public static void callLua2Java(String method, int key, String params) throws Exception {
        callStaticMethod(LUA_ENTRY_CLASS, LUA_ENTRY_METHOD,
                new Class<?>[]{String.class, int.class, String.class}, method, key, params);
    }

    public static Object callStaticMethod(String className, String methodName, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName(className).getMethod(methodName, types);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }
}
