package jp.syvevik.adv.common.utils.event;

import java.io.Serializable;

/**
 * イベント<br>
 * 
 *
 * @param <T> イベント種類
 */
public interface Event<T extends Enum<T>> extends Serializable {

    /**
     * イベント種類を取得する
     * 
     * @return イベント種類
     */
    public T getType();

    /**
     * イベントのデータを取得する
     * 
     * @return イベントのデータ
     */
    public Object getData();

    /** イベント発生時間を取得する */
    public long getTimestamp();

}
