package jp.syvevik.adv.common.application.event;

import java.io.Serializable;

/**
 *  アプリケーションイベント
 *
 */
public interface ApplicationEvent extends Serializable
{
    /**
     *  イベントのタイムスタンプを取得する
     *  
     *  @return イベントのタイムスタンプ
     */
    long getTimestamp();
    
    /**
     *  アプリケーションＩＤを取得する
     *  
     *  @return アプリケーションＩＤ
     */
    String getAppId();

    /**
     *  アプリケーションＩＤをせっとする
     *  
     *  @param appId アプリケーションＩＤ
     */
    void setAppId(String appId);
    
    /**
     *  アプリケーション名を取得する
     *  
     *  @return アプリケーション名
     */
    String getAppName();
    
    /**
     *  アプリケーション名をセットする
     *  
     *  @param appName アプリケーション名
     */
    void setAppName(String appName);
    
    /**
     *  イベントヘッダーを取得する
     *  
     *  @param key イベントヘッダー名
     *  @return イベントヘッダー値
     */
    Object getHeader(Object key);
    
    /**
     *  イベントヘッダーをセットする
     *  
     *  @param key イベントヘッダー名
     *  @param value イベントヘッダー値
     *  @return 修正前イベントヘッダー値
     */
    Object setHeader(Object key, Object value);
}
