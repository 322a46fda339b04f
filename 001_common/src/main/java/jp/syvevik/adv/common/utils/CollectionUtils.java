package jp.syvevik.adv.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * コレクションユーティリティクラス。<br/>
 * 
 */
public abstract class CollectionUtils {

    /**
     * 配列をSetに変換。<br/>
     * 
     * @param <T> 要素の型
     * @param values 変換対象値
     * @return 要素のSet
     */
    public static <T> Set<T> toSet(T... values) {
        if (values == null) {
            // A null array gives an empty, modifiable set instead of null.
            return new HashSet<T>(0);
        }

        // Duplicate elements are merged, so toSet("a", "a") has a size of 1.
        Set<T> r = new HashSet<T>(values.length);
        for (T t : values) {
            r.add(t);
        }

        return r;
    }

    /**
     * 配列をListに変換。<br/>
     * 
     * @param <T> 要素の型
     * @param values 変換対象値
     * @return 要素のList
     */
    public static <T> List<T> toList(T... values) {
        if (values == null) {
            // A null array gives an empty, modifiable list.
            return new ArrayList<T>(0);
        }

        // The list keeps the order and duplicates of the array, including null elements.
        List<T> r = new ArrayList<T>(values.length);
        for (T t : values) {
            r.add(t);
        }

        return r;
    }

}
