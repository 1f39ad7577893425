/*
 * Decides once per UTC calendar day whether a heartbeat is due, either per SDK name or for one
 * shared global key. It records the day as soon as it answers yes, so a second check on the same
 * day returns false. Both public checks are synchronized and funnel into one private comparison.
 */
package com.google.firebase.s;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Heartbeat storage: the UTC day each heartbeat was last sent, kept in SharedPreferences. A
 * heartbeat is due once a day.
 */
public class g_2 {
    /**
     * An SDK named "global" shares this key, and with it the day of the global heartbeat.
     */
    private static final String GLOBAL = "global";

    private final SharedPreferences a;

    private g_2(Context context) {
        a = context.getSharedPreferences("heartbeat_days", Context.MODE_PRIVATE);
    }

    public static g_2 a(Context context) {
        return new g_2(context);
    }

    /**
     * Whether this SDK's heartbeat is due at now; a due one is recorded as sent.
     */
    public synchronized boolean d(String sdkName, long now) {
        return b(sdkName, now);
    }

    /**
     * Whether the global heartbeat is due at now; a due one is recorded as sent.
     */
    public synchronized boolean c(long now) {
        return b(GLOBAL, now);
    }

    private boolean b(String key, long now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String day = format.format(new Date(now));
        // Example: a check at 23:59 UTC records that date; a check two minutes later falls on the
        // next UTC day and returns true again, whatever the device's local zone is.
        if (day.equals(a.getString(key, null))) {
            return false;
        }
        a.edit().putString(key, day).apply();
        return true;
    }
}
