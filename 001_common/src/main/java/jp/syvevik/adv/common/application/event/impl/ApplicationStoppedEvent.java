/*
 * Event type adding nothing but a serialVersionUID; only its class distinguishes it.
 */
package jp.syvevik.adv.common.application.event.impl;

/**
 *  アプリケーション停止アプリケーションイベント
 *
 */
public class ApplicationStoppedEvent extends AbstractApplicationEvent
{
    private static final long serialVersionUID = 7889996884006048327L;
}
