package jp.syvevik.adv.common.utils;

/**
 * 比較ユーティリティクラス。<br/>
 */
public abstract class ComparatorUtils {

    /**
     * {@link Comparable#compareTo(Object)}がマイナス判定。<br/>
     * 
     * @param <T> 型
     * @param t1 t1
     * @param t2 t2
     * @param nullsAreGreater nullを大きいとみなすか
     * @return {@link Comparable#compareTo(Object)}がマイナス判定の場合はtrue、それ以外はfalseを返す
     */
    public static final <T extends Comparable<T>> boolean isLessThan(
            T t1, T t2, boolean nullsAreGreater) {
        // true=asc
        if (compareTo(t1, t2, true, nullsAreGreater) < 0) {
            return true;
        }
        return false;
    }

    /**
     * {@link Comparable#compareTo(Object)}がプラス判定。<br/>
     * 
     * @param <T> 型
     * @param t1 t1
     * @param t2 t2
     * @param nullsAreGreater nullを大きいとみなすか
     * @return {@link Comparable#compareTo(Object)}がプラス判定の場合はtrue、それ以外はfalseを返す
     */
    public static final <T extends Comparable<T>> boolean isGreaterThan(
            T t1, T t2, boolean nullsAreGreater) {
        // true=asc
        if (compareTo(t1, t2, true, nullsAreGreater) > 0) {
            return true;
        }
        return false;
    }

    /**
     * {@link Comparable#compareTo(Object)}の結果。<br/>
     * 
     * @param <T> 型
     * @param t1 t1
     * @param t2 t2
     * @param asc asc想定か
     * @param nullsAreGreater nullを大きいとみなすか
     * @return t1.compareTo(t2)の結果、asc=flaseの場合は符号反転
     */
    public static final <T extends Comparable<T>> int compareTo(
            T t1, T t2, boolean asc, boolean nullsAreGreater) {

        int r = 0;
        if (t1 == null && t2 == null) {
            r = 0;
        } else if (t1 == null) {
            // A single null is ordered according to nullsAreGreater, never by calling compareTo.
            r = (nullsAreGreater) ? 1 : -1;
        } else if (t2 == null) {
            r = (nullsAreGreater) ? -1 : 1;
        } else {
            // Negating r is safe only if compareTo does not return Integer.MIN_VALUE.
            r = t1.compareTo(t2);
        }

        // When asc is false the sign is flipped, which also flips the order chosen for nulls.
        return (asc) ? r : -r;
    }

    /**
     * 値の最大値を取得。<br/>
     * 引数の配列の中で一番値が大きい要素を返す (null要素が配列中に存在しない前提のメソッド)
     * 
     * @param <T> Type
     * @param augends 比較対象値
     * @return 最大値
     * @exception IllegalArgumentException 引数がnullまたは空の場合、もしくは要素にnullが存在した場合
     */
    public static <T extends Comparable<T>> T max(T[] augends) {
        if (augends == null || augends.length == 0) {
            throw new IllegalArgumentException("invalid parameter augends");
        }

        // The array must be non-empty, which the check above ensures; a null element makes getMax
        // throw.
        T max = augends[0];
        for (int i = 1; i < augends.length; i++) {
            // false=nullable
            max = getMax(max, augends[i], false);
        }

        return max;
    }

    /**
     * 値の最大値を取得。<br/>
     * 引数の中で一番値が大きい要素を返す (nullが存在しない前提のメソッド)。<br/>
     * (対となるのは{@link #max(Comparable[])})<br/>
     * 
     * @param <T> Type
     * @param augend1 augend1
     * @param augend2 augend2
     * @param augends augends
     * @return 最大値、最低でも２つ必要
     */
    public static <T extends Comparable<T>> T max(T augend1, T augend2, T... augends) {

        if (augend1 == null) {
            throw new IllegalArgumentException("invalid parameter augend1");
        }
        if (augend2 == null) {
            throw new IllegalArgumentException("invalid parameter augend2");
        }

        // 引数を単純比較
        T max = getMax(augend1, augend2, false);

        // さらに残りの引数と比較
        if (augends != null && augends.length > 0) {
            // The varargs part is reduced by max(T[]), so a null element there also throws
            // IllegalArgumentException.
            max = getMax(max, max(augends), false);
        }
        return max;
    }

    /**
     * 値の最小値を取得。<br/>
     * 引数の配列の中で一番値が小さい要素を返す (null要素が配列中に存在しない前提のメソッド)
     * 
     * @param <T> Type
     * @param augends 比較対象値
     * @return 最小値
     * @exception IllegalArgumentException 引数がnullまたは空の場合、もしくは要素にnullが存在した場合
     */
    public static <T extends Comparable<T>> T min(T[] augends) {

        if (augends == null || augends.length == 0) {
            throw new IllegalArgumentException("invalid parameter augends");
        }

        // Ties keep the earlier element, because getMin keeps its first argument when the
        // comparison result is <= 0.
        T min = augends[0];

        for (int i = 1; i < augends.length; i++) {
            // nullable is false
            min = getMin(min, augends[i], false);
        }

        return min;
    }

