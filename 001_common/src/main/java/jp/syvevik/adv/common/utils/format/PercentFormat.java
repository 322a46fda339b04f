/*
 * Formats numbers as percentages with a Japanese-locale NumberFormat whose maximum number of
 * fraction digits is fixed at construction. Each format method is synchronized, because
 * NumberFormat is not thread-safe. The Float, Double and BigDecimal overloads return an empty
 * string for null, while the primitive overloads format directly.
 */
package jp.syvevik.adv.common.utils.format;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * %用Formatter
 * 
 *
 */
public final class PercentFormat {

    /** フォーマッター */
    private final NumberFormat format;

    /**
     * 小数点以下0桁
     */
    public PercentFormat() {
        this(0);
    }

    /**
     * 小数点以下の桁数設定
     * 
     * @param maxFractionDigits 小数点以下の桁数
     */
    public PercentFormat(final int maxFractionDigits) {
        // Only a negative count is rejected. Zero is allowed and is what the no-argument
        // constructor passes.
        if (maxFractionDigits < 0) {
            throw new IllegalArgumentException(
                "parameter maxFractionDigits must greater than zero"
            );
        }
        format = NumberFormat.getPercentInstance(Locale.JAPAN);
        // A percent instance multiplies by 100 before formatting, so 0.1234 with one fraction
        // digit gives 12.3%.
        format.setMaximumFractionDigits(maxFractionDigits);
        format.setParseIntegerOnly(false);
    }

    // ------------------------------------------------------------------------

    /**
     * float値をフォーマットする
     * 
     * @param f float値
     * 
     * @return フォーマット後文字列
     */
    public synchronized String format(final float f) {
        return format.format(f);
    }

    /**
     * double値をフォーマットする
     * 
     * @param d double値
     * 
     * @return フォーマット後文字列
     */
    public synchronized String format(final double d) {
        return format.format(d);
    }

    /**
     * float値をフォーマットする
     *
     * @param f float値
     *
     * @return フォーマット後文字列
     */
    public synchronized String format(final Float f) {
        if (f == null) {
            return "";
        } else {
            // A boxed Float is a Number, so this call goes through format(Object), which formats
            // it by its numeric value.
            return format.format(f);
        }
    }

    /**
     * double値をフォーマットする
     *
     * @param d double値
     *
     * @return フォーマット後文字列
     */
    public synchronized String format(final Double d) {
        if (d == null) {
            return "";
        } else {
            return format.format(d);
        }
    }

    /**
     * BigDecimal値をフォーマットする
     *
     * @param bd BigDecimal値
     *
     * @return フォーマット後文字列
     */
    public synchronized String format(final BigDecimal bd) {
        if (bd == null) {
            return "";
        } else {
            // A BigDecimal goes through the same NumberFormat, so the fraction-digit limit and
            // percent scaling apply to it too.
            return format.format(bd);
        }
    }

}
