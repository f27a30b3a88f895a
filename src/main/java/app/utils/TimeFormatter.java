/*
 * Formats times and durations for display: same-day times through DateUtils, a local-midnight
 * Calendar, and localized hour, minute and second duration text from plural resources.
 */
package app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.radio.online.fm.am.internet.R;

import java.text.DateFormat;
import java.util.Calendar;

public final class TimeFormatter {

    /**
     * DateUtils.formatSameDayTime shows only the time when time falls on the same day as now,
     * otherwise only the date; complete selects FULL styles, otherwise DEFAULT date and SHORT
     * time.
     */
    public static CharSequence formatSameDayTime(long time, long now, boolean complete) {
        return DateUtils.formatSameDayTime(time, now, complete ? DateFormat.FULL
                : DateFormat.DEFAULT, complete ? DateFormat.FULL : DateFormat.SHORT);
    }

    public static CharSequence formatSameDayTimeShort(long time, long now) {
        return formatSameDayTime(time, now, false);
    }

    public static CharSequence formatTimeAgo(long time) {
        return formatSameDayTimeShort(time, System.currentTimeMillis());
    }

    /**
     * Zeroing milliseconds through hour of day on the current time in the default time zone gives
     * the start of today.
     */
    public static Calendar getMidnightCalendar() {
        Calendar midnightCal = Calendar.getInstance();
        for (int field : new int[]{
                Calendar.MILLISECOND,
                Calendar.SECOND,
                Calendar.MINUTE,
                Calendar.HOUR_OF_DAY,
        })
            midnightCal.set(field, 0);
        return midnightCal;
    }

    /**
     * For 3,720,000 ms hours is 1 and minutes is 2, giving the hour text and minute text joined by
     * a space; 3,600,000 ms gives hour text only because minutes is 0; 45,000 ms has neither and
     * falls through to 45 seconds.
     */
    public static String formatDuration(Context context, final long durationMillis) {
        final int hours = (int) (durationMillis / DateUtils.HOUR_IN_MILLIS);
        final int minutes = (int) ((durationMillis - hours * DateUtils.HOUR_IN_MILLIS)
                / DateUtils.MINUTE_IN_MILLIS);
        String hoursStr = null;
        if (hours >= 1) {
            hoursStr = context.getResources()
                    .getQuantityString(R.plurals.ptext__x_hours, hours, hours);
        }
        String minutesStr = null;
        if (minutes != 0) {
            minutesStr = context.getResources()
                    .getQuantityString(R.plurals.ptext__x_minutes, minutes, minutes);
            if (hoursStr == null) {
                hoursStr = minutesStr;
            } else {
                hoursStr += " " + minutesStr;
            }
        }
        if (hoursStr == null || durationMillis < DateUtils.MINUTE_IN_MILLIS) {
            final int seconds = (int) (durationMillis / DateUtils.SECOND_IN_MILLIS);
            hoursStr = context.getResources()
                    .getQuantityString(R.plurals.ptext__x_seconds, seconds, seconds);
        }
        return hoursStr;
    }

}
