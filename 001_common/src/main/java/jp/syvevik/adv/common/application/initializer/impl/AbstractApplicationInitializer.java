/*
 * Holds an initializer's priority, which subclasses can set through the setter or the protected
 * field; it is zero until set.
 */
package jp.syvevik.adv.common.application.initializer.impl;

import jp.syvevik.adv.common.application.initializer.ApplicationInitializer;

/**
 *  アプリケーション初期化の基底クラス: ランチャーは優先度の順に初期化する
 *
 */
public abstract class AbstractApplicationInitializer implements ApplicationInitializer
{
    protected int priority;

//  @see Priority
    public int getPriority(){
        return priority;
    }

    public void setPriority( int priority ){
        this.priority = priority;
    }
}
