/*
 * Lifecycle and listener bookkeeping shared by socket servers. The atomic started flag lets each
 * start or stop transition run only once, and subclass loops watch isStarted to know when to end.
 * Subclass threads pass received objects to notifyListeners.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.impl;

import java.io.Serializable;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jMessageListener;
import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jSocketServer;

import org.apache.log4j.Logger;

public abstract class AbstractSocketServer implements Log4jSocketServer
{
	private static final Logger LOGGER = Logger.getLogger(AbstractSocketServer.class);

	protected final AtomicBoolean started = new AtomicBoolean(false);
	protected final CopyOnWriteArrayList<Log4jMessageListener> listeners = new CopyOnWriteArrayList<Log4jMessageListener>();

	public AbstractSocketServer()
	{
		// nothing to do
	}

	protected abstract void doStart()
		throws Exception;

	protected abstract void doStop()
		throws Exception;

	@Override
	public boolean isStarted()
	{
		return started.get();
	}

	@Override
	public void start()
		throws Exception
	{
		if (!started.compareAndSet(false, true))
		{
			LOGGER.warn("the server has already been started");
			return;
		}

		boolean successful = false;
		try
		{
			doStart();
			successful = true;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// If doStart threw, stop resets the flag and runs doStop to release whatever was
			// partly set up; the exception still propagates.
			if (!successful)
			{
				stop();
			}
		}
	}

	@Override
	public void stop()
		throws Exception
	{
		if (!started.compareAndSet(true, false))
		{
			LOGGER.warn("the server has already been stopped");
			return;
		}

		try
		{
			// Errors from doStop are logged, not thrown.
			doStop();
		}
		catch (Exception e)
		{
			LOGGER.error("failed to stop", e);
		}
	}

	@Override
	public List<Log4jMessageListener> getAllMessageListeners()
	{
		// The live list is returned, so changes made through it skip the null and duplicate checks
		// below.
		return listeners;
	}

	@Override
	public boolean addMessageListener(Log4jMessageListener listener)
	{
		if (listener != null && !listeners.contains(listener))
		{
			return listeners.add(listener);
		}

		return false;
	}

	@Override
	public boolean removeMessageListener(Log4jMessageListener listener)
	{
		if (listener == null)
		{
			return false;
		}

		return listeners.remove(listener);
	}

	protected void notifyListeners(SocketAddress client, Serializable message)
	{
		if (listeners == null)
		{
			return;
		}

		// Iterates a snapshot of the copy-on-write list, so registrations changed meanwhile don't
		// affect this pass; one listener's exception is logged and the rest still run.
		for (Log4jMessageListener listener : listeners)
		{
			try
			{
				listener.onMessage(client, message);
			}
			catch (Exception e)
			{
				LOGGER.error("unhandled exception in message listener", e);
			}
		}
	}
}
