/*
 * Turns a log4j event into the serializable object a socket appender sends; NOP returns the event
 * itself, which works because LoggingEvent is already serializable.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext;

import java.io.Serializable;

import org.apache.log4j.spi.LoggingEvent;

public interface Log4jMessageConverter
{
	public static final Log4jMessageConverter NOP = new Log4jMessageConverter()
	{
		@Override
		public Serializable convert(LoggingEvent event)
		{
			return event;
		}
	};
	
	public Serializable convert(LoggingEvent event);
}
