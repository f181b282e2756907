package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import java.util.HashMap;
import java.util.Map;

/**
 * Display text of chat messages: the server's escapes are resolved, and the spannable built for
 * each text is kept until the chat is released.
 */
public class ConversationCache {

    private static final Map<String, Spannable> spannables = new HashMap<String, Spannable>();

    /**
     * Line breaks sent as &lt;br&gt; become new lines and HTML entities their characters:
     * "a&lt;b&gt;&amp;c<br>d" gives "a<b>&c" and "d" on two lines. Null gives "".
     */
    public static String resolveMessageText(Context context, String msg) {
        if (msg == null) {
            return "";
        }
        return msg.replaceAll("(?i)<br\\s*/?>", "\n")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    public static String formatText(Context context, String text) {
        return resolveMessageText(context, text);
    }

    public static synchronized Spannable toSpannable(Context context, CharSequence text) {
        String key = text == null ? "" : text.toString();
        Spannable spannable = spannables.get(key);
        if (spannable == null) {
            spannable = new SpannableString(key);
            spannables.put(key, spannable);
        }
        return spannable;
    }

    public static synchronized void clear() {
        spannables.clear();
    }
}
