package jp.syvevik.adv.common.utils.event;

/**
 * イベントの管理インターフェース<br>
 *  
 * @param <T> イベント種類
 * @param <E> 管理イベント種類
 * @param <L> 管理イベントリスナー
 */
public interface EventManager<
    T extends Enum<T>,
    E extends Event<T>,
    L extends EventListener<T, E>
> extends EventPublisher<T,E>, EventSubscriber<T,E,L>{

}
