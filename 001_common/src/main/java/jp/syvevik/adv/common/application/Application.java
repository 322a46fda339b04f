package jp.syvevik.adv.common.application;

import java.util.Date;

import jp.syvevik.adv.common.application.event.ApplicationEventManager;
import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

/**
 *  アプリケーション
 *
 */
public interface Application extends Lifecycle, ApplicationEventManager
{
    /**
     *  アプリケーションＩＤを取得する
     *  
     *  @return アプリケーションＩＤ
     */
    public String getId();

    /**
     *  アプリケーション名を取得する
     * 
     *  @return アプリケーション名
     */
    public String getName();
    
    /**
     *  アプリケーション起動時間を取得する
     * 
     *  @return アプリケーション起動時間
     */
    public Date   getStartedTime();
    
    /**
     *  アプリケーション終了時間を取得する
     * 
     *  @return アプリケーション終了時間
     */
    public Date   getStoppedTime();
}
