/*
 * JMX attributes of a simple trigger, including its repeat settings, added to those of
 * TriggerView.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

import java.util.Date;

/**
 * JMXインターフェースを定義
 */
public interface SimpleTriggerView extends TriggerView {
	Date getStartTime();
	Date getEndTime();
	long getRepeatInterval();
	int getRepeatCount();
	Date getPreviousFireTime();
}
