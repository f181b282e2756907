package com.lanveria.login;

import com.lanveria.utils.GameSetting;

public class LoginUtil {
    /** The login guid, sent back as the auth head of the automatic login (SystemInfo.getAuthHead). */
    public static void saveGuid(String guid) {
        GameSetting.putString("guid", guid);
    }
}
