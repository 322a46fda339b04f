/*
 * Defines the Japanese eras, each with a display name and an inclusive date range built through
 * DateTimeUtils.valueOf with zero-based months, so (1868, 0, 1) is January 1. Western has no
 * bounds and Reiwa has no upper bound. The contains method checks a date against these bounds and
 * treats a null bound as open on that side.
 */
package jp.syvevik.adv.common.utils.date;

import java.util.Date;

/**
 * 日本話で利用される元号を各元号の指定範囲を含めて設計する
 *
 */
public enum DateJpEra {

    /**
     * 西暦
     * 期間無制限
     */
    Western(
        "西暦",
        null,
        null
    ),

    /**
     * 明治
     * 期間：
     * 1868年1月1日～1912年7月30日
     */
    Meiji(
        "明治",
        DateTimeUtils.valueOf(1868, 0, 1),
        DateTimeUtils.valueOf(1912, 6, 30)
    ),

    /**
     * 大正
     * 期間：
     * 1912年7月31日～1926年12月25日
     */
    Taisho(
        "大正",
        DateTimeUtils.valueOf(1912, 6, 31),
        DateTimeUtils.valueOf(1926, 11, 25)
    ),

    /**
     * 昭和
     * 期間：
     * 1926年12月26日～1989年1月7日
     */
    Showa(
        "昭和",
        DateTimeUtils.valueOf(1926, 11, 26),
        DateTimeUtils.valueOf(1989, 0, 7)
    ),

    /**
     * 平成
     * 期間：
     * 1989年1月8日～2019年4月30日
     */
    Heisei(
        "平成",
        DateTimeUtils.valueOf(1989, 0, 8),
        DateTimeUtils.valueOf(2019, 3, 30)
    ),

    /**
     * 令和
     * 期間：
     * 2019年5月1日～
     */
    Reiwa(
        "令和",
        DateTimeUtils.valueOf(2019, 4, 1),
        null
    );

    //-------------------------------------------------------------------------

    /** 指定範囲最小Date */
    private final Date minDate;

    /** 指定範囲最大Date */
    private final Date maxDate;

    /** 元号表示名 */
    private final String displayName;

    /**
     * コンストラクター
     *
     * @param displayName 元号表示名
     * @param minDate 指定範囲最小Date
     * @param maxDate 指定範囲最大Date
     */
    private DateJpEra(
        final String displayName,
        final Date minDate,
        final Date maxDate
    ) {
        this.displayName = displayName;
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    //-------------------------------------------------------------------------

    /**
     * 指定範囲最小Dateを取得する
     *
     * @return 最小日付
     */
    public Date getMinDate() {
        return this.minDate;
    }

    /**
     * 指定範囲最大Dateを取得する
     *
     * @return 最大日付
     */
    public Date getMaxDate() {
        return this.maxDate;
    }

    /**
     * 元号名を取得する
     *
     * @return 元号漢字名
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * 本元号の指定期間に該当する各Dateを盛んでするかチェック
     *
     * @param date チェック対象Date
     *
     * @return true 指定期間に含む、false 含まれない
     */
    public boolean contains(final Date date) {
        // A null date is reported as outside every era, Western included, instead of throwing.
        if (date == null) {
            return false;
        }
        // The bound checks below compare the result of DateTimeUtils.date, not the argument
        // itself.
        final Date target = DateTimeUtils.date(date);
        // Both bounds are inclusive, because before and after return false on equality. For
        // Heisei, a target equal to the 1989-01-08 bound counts as Heisei. A null minDate skips
        // this check, so Western with both bounds null contains every non-null date.
        if (getMinDate() != null) {
            if (target.before(getMinDate())) {
                return false;
            }
        }
        // Reiwa's maxDate is null, so every target on or after its start date stays inside it.
        if (getMaxDate() != null) {
            if (target.after(getMaxDate())) {
                return false;
            }
        }
        return true;
    }

}
