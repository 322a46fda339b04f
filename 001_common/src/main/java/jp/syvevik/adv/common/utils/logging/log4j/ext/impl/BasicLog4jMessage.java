/*
 * Externalizable snapshot of a log4j event: level, time, message, thread name, location and
 * throwable information. The event constructor copies the fields, writeExternal and readExternal
 * stream them in one fixed order, and the getters expose them wherever the object is read back.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.impl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class BasicLog4jMessage implements Externalizable
{
	private static final long serialVersionUID = -5664281035272816251L;
	
	/**
	 * Kept as the Level's integer value; getLevel turns it back into a Level.
	 */
	private int level;
	private long timestamp;
	private Object message;
	private String threadName;
	private LocationInfo location;
	private ThrowableInformation throwable;
	
	/**
	 * Externalizable recreates the object through this public no-argument constructor before
	 * calling readExternal.
	 */
	public BasicLog4jMessage()
	{
		// nothing to do
	}
	
	public BasicLog4jMessage(LoggingEvent event)
	{
		level = event.getLevel().toInt();
		message = event.getMessage();
		// Taken when this object is built, not copied from the event.
		timestamp = System.currentTimeMillis();
		threadName = event.getThreadName();
		location = event.getLocationInformation();
		throwable = event.getThrowableInformation();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(BasicLog4jMessage.class.getSimpleName()).append("[");
		sb.append("timestamp=").append(timestamp);
		sb.append(",level=").append(getLevel());
		sb.append(",threadName=").append(threadName);
		sb.append(",file=").append(location == null ? "NA" : location.getFileName());
		sb.append(",method=").append(location == null ? "NA" : location.getMethodName());
		sb.append(",line=").append(location == null ? "NA" : location.getLineNumber());
		sb.append(",message=").append(message);
		sb.append(",throwable=").append(throwable);
		sb.append("]");
		return sb.toString();
	}

	public Level getLevel()
	{
		// An integer that matches no standard level maps to DEBUG.
		return Level.toLevel(level);
	}

	public long getTimestamp()
	{
		return timestamp;
	}
	
	public Object getMessage()
	{
		return message;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public LocationInfo getLocation()
	{
		return location;
	}

	public ThrowableInformation getThrowable()
	{
		return throwable;
	}

	@Override
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		out.writeInt(level);
		out.writeLong(timestamp);
		// Written as is, so the message object must itself be serializable or this call throws.
		out.writeObject(message);
		out.writeObject(threadName);
		out.writeObject(location);
		out.writeObject(throwable);
	}

	@Override
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// Fields must be read in exactly the order writeExternal writes them.
		level = in.readInt();
		timestamp = in.readLong();
		message = in.readObject();
		threadName = (String) in.readObject(); 
		location = (LocationInfo) in.readObject();
		throwable = (ThrowableInformation) in.readObject();
	}
}
