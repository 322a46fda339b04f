package jp.syvevik.adv.common.utils;

import java.math.BigDecimal;

/**
 * 算術ユーティリティクラス。<br/>
 * 
 */
public abstract class MathUtils {

    /**
     * 整数値の最大公約数(GCD:Greatest Common Divisor)を取得。<br/>
     * <p>
     * 負の値は絶対値として扱う。aが0の場合はbを返す。<br/>
     * </p>
     * 
     * @param a a
     * @param b b
     * @return abの最大公約数
     */
    public static int gcd(int a, int b) {
        // The recursion ends when a reaches 0; gcd(0, 0) is 0.
        if (a == 0) {
            return b;
        }
        // Integer.MIN_VALUE cannot be negated, so -a stays negative and this recursion never ends.
        if (a < 0) {
            return gcd(-a, b);
        }
        if (b < 0) {
            return gcd(a, -b);
        }
        // This is Euclid's algorithm: gcd(12, 18) becomes gcd(6, 12), then gcd(0, 6), which gives
        // 6.
        return gcd(b % a, a);
    }

    /**
     * ２点の距離の取得。<br/>
     * 
     * @param x1 点1のx
     * @param y1 点1のy
     * @param x2 点2のx
     * @param y2 点2のy
     * @return 点1、２間の距離
     */
    public static double getDistance(int x1, int y1, int x2, int y2) {
        // The products are computed in int, so coordinate differences above about 46340 overflow
        // before the square root.
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * xa、ya(点A)とxb、yb(点B)を結ぶ線分と、x3、y3(点C)との最短距離の計算。<br/>
     * 
     * @param xa 点A[X]
     * @param ya 点A[Y]
     * @param xb 点B[X]
     * @param yb 点B[Y]
     * @param x3 点C[X]
     * @param y3 点C[Y]
     * @return 垂線の足がABに内分=> 最短距離は垂線の距離
     *         <br/>
     *         垂線の足がABに外分 => 近い方の端点とC点の距離
     */
    public static double getNearestDistance(int xa, int ya, int xb, int yb, int x3, int y3) {

        final double a = getDistance(xb, yb, x3, y3);
        // Distances at or below 1e-5 are treated as zero, which for int coordinates means
        // identical points.
        if (a <= 1e-5) {
            // Bと同一点
            return 0d;
        }
        final double b = getDistance(xa, ya, x3, y3);
        if (b <= 1e-5) {
            // Aと同一点
            return 0d;
        }
        final double c = getDistance(xa, ya, xb, yb);
        if (c <= 1e-5) {
            // AとBが同一点の場合
            return a;
        }

        // By the law of cosines, the angle at A is a right or obtuse angle, so the foot of the
        // perpendicular lies outside the segment past A and A is the nearest point.
        if (a * a >= b * b + c * c) {
            return b;
        }
        // In the same way, this tests for an obtuse angle at B, which makes B the nearest point.
        if (b * b >= a * a + c * c) {
            return a;
        }
        // Heron's formula gives the area from the three sides. For sides 3, 4, 5, l is 6 and s is
        // 6, so the height over c=5 is 2.4.
        final double l = (a + b + c) / 2.0;
        final double s = Math.sqrt(l * (l - a) * (l - b) * (l - c));

        // 三角形の面積sと底辺cから高さ(垂線の長さ)を求める
        return 2.0 * s / c;
    }

    /**
     * 引数が小数を持っているか。<br/>
     * 
     * @param augend 対象値
     * @return 引数が小数を持っていたらtrue. 小数を持たない数ならfalseを返す
     */
    public static boolean hasFractionalValue(final BigDecimal augend) {

        // 1で除算した剰余部分を取得
        final BigDecimal b = augend.remainder(BigDecimal.ONE);

        // 剰余部分が0か判定
        if (b.compareTo(BigDecimal.ZERO) != 0) {
            return true;
        }

        return false;
    }

    /**
     * 数値が指定したmin、maxの範囲内か判定する。<br/>
     * <p>
     * このメソッドは、{@link #in(BigDecimal, BigDecimal, boolean, BigDecimal, boolean)}の<br/>
     * パラメータ省略表現<br/>
     * </p>
     * 
     * @param value 値
     * @param min 最小値(含む)
     * @param max 最大値(含む)
     * @return 値がmin, maxの範囲内ならtrue、そうでなければfalse
     * @see #in(BigDecimal, BigDecimal, boolean, BigDecimal, boolean)
     */
    public static boolean in(final BigDecimal value, final BigDecimal min, final BigDecimal max) {
        return in(value, min, true, max, true);
    }

    /**
     * 数値が指定したmin、maxの範囲内か判定する。<br/>
     * 
     * @param value 値
     * @param min 最小値
     * @param minInclusive minの値を含むならtrue
     * @param max 最大値
     * @param maxInclusive maxの値を含むならtrue
     * @return 値がmin, maxの範囲内ならtrue、そうでなければfalse
     */
    public static boolean in(
            final BigDecimal value,
            final BigDecimal min,
            final boolean minInclusive,
            final BigDecimal max,
            final boolean maxInclusive) {

        // min
        // value はmin以上
        final int it1 = value.compareTo(min);
        final boolean pt1 = (minInclusive) ? (it1 >= 0) : (it1 > 0);
        if (!pt1) {
            return false;
        }

        // max
        // value はmax以下
        final int it2 = value.compareTo(max);
        // All three BigDecimal values must be non-null; min greater than max always gives false.
        final boolean pt2 = (maxInclusive) ? (it2 <= 0) : (it2 < 0);
        return pt2;
    }

    /**
     * nullを0として扱い、{@link BigDecimal}を加算する。<br/>
     * 
     * @param augend1 augend1
     * @param augend2 augend2
     * @param augends augends
     * @return 加算結果、null引数の場合は０として処理継続。
     */
    public static BigDecimal add(BigDecimal augend1, BigDecimal augend2, BigDecimal... augends) {
        augend1 = (augend1 == null) ? BigDecimal.ZERO : augend1;
        augend2 = (augend2 == null) ? BigDecimal.ZERO : augend2;

        // A null argument counts as zero, so add(null, null) returns 0 rather than null.
        BigDecimal r = augend1.add(augend2);
        if (augends != null) {
            for (BigDecimal a : augends) {
                // Null elements in the varargs array are skipped, the same as the first two
                // arguments.
                if (a != null) {
                    r = r.add(a);
                }
            }
            return r;
        }
        return r;
    }
}
