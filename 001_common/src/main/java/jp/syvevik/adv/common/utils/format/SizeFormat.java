/*
 * Turns a byte count into a string in B, K, M or G, using powers of 1024. The format method picks
 * the largest unit the size reaches. Each formatX method divides by its unit with BigDecimal,
 * rounds down to maxFractionDigits places, formats the result with a Japanese-locale number format
 * and appends the unit letter.
 */
package jp.syvevik.adv.common.utils.format;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * サイズ用 Formatter
 * 
 *
 */
public final class SizeFormat {

    /** B定数 */
    private static final long B = 1L;

    /** K定数 */
    private static final long K = 1024L;

    /** M定数 */
    private static final long M = 1024L * 1024L;

    /** G定数 */
    private static final long G = 1024L * 1024L * 1024L;

    /** B単位文字列 */
    private static final String UNIT_B = "B";

    /** K単位文字列 */
    private static final String UNIT_K = "K";

    /** M単位文字列 */
    private static final String UNIT_M = "M";

    /** G単位文字列 */
    private static final String UNIT_G = "G";

    /** フォーマッター */
    private final NumberFormat format;

    /** 小数点以下桁数  */
    private final int maxFractionDigits;

    /**
     * 小数点以下2桁のコンストラクター
     */
    public SizeFormat() {
        this(2);
    }

    /**
     * コンストラクター
     */
    public SizeFormat(int maxFractionDigits) {
        // The same digit count sets both the division scale and the formatter's display limit, so
        // the two agree.
        this.maxFractionDigits = maxFractionDigits;
        this.format = NumberFormat.getNumberInstance(Locale.JAPAN);
        this.format.setParseIntegerOnly(false);
        this.format.setMaximumFractionDigits(maxFractionDigits);
    }

    // ------------------------------------------------------------------------

    public synchronized String format(final long size) {
        // For example, 1536 is at least K but below M, so it goes to formatK and gives 1.5K. Sizes
        // below K, negatives included, go to formatB.
        if (size < K) {
            return formatB(size);
        } else if (size < M) {
            return formatK(size);
        } else if (size < G) {
            return formatM(size);
        } else {
            return formatG(size);
        }
    }

    public synchronized String formatB(final long size) {
        BigDecimal bd = BigDecimal.valueOf(size);
        // Dividing by 1 only sets the scale, so bytes print as whole numbers, for example 512
        // gives 512B.
        bd = bd.divide(BigDecimal.valueOf(B), maxFractionDigits, BigDecimal.ROUND_FLOOR);
        return format.format(bd) + UNIT_B;
    }

    public synchronized String formatK(final long size) {
        BigDecimal bd = BigDecimal.valueOf(size);
        // ROUND_FLOOR rounds toward negative infinity. 1535/1024 is about 1.499, so with two
        // digits it becomes 1.49K, not 1.5K.
        bd = bd.divide(BigDecimal.valueOf(K), maxFractionDigits, BigDecimal.ROUND_FLOOR);
        return format.format(bd) + UNIT_K;
    }

    public synchronized String formatM(final long size) {
        BigDecimal bd = BigDecimal.valueOf(size);
        bd = bd.divide(BigDecimal.valueOf(M), maxFractionDigits, BigDecimal.ROUND_FLOOR);
        return format.format(bd) + UNIT_M;
    }

    public synchronized String formatG(final long size) {
        BigDecimal bd = BigDecimal.valueOf(size);
        bd = bd.divide(BigDecimal.valueOf(G), maxFractionDigits, BigDecimal.ROUND_FLOOR);
        // G is the largest unit, so very large sizes show as large G counts with grouping. For
        // example, 2^40 bytes gives 1,024G.
        return format.format(bd) + UNIT_G;
    }
}
