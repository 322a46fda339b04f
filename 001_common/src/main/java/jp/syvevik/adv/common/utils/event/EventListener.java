package jp.syvevik.adv.common.utils.event;

/**
 * イベント・リスナー<br>
 * 
 *
 * @param <T> イベント種類
 * @param <E> イベント
 */
public interface EventListener<T extends Enum<T>, E extends Event<T>> {

    /**
     * イベント処理
     * (戻り値なし)
     * @param event イベント
     */
    public void onEvent(final E event);

}
