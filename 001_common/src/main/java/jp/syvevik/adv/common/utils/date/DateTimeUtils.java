/*
 * Builds and takes apart Date values through a fresh Calendar in the default time zone for each
 * call. valueOf builds local midnight, date truncates by passing its fields back through valueOf,
 * and each getter reads one Calendar field.
 */
package jp.syvevik.adv.common.utils.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.syvevik.adv.common.utils.format.DateFormat;

/**
 * Date helpers in the local time zone; months are 0-based as in Calendar.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * Local midnight of the given day.
     */
    public static Date valueOf(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so the hour, minute, second and millisecond of the
        // result are zero rather than the current time.
        c.clear();
        // Calendar is lenient by default, so month 12 rolls into January of the next year and day
        // 0 into the last day of the previous month.
        c.set(year, month, dayOfMonth);
        return c.getTime();
    }

    /**
     * The date truncated to local midnight.
     */
    public static Date date(Date date) {
        Calendar c = calendar(date);
        return valueOf(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH);
    }

    public static int getDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public static int getHourOfDay(Date date) {
        return calendar(date).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        return calendar(date).get(Calendar.MINUTE);
    }

    public static int getSecond(Date date) {
        return calendar(date).get(Calendar.SECOND);
    }

    public static String format(Date date, String pattern) {
        return new DateFormat(pattern).format(date);
    }

    /**
     * Parses the text with the pattern; text that does not match throws IllegalArgumentException.
     */
    public static Date parse(String pattern, String text) {
        try {
            // A new SimpleDateFormat per call keeps each formatter to one thread; parse reads from
            // the start of the text and ignores anything after the match.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("failed to parse date: " + text + ", pattern: " + pattern, e);
        }
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}
