/*
 * Puts Lua's text on the clipboard and replies to Lua once it is set.
 */
package com.lanveria.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.lanveria.context.ContextManager;
import com.lanveria.entity.luaManager.LuaCallManager;

public class ClipboardUtil {
    /** Copies params (the text) to the clipboard and replies "1". */
    public static void copy(final int key, final String params) {
        final Context context = ContextManager.getInstance().getContext();
        // The clipboard is set on the UI thread, so Lua hears "1" only after it is set, not when
        // copy returns.
        ContextManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("text", params));
                LuaCallManager.callLua(key, "1");
            }
        });
    }
}
