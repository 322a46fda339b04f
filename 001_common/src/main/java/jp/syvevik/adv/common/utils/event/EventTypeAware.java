package jp.syvevik.adv.common.utils.event;

/**
 * イベントタイプ認識インターフェース<br>
 * 
 *
 * @param <T> イベント種類
 */
public interface EventTypeAware<T extends Enum<T>> {

    /**
     * このオブジェクトが認識可能なイベントタイプを取得する
     * 
     * @return このオブジェクトが認識可能なイベント種類
     */
    public T[] getEventTypes();

}
