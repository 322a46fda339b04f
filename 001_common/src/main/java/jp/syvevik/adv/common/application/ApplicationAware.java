package jp.syvevik.adv.common.application;

/**
 *  アプリケーションに関する認識インターフェース
 *  
 */
public interface ApplicationAware
{
    /**
     *  アプリケーションよりの初期化
     *  
     *  @param application アプリケーション
     */
    void setApplication(Application application);
}
