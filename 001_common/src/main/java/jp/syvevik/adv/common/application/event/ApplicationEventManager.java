/*
 * Lifecycle-bound event bus: publishEvent hands events to registered listeners, and add and remove
 * report whether registration changed.
 */
package jp.syvevik.adv.common.application.event;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

/**
 *  アプリケーションイベントマネージャー
 *
 */
public interface ApplicationEventManager extends Lifecycle
{
    void publishEvent(ApplicationEvent event);
    
    boolean addEventListener(ApplicationEventListener listener);
    
    boolean removeEventListener(ApplicationEventListener listener);
}
