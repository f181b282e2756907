package com.lanveria.customer.service.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

public class ChatTimeFormatTest {

    private static java.util.Date at(int yearsAgo, int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -yearsAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        if (daysAgo > 0 && c.get(Calendar.DAY_OF_YEAR) > daysAgo) {
            c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        } else if (daysAgo > 0) {
            c.add(Calendar.DAY_OF_YEAR, daysAgo);
        }
        return c.getTime();
    }

    @Test
    public void todayShowsTimeEarlierAddsDate() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("14:05", ChatTimeFormat.formatChatTime(null, at(0, 0, 14, 5), true));
            assertEquals("2:05 PM", ChatTimeFormat.formatChatTime(null, at(0, 0, 14, 5), false));
            assertTrue(ChatTimeFormat.formatChatTime(null, at(0, 1, 9, 30), true).matches("\\d\\d-\\d\\d 09:30"));
            assertTrue(ChatTimeFormat.formatChatTime(null, at(1, 0, 9, 30), true).matches("\\d{4}-\\d\\d-\\d\\d 09:30"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void within30SecondsEitherOrder() {
        assertTrue(ChatTimeFormat.isWithin30Seconds(100000, 129999));
        assertTrue(ChatTimeFormat.isWithin30Seconds(129999, 100000));
        assertFalse(ChatTimeFormat.isWithin30Seconds(100000, 130000));
    }
}
