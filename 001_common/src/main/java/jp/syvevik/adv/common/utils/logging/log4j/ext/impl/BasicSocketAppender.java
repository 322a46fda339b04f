/*
 * Socket appender whose transport is a daemon connector thread that keeps a TCP connection and an
 * ObjectOutputStream open to the configured host and port. append writes on the logging thread
 * through send. An I/O error there reopens the reconnect gate, and the connector drops the old
 * socket and dials again, spacing attempts by reconnectDelay. The socket and stream sit in atomic
 * references because the connector swaps them while logging threads read them.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.impl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.utils.concurrent.Gate;
import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jSocketAppender;

public class BasicSocketAppender extends Log4jSocketAppender
{
	private final BasicTransport transport;
	
	public BasicSocketAppender()
	{
		transport = new BasicTransport();
	}

	@Override
	protected Transport getTransport()
	{
		return transport;
	}
	
	protected class BasicTransport extends Thread implements Transport
	{
		/**
		 * run waits on this before each connection attempt; reconnect() opens it and a successful
		 * doConnect closes it.
		 */
		private Gate reconnect;
		private int reconnectAttempts;
		private long lastReconnectTimestamp;
		private AtomicReference<Socket> socket;
		private AtomicReference<ObjectOutputStream> output;
		private AtomicBoolean connected = new AtomicBoolean(false);
		
		public BasicTransport()
		{
			reconnect = new Gate(true);
			socket = new AtomicReference<Socket>();
			output = new AtomicReference<ObjectOutputStream>();
		}

		@Override
		public boolean isConnected()
		{
			return connected.get();
		}

		@Override
		public void connect()
			throws Exception
		{
			if (!connected.compareAndSet(false, true))
			{
				error("the transport has already been connected");
				return;
			}
			
			// Daemon, so this thread alone never keeps the JVM running.
			setDaemon(true);
			setName(getClass().getSimpleName() + ".connector");
			start();
		}

		@Override
		public void reconnect()
			throws Exception
		{
			reconnect.open();
		}

		@Override
		public void disconnect()
			throws Exception
		{
			if (!connected.compareAndSet(true, false))
			{
				error("the transport has already been disconnected");
				return;
			}
			
			// Interrupting ends the run loop; once output is cleared, later sends drop their
			// messages.
			interrupt();			
			closeQuietly(output.getAndSet(null));
			closeQuietly(socket.getAndSet(null));
		}

		@Override
		public void send(Serializable message)
			throws Exception
		{
			try
			{
				// Null before the first connection, during reconnects and after disconnect; in
				// those cases the message is dropped without an error.
				ObjectOutputStream oos = output.get();
				if (oos != null)
				{
					oos.writeObject(message);
					oos.flush();
					//ObjectOutputStream keeps every written object in memory until reset
					oos.reset(); 
				}
			}
			catch (IOException e)
			{
				error("failed to send", e);
				getTransport().reconnect();
			}
			catch (Exception e)
			{
				error("failed to send", e);
			}
		}
		
		@Override
		public void run()
		{
			info(getName() + " started");
			
			while (!Thread.currentThread().isInterrupted())
			{
				try
				{
					reconnect.await();
					
					info(getName() + " is connecting...");
					// Cleared before dialing so send drops messages rather than writing to the
					// dead connection.
					closeQuietly(output.getAndSet(null));
					closeQuietly(socket.getAndSet(null));
					
					if (doConnect())
					{
						info(getName() + " was successfully connected");
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
				catch (Exception e)
				{
					error("unhandled exception in thread: " + getName(), e);
				}
			}
			
			info(getName() + " stopped");
		}
		
		private boolean doConnect()
		{
			try
			{
				// For example, with the 15000 ms default and the last attempt 4000 ms ago, it
				// sleeps 11000 ms.
				if (lastReconnectTimestamp > 0)
				{
					long timeElapsed = System.currentTimeMillis() - lastReconnectTimestamp;
					long timeToWait = getReconnectDelay() - timeElapsed;
					if (timeToWait > 0)
					{
						sleep(timeToWait);
					}
				}
				
				int max = getMaxReconnectAttempts();
				// With max 3 the counter passes the check at 0, 1, 2 and 3, so four attempts are
				// made. After that reconnect.close() is never reached, so run keeps returning here
				// once per reconnectDelay and gives up each time.
				if (max > 0 && reconnectAttempts > max)
				{
					info(getName() + " max reconnect attempts reached");
					return false;
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return false;
			} 
			finally
			{
				// Runs even when giving up or interrupted, so every pass counts and restarts the
				// delay.
				reconnectAttempts++;
				lastReconnectTimestamp = System.currentTimeMillis();
			}
			
			boolean successful = false;
			Socket s = null;
			ObjectOutputStream oos = null;
			
			try
			{
				s = new Socket(getHost(), getPort());
				s.setKeepAlive(true);
				oos = new ObjectOutputStream(s.getOutputStream());

				socket.set(s);
				output.set(oos);
				
				// Socket and stream are set before the gate is closed, so they are in place for
				// send when the loop next waits.
				reconnect.close();				
				successful = true;
				reconnectAttempts = 0;
			}
			catch (Exception e)
			{
				error("failed to connect to " + getHost() + ":" + getPort() + ", attempts: " + reconnectAttempts, e);					
			}
			finally
			{
				if (!successful)
				{
					closeQuietly(oos);
					closeQuietly(s);
				}
			}
			
			return successful;
		}
		
		private void closeQuietly(Socket s)
		{
			try
			{
				if (s != null)
				{
					s.close();
				}
			}
			catch (Exception e)
			{
				error("failed to close socket", e);
			}
		}
		
		private void closeQuietly(OutputStream os)
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
			}
			catch (Exception e)
			{
				error("failed to close output stream", e);
			}
		}
	}
}
