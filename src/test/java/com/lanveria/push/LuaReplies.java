package com.lanveria.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

/**
 * Starts the game under Robolectric, makes Lua's calls and reads the replies Java sends to Lua
 * (standard output) and what a call logs to standard error, such as the exception of a call that
 * throws.
 */
public class LuaReplies {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();
    private static PrintStream out, err;
    private static ActivityController<PokerActivity> game;

    public static ActivityController<PokerActivity> start() {
        return start(null);
    }

    /** Starts the game with the launch intent, or the default one when null. */
    public static ActivityController<PokerActivity> start(Intent intent) {
        // Unclosed-resource reports come from the garbage collector at any time: kept out of errors().
        dalvik.system.CloseGuard.setReporter((message, allocationSite) -> { });
        capture();
        OUT.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        game = Robolectric.buildActivity(PokerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** Closes the game last started, as the app does when it leaves, unless it closed itself. */
    public static void stop() {
        if (!game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    private static void capture() {
        if (System.out != out) {
            out = tee(System.out, OUT);
            System.setOut(out);
        }
        if (System.err != err) {
            err = tee(System.err, ERR);
            System.setErr(err);
        }
    }

    private static PrintStream tee(final PrintStream console, final ByteArrayOutputStream copy) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                copy.write(b);
                console.write(b);
            }
        }, true);
    }

    /** Runs a Lua call and returns the replies printed for it. */
    public static String lua(String method, int key, String params) throws Exception {
        capture();
        OUT.reset();
        ERR.reset();
        Cocos2dxLuaJavaBridge.callLua2Java(method, key, params);
        shadowOf(Looper.getMainLooper()).idle();
        return printed();
    }

    /** The replies printed since the last call. */
    public static String printed() {
        return OUT.toString().trim();
    }

    /** What the last call and its work logged to standard error. */
    public static String errors() {
        return ERR.toString().trim();
    }

    /** The last payload sent to key, waiting up to 5 s for one while the main looper runs. */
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
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }
}
