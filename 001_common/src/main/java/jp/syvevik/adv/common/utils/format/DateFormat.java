/*
 * Formats Long millisecond values, java.util.Date and java.sql.Date with one SimpleDateFormat,
 * using "yyyy/MM/dd" by default. setPattern and the three format methods are synchronized on the
 * instance, because SimpleDateFormat is not thread-safe. A null input gives an empty string.
 */
package jp.syvevik.adv.common.utils.format;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date、Sql.Date用Formatter
 * 
 *
 */
public final class DateFormat {

    /** デフォルトフォーマット */
    private static final String DEFAULT_PATTERN = "yyyy/MM/dd";

    /** フォーマッター */
    private SimpleDateFormat format;

    /**
     * コンストラクター
     */
    public DateFormat() {
        this(DEFAULT_PATTERN);
    }

    /**
     * コンストラクター
     *
     */
    public DateFormat(final String pattern) {
        // A null or empty pattern is rejected here. A malformed pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException.
        if (pattern != null && !pattern.equals("")) {
            this.format = new SimpleDateFormat(pattern);
        } else {
            throw new IllegalArgumentException(
                "parameter pattern can not be null or empty"
            );
        }
    }

    /**
     * フォーマットの設定を行う
     *
     * @param pattern フォーマットパターン
     */
    public synchronized void setPattern(final String pattern) {
        if (pattern != null && !pattern.equals("")) {
            // Replaces the formatter, so format calls that start after this use the new pattern.
            this.format = new SimpleDateFormat(pattern);
        } else {
            throw new IllegalArgumentException(
                "parameter pattern can not be null or empty"
            );
        }
    }

    /**
     * 日付をフォーマットする
     *
     * @param date 日付
     *
     * @return フォーマット後の日付
     */
    public synchronized String format(final Long date) {
        if (date == null) {
            return "";
        } else {
            // The Long is read as milliseconds since the epoch. For example, 0 gives 1970/01/01
            // when the default time zone is UTC.
            return format.format(new Date(date));
        }
    }

    /**
     * 日付をフォーマットする
     *
     * @param date 日付
     *
     * @return フォーマット後の日付
     */
    public synchronized String format(final Date date) {
        if (date == null) {
            return "";
        } else {
            return format.format(date);
        }
    }

    /**
     * 日付をフォーマットする
     *
     * @param date 日付
     *
     * @return フォーマット後の日付
     */
    public synchronized String format(final java.sql.Date date) {
        if (date == null) {
            return "";
        } else {
            // java.sql.Date is a subclass of java.util.Date, so it is formatted with the same
            // pattern.
            return format.format(date);
        }
    }

}
