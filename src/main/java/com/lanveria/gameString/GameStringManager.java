package com.lanveria.gameString;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GameStringManager {
    /**
     * params is a JSON object of key to text; it adds to (or replaces) the texts GameString serves.
     */
    public static void initString(String params) {
        try {
            JSONObject json = new JSONObject(params);
            synchronized (GameString.STRINGS) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    GameString.STRINGS.put(key, json.optString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
