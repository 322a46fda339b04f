package jp.syvevik.adv.common.cache.index;

import java.util.List;
import java.util.Map;

/**
 * インデックスローダ
 * 
 * @param <K>
 *            キーの型
 * @param <V>
 *            値の型
 */
public interface IndexLoader<K, V> {

    /**
     * Loader has its own start/stop lifecycle, separate from the index that uses it.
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
     * キーに対する値を検索する。
     * 
     * @param keys
     *            キー
     * 
     * @return キーの値
     */
    Map<K, V> load(List<Object> keys) throws Exception;
}
