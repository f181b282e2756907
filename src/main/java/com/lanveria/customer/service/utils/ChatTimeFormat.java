package com.lanveria.customer.service.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Row timestamps of the chat list.
 */
public class ChatTimeFormat {

    /**
     * Today only the time ("14:05", or "2:05 PM" without the 24-hour clock), earlier this year
     * the month and day before it ("03-18 14:05"), other years the full date.
     */
    public static String formatChatTime(Context context, Date date, boolean use24h) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String time = use24h ? "HH:mm" : "h:mm a";
        String pattern;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd " + time;
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd " + time;
        } else {
            pattern = time;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * True when the two times (ms) are less than 30 seconds apart, in either order.
     */
    public static boolean isWithin30Seconds(long time, long otherTime) {
        return Math.abs(time - otherTime) < 30 * 1000;
    }
}
