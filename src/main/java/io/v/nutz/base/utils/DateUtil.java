/*
 * Formats the current local time, in the JVM's default zone, as a date string or a date-time
 * string.
 */
package io.v.nutz.base.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    // yyyy-MM-dd
    public static String getDate() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    // yyyy-MM-dd HH:mm:ss
    public static String getDateTime() {
        // HH is the 24-hour clock, so afternoon hours read 13 to 23.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
