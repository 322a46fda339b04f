/*
 * Base log4j appender that converts each logging event into a serializable object and hands it to
 * a transport supplied by the subclass. log4j sets the options first, then activateOptions builds
 * the converter and connects the transport. append converts and sends each event, and close
 * disconnects. Failures never reach the logging caller: they are reported through LogLog or
 * standard output, and the event is dropped.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.utils.ClassUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public abstract class Log4jSocketAppender extends AppenderSkeleton
{
	//network
	private int port;
	private String host;
	//log4j
	private String converterClass;
	private int reconnectDelay = 15 * 1000;
	/**
	 * Zero by default; BasicTransport enforces a limit only when this is above zero.
	 */
	private int maxReconnectAttempts = 0;
	private boolean populateLocationInfo = true;
	//others
	private AtomicBoolean enabled = new AtomicBoolean(true);	
	private Log4jMessageConverter converter;
		
	public Log4jSocketAppender()
	{
		//nothing to do
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Log4jSocketAppender.class.getSimpleName()).append("[");
		sb.append("enabled=").append(enabled.get());
		sb.append(",port=").append(port);
		sb.append(",host=").append(host);
		sb.append(",converterClass=").append(converterClass);
		sb.append(",reconnectDelay=").append(reconnectDelay);
		sb.append(",maxReconnectAttempts=").append(maxReconnectAttempts);
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public void close()
	{
		try
		{
			getTransport().disconnect();
			info("transport was successfully closed");
		}
		catch (Exception e)
		{
			error("failed to disconnect, transport: " + getTransport(), e);
		}
	}	

	@Override
	public void activateOptions()
	{
		info("options were ativated: " + toString());
		
		try
		{
			// Built before connecting so append has a converter once the transport is up;
			// exceptions from either step are only logged.
			converter = newConverter(converterClass);
			getTransport().connect();
			info("transport was successfully started");
		}
		catch (Exception e)
		{
			error("failed to connect, transport: " + getTransport(), e);
		}
	}
	
	@Override
	public boolean requiresLayout()
	{
		return false;
	}
	
	@Override
	protected void append(LoggingEvent event)
	{
		if (!isEnabled())
		{
			return;
		}

		if (event == null)
		{
			return;
		}
		
		Serializable s = null;
		
		try
		{
			//initialize location info
			if (isPopulateLocationInfo())
			{
				// Called for its side effect: it computes and caches the event's location from the
				// current stack, which is still the logging caller's, so the converted or
				// serialized event carries it.
				event.getLocationInformation();
			}
			//convert to serializable object
			s = converter.convert(event);
		}
		catch (Exception e)
		{
			// A conversion failure drops the event without sending it.
			error("failed to convert logging event", e);
			return;
		}
		
		// Send failures are only logged; BasicTransport also requests a reconnect when the failure
		// is an I/O error.
		try
		{
			//send
			getTransport().send(s);
		}
		catch (Exception e)
		{
			error("failed to append", e);
		}
	}
	
	/**
	 * Must return the same instance on every call, since connect, send and disconnect arrive
	 * through separate calls.
	 */
	protected abstract Transport getTransport();

	public boolean isEnabled()
	{
		return enabled.get();
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled.set(enabled);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getConverterClass()
	{
		return converterClass;
	}

	public void setConverterClass(String converterClass)
	{
		this.converterClass = converterClass;
	}

	public int getReconnectDelay()
	{
		return reconnectDelay;
	}

	public void setReconnectDelay(int reconnectDelay)
	{
		this.reconnectDelay = reconnectDelay;
	}
	
	public int getMaxReconnectAttempts()
	{
		return maxReconnectAttempts;
	}

	public void setMaxReconnectAttempts(int maxReconnectAttempts)
	{
		this.maxReconnectAttempts = maxReconnectAttempts;
	}
	
	public boolean isPopulateLocationInfo()
	{
		return populateLocationInfo;
	}

	public void setPopulateLocationInfo(boolean populateLocationInfo)
	{
		this.populateLocationInfo = populateLocationInfo;
	}
	
	protected void debug(String msg)
	{
		LogLog.debug(msg);
	}
	
	protected void info(String msg)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("log4j:INFO ");
		sb.append(msg);
		
		System.out.println(sb.toString());
	}

	protected void error(String msg)
	{
		error(msg, null);
	}
	
	/**
	 * Only the throwable's message is kept, not its stack trace.
	 */
	protected void error(String msg, Throwable t)
	{
		StringBuilder sb = new StringBuilder(msg);
		if (t != null)
		{
			sb.append(", exception:").append(t.getMessage());
		}
		LogLog.error(sb.toString());
	}
	
	/**
	 * Loads className with this class's loader and calls its no-argument constructor. A null or
	 * blank name, any failure, or a class that does not implement Log4jMessageConverter yields
	 * NOP, so raw LoggingEvents are sent.
	 */
	protected Log4jMessageConverter newConverter(String className)
	{
		Log4jMessageConverter r = null;
		
		try
		{
			if (className != null && !className.trim().equals(""))
			{
				Class<?> clazz = ClassUtils.loadClass(className, getClass().getClassLoader());
				if (Log4jMessageConverter.class.isAssignableFrom(clazz))
				{
					r = (Log4jMessageConverter) clazz.newInstance();
				}
			}
		}
		catch (Exception e)
		{
			error("failed to new converter, class: " + className, e);
		}
		
		return (r != null) ? r : Log4jMessageConverter.NOP;
	}

	/**
	 * activateOptions drives connect, append drives send and close drives disconnect; reconnect
	 * lets an implementation request a fresh connection.
	 */
	public static interface Transport
	{
		public boolean isConnected();

		public void connect()
			throws Exception;

		public void reconnect()
			throws Exception;

		public void disconnect()
			throws Exception;
		
		public void send(Serializable message)
			throws Exception;
	}
}
