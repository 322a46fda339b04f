/*
 * Attributes that JMX shows for a calendar: its name and description.
 */
package jp.syvevik.adv.common.utils.scheduling.quartz.jmx;

/**
 * JMXインターフェースを定義
 */
public interface CalendarView {
	String getName();
	String getDescription();
}
