package com.pelvero.jni.notification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /**
     * The time as "yyyy-MM-dd HH:mm:ss" in the local time zone.
     */
    public static String millisecond2TimeString(long millisecond) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millisecond));
    }
}
