/*
 * Formats dates as local-time text. A new SimpleDateFormat is built on every call, since that
 * class is not thread-safe, and Locale.US keeps the digits ASCII whatever the device locale.
 */
package cn.renrador.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * "yyyy-MM-dd HH:mm:ss" in local time; a null date gives "".
     */
    public static String date2String(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
