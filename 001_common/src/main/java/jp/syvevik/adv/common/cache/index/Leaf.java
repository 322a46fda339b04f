package jp.syvevik.adv.common.cache.index;

import java.util.List;

import jp.syvevik.adv.common.utils.enums.SortingOrder;

/**
 * 葉ノード I/F
 * 
 */
public interface Leaf<K, V> extends Node<K, V> {

    /**
     * @return キーの数
     */
    int getKeyCount();

    /**
     * @return キー
     */
    List<K> getKeys();

    /**
     * @param key
     *            キー
     */
    boolean addKey(K key);

    /**
     * @param key
     *            キー
     * 
     * @return キーを削除した場合にtrue
     */
    boolean removeKey(K key);

    /**
     * @param order
     *            ソート順
     * 
     * @return 指定順にソートされたキー
     */
    List<K> getKeys(SortingOrder order);
}
