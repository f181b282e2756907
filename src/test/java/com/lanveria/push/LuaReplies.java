package com.lanveria.push;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanveria.texas.poker.login.PokerActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Starts the game under Robolectric, makes Lua's calls and reads the replies Java sends to Lua. */
public class LuaReplies {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static PrintStream tee;

    public static ActivityController<PokerActivity> start() {
        final PrintStream console = System.out;
        if (console != tee) {
            tee = new PrintStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    OUT.write(b);
                    console.write(b);
                }
            }, true);
            System.setOut(tee);
        }
        OUT.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<PokerActivity> game = Robolectric.buildActivity(PokerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    public static void call(String method, int key, String params) throws Exception {
        Cocos2dxLuaJavaBridge.callLua2Java(method, key, params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last payload sent to key, waiting up to 5 s for one. */
    public static String reply(int key) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            String found = null;
            for (String line : OUT.toString().split("\n")) {
                if (line.startsWith(key + " ")) {
                    found = line.substring((key + " ").length());
                }
            }
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
