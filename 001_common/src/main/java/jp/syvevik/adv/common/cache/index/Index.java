package jp.syvevik.adv.common.cache.index;

import java.util.List;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.index.criterion.Criterion;

/**
 * index interface
 * 
 * @param <K>
 *            キーの型
 * @param <V>
 *            値の型
 */
public interface Index<K, V> {

    /**
     * Index reports whether it has been started; start and stop bring up and tear down its
     * lifecycle.
     */
    boolean isRunning();

    /**
     * @throws Exception
     */
    void start() throws Exception;

    /**
     * @throws Exception
     */
    void stop() throws Exception;

    /**
     * Name identifying this index; this interface sets no rule on its uniqueness.
     */
    String getName();

    /**
     * @return キャッシュ
     */
    Cache<K, V> getCache();

    /**
     * @param cache
     *            キャッシュ
     */
    void setCache(Cache<K, V> cache);

    /**
     * @return インデックスローダ
     */
    IndexLoader<K, V> getLoader();

    /**
     * @return インデックス値ビルダ
     */
    IndexBuilder<K, V> getBuilder();

    /**
     * インデックスをクリアする。
     */
    void clear();

    /**
     * キーと値の対をインデックスに登録する。
     * 
     * @return 登録が成功したか否か
     */
    boolean add(K key, V value);

    /**
     * キーと値の対をインデックスから削除する。
     * 
     * @return 削除が成功したか否か
     */
    boolean remove(K key, V value);

    /**
     * インデックスエントリ数をカウントする。
     * 
     * @return インデックスエントリ数
     */
    int count(Criterion... criteria);

    /**
     * インデックスを検索する。
     * 
     * @return 条件に合致する値
     * 
     */
    List<V> query(Criterion... criteria);

    /**
     * インデックスを検索する。
     * 
     * @return 条件に合致する値
     * 
     */
    List<V> query(int limit, Criterion... criteria);

    /**
     * インデックスを検索する。
     * 
     * @return 条件に合致する値
     * 
     */
    List<V> query(int offset, int limit, Criterion... criteria);
}
