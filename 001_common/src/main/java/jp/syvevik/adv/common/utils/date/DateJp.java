package jp.syvevik.adv.common.utils.date;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 日本話初期日付データ操作実装クラス
 *
 */
public final class DateJp implements Serializable {

    private static final long serialVersionUID = 834940615513588852L;

    /** デフォルト年月日区切り */
    public static final char DEFAULT_DELIMITER = '-';

    /** 元号 */
    private final DateJpEra era;

    /** データ */
    private final Calendar calendar ;

    /** 年月日区切り */
    private char delimiter = DEFAULT_DELIMITER;

    /**
     * コンストラクター
     *
     * @param date
     */
    public DateJp(final Date date) {
        if (date == null) {
            throw new IllegalArgumentException("invalid parameter date");
        }
        // The era is derived from the date, not taken from the caller, so valueOf(Showa, ...) with
        // a year beyond Showa's range yields a DateJp of a later era.
        this.era = getEra(date);
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(date);
    }

    /**
     * 日付初期日付をdateクラスに変換する
     */
    public Date toDate() {
        return this.calendar.getTime();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getYear());
        sb.append(getDelimiter());
        // Calendar months are 0-based, so 1 is added for display. The output is not zero-padded;
        // for example, Heisei 1-1-8 prints as "1-1-8".
        sb.append(getMonth() + 1);
        sb.append(getDelimiter());
        sb.append(getDayOfMonth());
        return sb.toString();
    }

    /**
     * Equality compares the era and the full Calendar, including time of day and time zone, not
     * just year, month and day. The delimiter is ignored.
     */
    public boolean equals(final Object obj) {
        boolean r = false;
        if (obj != null) {
            if (obj instanceof DateJp) {
                final DateJp rhs = (DateJp)obj;
                r = new EqualsBuilder()
                    .append(this.era, rhs.era)
                    .append(this.calendar, rhs.calendar)
                    .isEquals();
            }
        }
        return r;
    }

    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(this.era).append(this.calendar).toHashCode();
    }

    // ------------------------------------------------------------------------

    /**
     * 元号の取得
     *
     * @return 元号
     */
    public DateJpEra getEra() {
        return this.era;
    }

    /**
     * 年数の取得
     *
     * @return 年数
     */
    public int getYear() {
        // Western has no minimum date, so getMinYear gives 0 and the Gregorian year is returned
        // unchanged.
        final int year = this.calendar.get(Calendar.YEAR);
        final int minYear = getMinYear(era);
        if (minYear == 0) {
            return year - minYear;
        } else {
            // Era years are 1-based: a date in the same Gregorian year as the era's minimum date
            // is year 1. For example, Heisei starts in 1989, so 1990 gives 1990 - 1989 + 1 = 2.
            return year - minYear + 1;
        }
    }

    /**
     * 月数の取得
     *
     * @return 月数
     */
    public int getMonth() {
        return this.calendar.get(Calendar.MONTH);
    }

    /**
     * その月の何日目の取得
     *
     * @return その月の何日目の取得
     */
    public int getDayOfMonth() {
        return this.calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 年月日区切りの取得
     *
     * @return 年月日区切り
     */
    public char getDelimiter() {
        return this.delimiter;
    }

    /**
     * 年月日区切りの設定
     *
     * @param delimiter 年月日区切り
     */
    public void setDelimiter(final char delimiter) {
        this.delimiter = delimiter;
    }

    // ------------------------------------------------------------------------

    /**
     * 文字列をDateJpに変換する
     * format = yyyy-MM-dd<br>
     * (年数-月数-その月の何日目<br>
     * その月の何日目を指定する場合、範囲は1～31)
     *
     * 例：
     * DateJp.valueOf(DateJpEra.Heisei, "1-1-8", '-');
     *
     * @param era 元号
     * @param date 文字列
     *
     * @return DateJp
     */
    public static DateJp valueOf(final DateJpEra era, final String date) {
        if (era == null) {
            throw new IllegalArgumentException("invalid parmeter era");
        }
        return valueOf(era, date, DEFAULT_DELIMITER);
    }

    /**
     * 文字列をDateJpに変換する
     * format = yyyy-MM-dd<br>
     * (年数-月数-その月の何日目<br>
     * その月の何日目を指定する場合、範囲は1～31)
     *
     * 例：
     * DateJp.valueOf(DateJpEra.Heisei, "1-1-8", '-');
     *
     * @param era 元号
     * @param date 文字列
     * @param delimiter 文字列の指定区切り
     *
     * @return DateJp
     */
    public static DateJp valueOf(
        final DateJpEra era,
        final String date,
        final char delimiter
    ) {
        if (era == null) {
            throw new IllegalArgumentException("invalid parmeter era");
        }
        try {
            // Any failure here is rethrown as IllegalArgumentException. This covers a null string,
            // fewer than three parts, non-numeric text, and the range checks in the int overload.
            // The delimiter is quoted, so a character such as '.' or '|' splits as a literal.
            final String[] array = date.split(Pattern.quote(String.valueOf(delimiter)));
            final int year = Integer.valueOf(array[0]);
            // The month in the string is 1-based, but Calendar months are 0-based.
            final int month = Integer.valueOf(array[1]) - 1;
            final int dayOfMonth = Integer.valueOf(array[2]);
            return valueOf(era, year, month, dayOfMonth);
        } catch (final Exception e) {
            throw new IllegalArgumentException(
                "invalid parameter date: " + date
            );
        }
    }

    /**
     * 年数、月数、その月の何日目をDateJpに標準化する
     *
     * @param era 元号
     * @param year 年数
     * @param month 月数
     * @param dayOfMonth その月の何日目
     *
     * @return DateJp
     */
    public static DateJp valueOf(
        final DateJpEra era,
        int year,
        int month,
        int dayOfMonth
    ) {
        if (era == null) {
            throw new IllegalArgumentException("invalid parmeter era");
        }
        // 西暦年チェック
        if (year < 1) {
            throw new IllegalArgumentException("invalid parameter year");
        }
        // 月数チェック
        if (month < 0 || month > 11) {
            throw new IllegalArgumentException("invalid parameter month");
        }
        // (その月の)何日目の範囲チェック
        // TODO: (その月の)何日目のチェックはまだ厳格じゃない
        if (dayOfMonth < 1 || dayOfMonth > 31) {
            throw new IllegalArgumentException("invalid parameter month");
        }
        // 西暦年取得
        if (era != DateJpEra.Western) {
            // This is the inverse of getYear. For example, Heisei year 2 gives 2 + 1989 - 1 =
            // 1990. The year is not checked against the era's end date, so an out-of-range era
            // year still builds a date, and the constructor then picks whichever era actually
            // contains it.
            year = year + getMinYear(era) - 1;
        }
        final Date date = DateTimeUtils.valueOf(year, month, dayOfMonth);
        return new DateJp(date);
    }

    //-------------------------------------------------------------------------

    /**
     * 元号毎の最小データの西暦を取得する
     *
     * @param era 元号
     *
     * @return 西暦年
     */
    private static int getMinYear(final DateJpEra era) {
        // A null minimum date means the era has no lower bound; this currently applies only to
        // Western.
        if (era.getMinDate() == null) {
            return 0;
        } else {
            return DateTimeUtils.getYear(era.getMinDate());
        }
    }

    /**
     * 指定された日付から、元号を取得する
     *
     * @param date Date
     *
     * @return 元号
     */
    private static DateJpEra getEra(final Date date) {
        DateJpEra r = DateJpEra.Western;
        // Eras are checked in declaration order, and the first one containing the date wins. Dates
        // before Meiji, or otherwise in no era, stay Western.
        for (final DateJpEra era: DateJpEra.values()) {
            if (era != DateJpEra.Western) {
                if (era.contains(date)) {
                    r = era;
                    break;
                }
            }
        }
        return r;
    }

}
