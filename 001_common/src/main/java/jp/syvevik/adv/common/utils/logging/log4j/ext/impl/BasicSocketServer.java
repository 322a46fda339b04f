/*
 * Socket server that reads serialized objects from clients and passes each one to the listeners.
 * doStart binds a ServerSocket and starts an Acceptor thread, which spawns one Worker thread per
 * connection. Each Worker reads objects until the stream ends, fails or the server stops, and
 * notifies listeners on its own thread. doStop closes the server socket and every worker socket,
 * which breaks the blocked accept and readObject calls so the threads exit.
 */
package jp.syvevik.adv.common.utils.logging.log4j.ext.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.logging.log4j.Log4jInitializer;
import jp.syvevik.adv.common.utils.logging.log4j.ext.Log4jMessageListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class BasicSocketServer extends AbstractSocketServer
{
	private static final Logger LOGGER = Logger.getLogger(BasicSocketServer.class);

	private int port;
	private Acceptor acceptor;
	private ServerSocket serverSocket;
	private CopyOnWriteArrayList<Worker> workers;
	/**
	 * Atomic so setThreadFactory can swap it at any time; each new thread uses whichever factory
	 * is current when it is created.
	 */
	private AtomicReference<ThreadFactory> threadFactory;

	public BasicSocketServer(int port)
	{
		this(port, new XThreadFactory(BasicSocketServer.class.getSimpleName(), true));
	}

	public BasicSocketServer(int port, ThreadFactory tf)
	{
		this.port = port;
		this.workers = new CopyOnWriteArrayList<Worker>();
		this.threadFactory = new AtomicReference<ThreadFactory>(tf);
	}

	public ThreadFactory getThreadFactory()
	{
		return threadFactory.get();
	}

	public void setThreadFactory(ThreadFactory tf)
	{
		threadFactory.set(tf);
	}

	@Override
	protected void doStart()
		throws Exception
	{
		serverSocket = new ServerSocket(port);
		acceptor = new Acceptor();

		// start has already set started to true, so the Acceptor's loop runs.
		getThreadFactory().newThread(acceptor).start();
	}

	@Override
	protected void doStop()
		throws Exception
	{
		try
		{
			// Closing the server socket makes the blocked accept throw, which ends the Acceptor
			// loop.
			acceptor.terminate();
			acceptor = null;

			for (Worker worker : workers)
			{
				// Each closed socket makes its worker's readObject fail; the worker then removes
				// itself, which the copy-on-write iteration tolerates.
				worker.terminate();
			}

			// the acceptor may already have closed and cleared the server socket
			if (serverSocket != null)
			{
				serverSocket.close();
			}
		}
		catch (Exception e)
		{
			LOGGER.error("failed to close server socket", e);
		}
		finally
		{
			serverSocket = null;
		}
	}

	private class Acceptor implements Runnable
	{
		@Override
		public void run()
		{
			LOGGER.info("acceptor started, port: " + port);

			// Any exception ends the loop, including the one accept throws when doStop closes the
			// socket.
			while (isStarted())
			{
				try
				{
					LOGGER.info("listening port: " + port);

					Socket s = serverSocket.accept();
					LOGGER.info("accepted a connection, client: " + s.getRemoteSocketAddress());

					Worker worker = new Worker(s);
					// Listed before its thread starts so doStop can reach it.
					workers.add(worker);

					getThreadFactory().newThread(worker).start();
				}
				catch (Exception e)
				{
					LOGGER.error("unhandled exception in acceptor, port: " + port, e);
					break;
				}
			}

			LOGGER.info("acceptor stopped, port: " + port);
		}

		public void terminate()
		{
			try
			{
				if (serverSocket != null)
				{
					serverSocket.close();
					serverSocket = null;
				}
			}
			catch (Exception e)
			{
				// nothing to do
			}
		}
	}

	private class Worker implements Runnable
	{
		private SocketAddress client;
		private AtomicReference<Socket> socket;

		public Worker(Socket socket)
		{
			this.socket = new AtomicReference<Socket>(socket);
		}

		@Override
		public void run()
		{
			ObjectInputStream ois = null;

			try
			{
				client = socket.get().getRemoteSocketAddress();
				LOGGER.info("worker started, client: " + client);

				ois = new ObjectInputStream(socket.get().getInputStream());

				while (isStarted())
				{
					// End of stream or a closed socket raises an IOException, which is logged
					// below as a broken connection.
					Serializable message = (Serializable) ois.readObject();

					if (message != null)
					{
						notifyListeners(client, message);
					}
					else
					{
						// A null object from the client ends this connection.
						LOGGER.warn("received a null object, client: " + client);
						break;
					}
				}
			}
			catch (IOException e)
			{
				LOGGER.info("connection broken, client: " + client + ", detail: " + ExceptionUtils.getFullStackTrace(e));
			}
			catch (Exception e)
			{
				LOGGER.error("unhandled exception in worker, client: " + client, e);
			}
			finally
			{
				// close quietly
				IOUtils.closeQuietly(ois);

				try
				{
					Socket s = socket.getAndSet(null);
					if (s != null)
					{
						s.close();
					}
				}
				catch (Exception e)
				{
				}

				// Done on every exit path, so the list holds only live workers.
				workers.remove(this);
			}

			LOGGER.info("worker stopped, client: " + client);
		}

		/**
		 * getAndSet hands the socket to only one of this method and run's finally block, so it is
		 * closed just once.
		 */
		public void terminate()
		{
			try
			{
				Socket s = socket.getAndSet(null);
				if (s != null)
				{
					s.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Demo: listens on port 7777, prints each object with its sender, and stops when q is entered
	 * or standard input ends.
	 */
	public static void main(String[] args)
		throws Exception
	{
		Log4jInitializer.initialize();

		int port = 7777;
		BasicSocketServer server = new BasicSocketServer(port);
		server.addMessageListener(new Log4jMessageListener()
		{
			@Override
			public void onMessage(SocketAddress client, Serializable message)
			{
				System.out.println(client + ": " + message);
			}
		});

		server.start();

		System.out.println("press \"q\" to quit");

		// wait until "q" is pressed
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String line = br.readLine();
		while (line != null && !line.equals("q"))
		{
			line = br.readLine();
		}

		// stop server
		server.stop();
	}
}
