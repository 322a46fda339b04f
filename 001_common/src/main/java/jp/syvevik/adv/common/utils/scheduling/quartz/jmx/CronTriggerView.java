/*
 * JMX attributes of a cron trigger, added to those of TriggerView.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

/**
 * JMXインターフェースを定義
 */
public interface CronTriggerView extends TriggerView {
	String getCronExpression();
	String getExpressionSummary();
}
