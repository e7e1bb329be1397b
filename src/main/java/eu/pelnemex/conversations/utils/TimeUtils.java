package eu.pelnemex.conversations.utils;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats times for display.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Date and time of a timestamp in milliseconds, in the device's format. 0 (no last-seen time,
     * as for the own profile) is shown as now.
     */
    public static String formatTimestamp(Context context, long timestamp) {
        long time = timestamp > 0 ? timestamp : System.currentTimeMillis();
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
