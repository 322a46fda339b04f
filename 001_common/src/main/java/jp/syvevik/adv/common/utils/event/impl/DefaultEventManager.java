/*
 * Delivers published events to registered listeners. Each listener is stored in a wrapper that may
 * hold a set of event types to filter on. addEventListener merges the types passed in with those
 * an EventTypeAware listener reports. publish calls assertRunning and then gives the event to each
 * wrapper, which forwards it only when it has no types or the event's type is in its set.
 * Listeners live in a CopyOnWriteArraySet, so publish iterates over a snapshot and a listener
 * equal to one already stored is kept once.
 */
package jp.syvevik.adv.common.utils.event.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.syvevik.adv.common.utils.event.Event;
import jp.syvevik.adv.common.utils.event.EventListener;
import jp.syvevik.adv.common.utils.event.EventManager;
import jp.syvevik.adv.common.utils.event.EventTypeAware;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * デフォルトのイベント管理実装
 * 
 *
 * @param <T> 管理イベント種類
 * @param <E> 管理イベント
 * @param <L> イベント・リスナー
 */
public class DefaultEventManager<
    T extends Enum<T>,
    E extends Event<T>,
    L extends EventListener<T, E>
> extends AbstractLifecycle implements EventManager<T, E, L> {

    /** LOGGER */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(DefaultEventManager.class);

    /** リスナー一覧 */
    protected CopyOnWriteArraySet<ListenerWarpper> listeners =
        new CopyOnWriteArraySet<ListenerWarpper>();

    /**
     * Nothing needs opening or closing here, so both lifecycle hooks are empty.
     */
    protected void doStart() throws Exception {
    }

    protected void doStop(final long gracefulStop) throws Exception {
    }

    /**
     * イベント発生
     * 
     * @param event 発生イベント
     */
    public void publish(final E event) {
        assertRunning();
        // An exception from one listener is logged and does not stop delivery to the listeners
        // after it.
        for (final ListenerWarpper wrapper: listeners) {
            try {
                wrapper.onEvent(event);
            } catch (final Exception e) {
                LOGGER.error(
                    "unhandled exception in event listener: " +  wrapper.listener,
                    e
                );
            }
        }
    }

    /**
     * すべてのリスナーを取得する
     */
    public List<L> getEventListeners() {
        // The list is newly built, so changing it does not change the registered set.
        final List<L> r = new ArrayList<L>(this.listeners.size());
        for (final ListenerWarpper item: listeners) {
            r.add(item.getListener());
        }
        return r;
    }

    /**
     * リスナーの無効化
     * 
     * @param listener 無効化リスナー
     * 
     * @return true 成功 false 既無効化済み
     */
    public boolean removeEventListener(final L listener) {
        // The lookup wrapper carries no types, but equality and hashing use only the listener, so
        // removal matches it whatever types it was registered with.
        return this.listeners.remove(new ListenerWarpper(listener));
    }

    /**
     * リスナーの有効化
     * 
     * @param listener 有効したいリスナー
     * @param types イベント種類
     * 
     * @return true 成功 false 既有効化済み
     */
    public boolean addEventListener(final L listener, final T... types) {
        // Duplicate types collapse in the set. If both sources give no types, the set stays empty
        // and the listener receives every event type.
        final Set<T> set = new HashSet<T>();
        if (types != null && types.length > 0) {
            for (final T t: types) {
                set.add(t);
            }
        }
        if (listener instanceof EventTypeAware) {
            final T[] array =
                ((EventTypeAware<T>) listener).getEventTypes();
            if (array != null && array.length > 0) {
                for (final T t: array) {
                    set.add(t);
                }
            }
        }
        // If an equal listener is already registered, add returns false and the earlier wrapper
        // and its type set are kept.
        return this.listeners.add(new ListenerWarpper(listener, set));
    }

    //-------------------------------------------------------------------------

    /**
     * リスナーwarpperクラス(内部クラス)
     * 
     */
    protected class ListenerWarpper {

        private L listener;

        private HashSet<T> types;

        public ListenerWarpper(final L listener) {
            this(listener, null);
        }

        public ListenerWarpper(final L listener, final Set<T> types) {
            this.listener = listener;
            // A null or empty set leaves types null, which isEventTypeAware reports as false. A
            // non-empty set is copied, so later changes to the caller's set have no effect.
            if (types != null && types.size() > 0) {
                this.types = new HashSet<T>(types);
            }
        }

        public String toString() {
            return this.listener.toString();
        }

        /**
         * A wrapper's identity is its listener's hashCode and equals, so the set holds at most one
         * wrapper per listener.
         */
        public int hashCode() {
            return this.listener.hashCode();
        }

        @SuppressWarnings("unchecked")
        public boolean equals(final Object obj) {
            return this.listener.equals(((ListenerWarpper) obj).listener);
        }

        /**
         * リスナーを取得する
         * 
         * @return リスナー
         */
        public L getListener() {
            return this.listener;
        }

        /**
         * イベントタイプ構造体を取得する
         * 
         * return イベントタイプ構造体
         */
        public HashSet<T> getTypes() {
            return this.types;
        }

        /**
         * イベントを認識できるかどうかのチェック
         * 
         * @return true 可能 false 不可能
         */
        public boolean isEventTypeAware() {
            if (this.types != null && this.types.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * For example, a wrapper registered with type A drops an event of type B. A wrapper
         * registered with no types passes both A and B to the listener.
         */
        public void onEvent(final E event) {
            if (!isEventTypeAware()) {
                listener.onEvent(event);
            } else {
                // 既登録されたイベントのみを処理する
                if (types.contains(event.getType())) {
                    listener.onEvent(event);
                }
            }
        }

    }
}
