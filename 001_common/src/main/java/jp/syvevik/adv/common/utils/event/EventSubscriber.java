package jp.syvevik.adv.common.utils.event;

import java.util.List;

/**
 * イベント購読者インターフェース<br>
 * 
 *
 * @param <T> イベント種類
 * @param <E> 購読イベント
 * @param <L> 購読イベントリスナー
 */
public interface EventSubscriber<
    T extends Enum<T>,
    E extends Event<T>,
    L extends EventListener<T, E>
> {

    /** すべてのリスナーを取得する */
    public List<L> getEventListeners();

    /**
     * イベントのリスナーを削除する
     * 
     * @param eventListener リスナー
     * 
     * @return true 成功 false 未登録、失敗
     */
    public boolean removeEventListener(final L eventListener);

    /**
     * イベントのリスナーを登録する
     * 
     * @param eventListener リスナー
     * 
     * @return true 成功 false 既登録済み、失敗
     */
    public boolean addEventListener(final L eventListener,
            final T... eventTypes);

}
