package com.lanveria.gameString;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's texts, handed over by Lua (GameStringManager.initString). A key not handed over yet
 * comes back as itself.
 */
public class GameString {
    static final Map<String, String> STRINGS = new HashMap<String, String>();

    public static String getString(String key) {
        synchronized (STRINGS) {
            String value = STRINGS.get(key);
            return value != null ? value : key;
        }
    }
}
