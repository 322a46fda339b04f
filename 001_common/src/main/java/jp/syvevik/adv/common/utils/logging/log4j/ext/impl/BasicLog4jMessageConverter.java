/*
 * Converter that wraps each event in a BasicLog4jMessage; a null event yields null.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.impl;

import java.io.Serializable;

import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jMessageConverter;

import org.apache.log4j.spi.LoggingEvent;

public class BasicLog4jMessageConverter implements Log4jMessageConverter
{
	@Override
	public Serializable convert(LoggingEvent event)
	{
		if(event==null){
			return null;
		}
		
		return new BasicLog4jMessage(event);
	}
}
