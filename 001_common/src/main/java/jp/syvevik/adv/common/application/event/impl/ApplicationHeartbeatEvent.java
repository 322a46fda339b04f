/*
 * Marker event adding only a serialVersionUID; it is told apart by class.
 */
package jp.syvevik.adv.common.application.event.impl;

/**
 *  定期発行アプリケーションイベント
 *
 */
public class ApplicationHeartbeatEvent extends AbstractApplicationEvent
{
    private static final long serialVersionUID = -5341141420227035173L;
}
