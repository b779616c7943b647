/*
 * Both methods format the moment of the call with a fresh SimpleDateFormat, one to the second and
 * one with milliseconds and a numeric zone offset.
 */
package com.example.codot.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The current time as text, in the device's time zone. */
public class DateTimeUtils {
    public static String getCurrentLocalDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getCurrentLocalDateTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
    }
}
