package jp.syvevik.adv.common.application.initializer;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.utils.misc.Priority;

/**
 *  アプリケーション初期化インターフェース
 *  
 */
public interface ApplicationInitializer extends Priority
{
    /**
     *  アプリ初期化
     *  
     *  @param application アプリケーション
     *  @return アプリケーション
     *  @throws Exception 例外
     */
    public Application initialize(Application application) throws Exception;
}
