package jp.syvevik.adv.common.application.event;

/**
 *  アプリケーションイベントフィルター
 *  
 */
public interface ApplicationEventFilter
{
    /**
     *  アプリイベントを受理するかの判定
     *  
     *  @param event アプリイベント
     *  @return イベントを受理する場合は true
     */
    boolean accepts(ApplicationEvent event);
}