    /**
     * 値の最小値を取得。<br/>
     * 引数の中で一番値が小さい要素を返す (nullが存在しない前提のメソッド)。<br/>
     * (対となるのは{@link #min(Comparable[])})<br/>
     * 
     * @param <T> Type
     * @param augend1 augend1
     * @param augend2 augend2
     * @param augends augends
     * @return 最小値、最低でも２つ必要
     */
    public static <T extends Comparable<T>> T min(T augend1, T augend2, T... augends) {

        if (augend1 == null) {
            throw new IllegalArgumentException("invalid parameter augend1");
        }
        if (augend2 == null) {
            throw new IllegalArgumentException("invalid parameter augend2");
        }

        // 引数を単純比較
        T min = getMin(augend1, augend2, false);

        // さらに残りの引数と比較
        if (augends != null && augends.length > 0) {
            min = getMin(min, min(augends), false);
        }

        return min;
    }

    /**
     * 値の最大値をnull対応で取得。<br/>
     * null要素は無視する。<br/>
     * 
     * @param <T> Type
     * @param augends 比較対象値
     * @return 最大値、引数がnullまたは空、もしくは全要素がnullの場合はnull
     */
    public static <T extends Comparable<T>> T nullableMax(T[] augends) {

        if (augends == null || augends.length == 0) {
            return null;
        }

        // A null first element is allowed; getMax with nullable skips nulls, so {null, 3, 1} gives
        // 3.
        T max = augends[0];

        for (int i = 1; i < augends.length; i++) {
            // true=nullable
            max = getMax(max, augends[i], true);
        }

        return max;
    }

    /**
     * 値の最大値をnull対応で取得。<br/>
     * null要素は無視する。(対となるのは{@link #nullableMax(Comparable[])})。<br/>
     * 
     * @param <T> Type
     * @param augend1 augend1
     * @param augend2 augend2
     * @param augends augends
     * @return 最大値、全てnullの場合はnull
     */
    public static <T extends Comparable<T>> T nullableMax(T augend1, T augend2, T... augends) {

        // Unlike max, the first two arguments may be null here.
        T max = getMax(augend1, augend2, true);
        if (augends != null && augends.length > 0) {
            // An all-null varargs array gives null, which getMax then ignores.
            max = getMax(max, nullableMax(augends), true);
        }

        return max;
    }

    /**
     * 値の最小値をnull対応で取得。<br/>
     * null要素は無視する。<br/>
     * 
     * @param <T> Type
     * @param augends 比較対象値
     * @return 最小値、引数がnullまたは空、もしくは全要素がnullの場合はnull
     */
    public static <T extends Comparable<T>> T nullableMin(T[] augends) {

        if (augends == null || augends.length == 0) {
            return null;
        }

        T min = augends[0];

        for (int i = 1; i < augends.length; i++) {
            // true=nullable
            min = getMin(min, augends[i], true);
        }

        return min;
    }

    /**
     * 値の最小値をnull対応で取得。<br/>
     * null要素は無視する。(対となるのは{@link #nullableMin(Comparable[])})。<br/>
     * 
     * @param <T> Type
     * @param augend1 augend1
     * @param augend2 augend2
     * @param augends augends
     * @return 最小値、全てnullの場合はnull
     */
    public static <T extends Comparable<T>> T nullableMin(T augend1, T augend2, T... augends) {

        T min = getMin(augend1, augend2, true);
        if (augends != null && augends.length > 0) {
            // Nulls are ignored, so nullableMin(null, 4, 2) gives 2.
            min = getMin(min, nullableMin(augends), true);
        }

        return min;
    }

    /**
     * ２つの値の最大値を取得。<br/>
     * max, nullableMaxからの共通処理。<br/>
     * 
     * @param <T> 型
     * @param augend1 augend1
     * @param augend2 augend2
     * @param nullable null許容
     * @return 値の最大値
     */
    private static <T extends Comparable<T>> T getMax(T augend1, T augend2, boolean nullable) {
        // 前提条件
        if (!nullable && augend1 == null) {
            throw new IllegalArgumentException("invalid parameter augend1");
        }
        if (!nullable && augend2 == null) {
            // The message names augend1 even though this check is on augend2.
            throw new IllegalArgumentException("invalid parameter augend1");
        }

        T max = null;
        if (augend1 != null) {
            max = augend1;
        }

        if (augend2 != null) {
            if (max == null) {
                max = augend2;
            } else {
                // On a tie the earlier value is kept, so the result is the first of the equal
                // elements.
                max = (max.compareTo(augend2) >= 0) ? max : augend2;
            }
        }
        return max;
    }

    /**
     * ２つの値の最小値を取得。<br/>
     * min, nullableMinからの共通処理。<br/>
     * 
     * @param <T> 型
     * @param augend1 augend1
     * @param augend2 augend2
     * @param nullable null許容
     * @return 値の最小値
     */
    private static <T extends Comparable<T>> T getMin(T augend1, T augend2, boolean nullable) {
        // 前提条件
        if (!nullable && augend1 == null) {
            throw new IllegalArgumentException("invalid parameter augend1");
        }
        if (!nullable && augend2 == null) {
            throw new IllegalArgumentException("invalid parameter augend1");
        }

        T min = null;
        if (augend1 != null) {
            min = augend1;
        }

        if (augend2 != null) {
            if (min == null) {
                min = augend2;
            } else {
                // On a tie the earlier value is kept.
                min = (min.compareTo(augend2) <= 0) ? min : augend2;
            }
        }

        return min;
    }
}
