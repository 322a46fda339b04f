/*
 * Callback that publishers invoke for each published event.
 */
package jp.syvevik.adv.common.application.event;

/**
 *  アプリケーションイベントリスナー
 *
 */
public interface ApplicationEventListener
{
    void onEvent(ApplicationEvent event);
}
