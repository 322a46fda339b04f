/*
 * Marker event with only a serialVersionUID, distinguished from others by its class.
 */
package jp.syvevik.adv.common.application.event.impl;

/**
 *  アプリケーション起動アプリケーションイベント
 *
 */
public class ApplicationStartedEvent extends AbstractApplicationEvent
{
    private static final long serialVersionUID = -1253450662414275221L;

}
