/*
 * Formats the current time of day to the millisecond, with a new formatter on each call.
 */
package cn.com.garrovel.demo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * The time of day, as HH:mm:ss.SSS.
     */
    public static String getTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }
}
