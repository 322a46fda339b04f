package jp.syvevik.adv.common.utils.event;

/**
 * イベント・パブリッシャーインターフェース<br>
 * 
 *
 * @param <T> イベント種類
 * @param <E> 発行イベント
 */
public interface EventPublisher<
    T extends Enum<T>,
    E extends Event<T>
> {

    /**
     * イベントを発行する
     * 
     * @param event イベント
     */
    public void publish(final E event);

}
