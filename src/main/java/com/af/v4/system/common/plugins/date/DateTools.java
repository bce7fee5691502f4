/*
 * java.time helpers: the current time in a given pattern, and a reformat from the compact 14-digit
 * form to the dashed form.
 */
package com.af.v4.system.common.plugins.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具
 **/
public final class DateTools {
    public static String getNow(String pattern) {
        // Uses the system default time zone.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * yyyyMMddHHmmss 转为 yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(String dateTime) {
        // The input must match yyyyMMddHHmmss exactly, or parse throws DateTimeParseException.
        return LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
