package jp.syvevik.adv.common.cache.index;

import java.util.Comparator;

/**
 * インデックス値ビルダ I/F
 * 
 * @param <K>
 *            キーの型
 * @param <V>
 *            値の型
 */
public interface IndexBuilder<K, V> {

    /**
     * @return 最大深度
     */
    int getMaxDepth();

    /**
     * @return インデックス値
     */
    Object[] build(K key, V value);

    /**
     * @return 葉ノード用キーコンパレータ
     */
    Comparator<K> getLeafComparator();

    /**
     * @return 非葉ノード用キーコンパレータ
     */
    Comparator<Object> getNodeComparator(int depth);
}
