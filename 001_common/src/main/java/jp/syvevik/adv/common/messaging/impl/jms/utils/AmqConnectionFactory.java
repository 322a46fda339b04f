/*
 * Hands out ActiveMQ connections that are shared per provider and daemon flag. createConnection
 * holds the factory's lock while it looks up or builds a cached ActiveMQConnectionFactory with a
 * failover broker URL. It caches one real connection per key, wrapped in a ConnectionProxy that
 * counts holders. Each caller gets a new dynamic proxy backed by that shared handler. The handler
 * forwards only the first start, never forwards stop, and forwards close only for the last holder,
 * at which point the entry leaves the cache. Randomize, prefetch and reconnect settings affect
 * only factories built after they are set.
 */
package jp.syvevik.adv.common.messaging.impl.jms.utils;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import jp.syvevik.adv.common.messaging.impl.jms.JmsConnectionFactory;
import jp.syvevik.adv.common.messaging.impl.jms.JmsDestination;
import jp.syvevik.adv.common.messaging.impl.jms.JmsProvider;
import jp.syvevik.adv.common.utils.ClassUtils;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQPrefetchPolicy;
import org.apache.activemq.thread.TaskRunnerFactory;
import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AmqConnectionFactory implements JmsConnectionFactory {
	private final static Logger LOGGER = LoggerFactory
					.getLogger(AmqConnectionFactory.class);

	private boolean randomize = false;
	private int topicPrefetchSize = 0;
	private int queuePrefetchSize = 0;
	private int maxReconnectDelay = 0;

	/**
	 * Keyed by provider, then by the effective daemon flag; guarded by this factory's monitor,
	 * which createConnection and the close path in ConnectionProxy both hold.
	 */
	private HashMap<JmsProvider, HashMap<Boolean, ConnectionProxy>> connections = new HashMap<JmsProvider, HashMap<Boolean, ConnectionProxy>>();
	/**
	 * Factories are cached per key and never removed, unlike connections.
	 */
	private HashMap<JmsProvider, HashMap<Boolean, ConnectionFactory>> factories = new HashMap<JmsProvider, HashMap<Boolean, ConnectionFactory>>();

	public AmqConnectionFactory() {
	}

	public boolean isRandomize() {
		return this.randomize;
	}

	public void setRandomize(boolean randomize) {
		this.randomize = randomize;
	}

	public int getTopicPrefetchSize() {
		return this.topicPrefetchSize;
	}

	public void setTopicPrefetchSize(int topicPrefetchSize) {
		this.topicPrefetchSize = topicPrefetchSize;
	}

	public int getQueuePrefetchSize() {
		return this.queuePrefetchSize;
	}

	public void setQueuePrefetchSize(int queuePrefetchSize) {
		this.queuePrefetchSize = queuePrefetchSize;
	}

	public int getMaxReconnectDelay() {
		return this.maxReconnectDelay;
	}

	public void setMaxReconnectDelay(int maxReconnectDelay) {
		this.maxReconnectDelay = maxReconnectDelay;
	}

	@Override
	public synchronized Connection createConnection(JmsDestination destination,
					boolean daemon) throws JMSException {
		if (destination == null)
			throw new IllegalArgumentException("invalid parameter destination");
		if (destination.getProvider() == null)
			throw new IllegalArgumentException(
							"invalid parameter destination, provider can not be null");

		// A caller on a daemon thread always gets the daemon connection, even when it asks for a
		// non-daemon one.
		if (Thread.currentThread().isDaemon())
			daemon = true;

		return getSharableConnection(destination.getProvider(), daemon);
	}

	private Connection getSharableConnection(JmsProvider provider, boolean daemon)
					throws JMSException {
		HashMap<Boolean, ConnectionProxy> map = this.connections.get(provider);
		if (map == null) {
			map = new HashMap<Boolean, ConnectionProxy>();
			this.connections.put(provider, map);
		}

		ConnectionProxy proxy = map.get(daemon);
		// No live connection for this key: create one, attach listeners and cache its handler with
		// a count of 1; otherwise the existing holder count goes up by one.
		if (proxy == null) {
			Connection connection = this.getConnectionFactory(provider, daemon)
							.createConnection();

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("created a connection: {}, provider: {}, daemon: {}",
								connection, provider, daemon);
			}

			connection.setExceptionListener(new ExceptionListenerImpl());
			((ActiveMQConnection) connection)
							.addTransportListener(new TransportListenerImpl(provider
											.getUrls()));
			if (daemon) {
				((ActiveMQConnection) connection)
								.setSessionTaskRunner(new TaskRunnerFactory(
												"ActiveMQ Session Task",
												Thread.NORM_PRIORITY, true, 1000));
			}

			proxy = new ConnectionProxy(connection, provider, daemon);
			map.put(daemon, proxy);
		} else {
			proxy.incrementAndGetReferenceCount();
		}

		// Every call makes a new proxy over the same handler, so all holders share one started
		// flag and one count; the proxy implements the interfaces collected from the real
		// connection's class.
		Class<?>[] interfaces = ClassUtils.getAllInterfacesAsArray(proxy.connection
						.getClass());
		return (Connection) Proxy.newProxyInstance(Connection.class
						.getClassLoader(), interfaces, proxy);
	}

	private ConnectionFactory getConnectionFactory(JmsProvider provider,
					boolean daemon) {
		HashMap<Boolean, ConnectionFactory> map = this.factories.get(provider);
		if (map == null) {
			map = new HashMap<Boolean, ConnectionFactory>();
			this.factories.put(provider, map);
		}

		ConnectionFactory result = map.get(daemon);
		if (result == null) {
			result = createConnectionFactory(provider, daemon);
			map.put(daemon, result);
		}

		return result;
	}

	private ConnectionFactory createConnectionFactory(JmsProvider provider,
					boolean daemon) {
		// Builds a failover URL from every provider URL, trimmed; for urls u1 and u2 with daemon
		// true, randomize false and maxReconnectDelay 5000 it gives
		// failover:(u1?daemon=true,u2?daemon=true)?randomize=false&maxReconnectDelay=5000, and a
		// delay of 0 drops the last parameter.
		StringBuilder brokerUrl = new StringBuilder("failover:(");

		Iterator<String> iter = provider.getUrls().iterator();
		while (iter.hasNext()) {
			String url = iter.next();
			brokerUrl.append(url.trim());
			if (daemon) {
				brokerUrl.append("?daemon=true");
			}

			if (iter.hasNext()) {
				brokerUrl.append(",");
			}
		}
		brokerUrl.append(")?randomize=").append(isRandomize());
		if (getMaxReconnectDelay() > 0) {
			brokerUrl.append("&maxReconnectDelay=").append(
							getMaxReconnectDelay());
		}

		// A null or blank user or password falls back to ActiveMQConnection's defaults.
		String user = isEmpty(user = provider.getUser()) ? ActiveMQConnection.DEFAULT_USER
						: user;
		String password = isEmpty(password = provider.getPassword()) ? ActiveMQConnection.DEFAULT_PASSWORD
						: password;
		ActiveMQConnectionFactory result = new ActiveMQConnectionFactory(user,
						password, brokerUrl.toString());

		// A size of zero or less keeps the policy's own default for that domain.
		ActiveMQPrefetchPolicy policy = new ActiveMQPrefetchPolicy();
		if (getTopicPrefetchSize() > 0) {
			policy.setTopicPrefetch(getTopicPrefetchSize());
		}
		if (getQueuePrefetchSize() > 0) {
			policy.setQueuePrefetch(getQueuePrefetchSize());
		}
		result.setPrefetchPolicy(policy);

		return result;
	}

	private static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty.
		return s == null || s.trim().equals("");
	}

	/**
	 * Logs connection-level JMS errors with the current thread as id:name, plus a :daemon suffix
	 * on daemon threads, for example 12:worker:daemon.
	 */
	private static class ExceptionListenerImpl implements ExceptionListener {

		@Override
		public void onException(JMSException e) {
			StringBuilder sb = new StringBuilder();
			sb.append(Thread.currentThread().getId());
			sb.append(":").append(Thread.currentThread().getName());
			if (Thread.currentThread().isDaemon()) {
				sb.append(":").append("daemon");
			}

			LOGGER.error("unhandled exception in thread[" + sb.toString() + "]",
							e);
		}
	}

	/**
	 * Only logs transport state changes together with the provider's URL list; commands are
	 * ignored.
	 */
	private static class TransportListenerImpl implements TransportListener {
		private List<String> urls;

		public TransportListenerImpl(List<String> urls) {
			this.urls = urls;
		}

		@Override
		public void onCommand(Object cmd) {
		}

		@Override
		public void onException(IOException ioe) {
			LOGGER.warn(
							"unhandled exception in transport listener, urls: {}",
							this.urls.toString());
		}

		@Override
		public void transportInterupted() {
			LOGGER.warn("tranport interrupted, urls: {}", this.urls.toString());
		}

		@Override
		public void transportResumed() {
			LOGGER.info("tranport resumed, urls: {}", this.urls.toString());
		}

	}

	/**
	 * Invocation handler shared by every proxy returned for one provider and daemon key; it owns
	 * the real connection and the number of open holders.
	 */
	private class ConnectionProxy implements InvocationHandler {
		private final boolean daemon;
		private final JmsProvider provider;
		private final Connection connection;
		private final AtomicBoolean started;
		private final AtomicInteger referenceCount;

		public ConnectionProxy(Connection connection,
						JmsProvider provider, boolean daemon) {
			this.daemon = daemon;
			this.provider = provider;
			this.connection = connection;

			this.started = new AtomicBoolean(false);
			// Starts at 1 for the caller whose request created the connection.
			this.referenceCount = new AtomicInteger(1);
		}

		public int incrementAndGetReferenceCount() {
			return this.referenceCount.incrementAndGet();
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
						throws Throwable {
			try {
				boolean ignorable = false;

				// Only the first start reaches the real connection and later ones are skipped;
				// stop is never forwarded, so the shared connection keeps running until the last
				// close.
				if ("start".equals(method.getName())) {
					if (!this.started.compareAndSet(false, true)) {
						ignorable = true;
					}
				} else if ("stop".equals(method.getName())) {
					ignorable = true;
				} else if ("close".equals(method.getName())) {
					// The count drop and cache removal happen under the factory's monitor, so
					// createConnection cannot reuse the entry midway. With two holders, the first
					// close takes the count to 1 and is skipped. The second close takes it to 0,
					// stops the connection, removes the entry, then falls through and forwards
					// close.
					synchronized (AmqConnectionFactory.this) {
						if (this.referenceCount.decrementAndGet() != 0) {
							ignorable = true;
						} else {
							try {
								connection.stop();
							} catch (Exception e) {
								LOGGER.error("failed to stop connection: "
												+ connection + ", provider: " + provider
												+ ", daemon: " + daemon, e);
							}

							boolean removed = false;
							HashMap<Boolean, ConnectionProxy> map = connections.get(provider);
							if (map != null) {
								// Removal counts only if the cached handler is this very instance.
								removed = (map.remove(daemon) == this);
							}

							if (!removed) {
								LOGGER.warn("failed to remove connection: "
												+ connection + ", provider: " + provider
												+ ", daemon: " + daemon);
							}
						}
					}
				}

				if (ignorable) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("method " + method.getName()
										+ " was ignored, connection: "
										+ this.connection + ", provider: " + provider
										+ ", daemon: " + this.daemon + ", rc: "
										+ this.referenceCount.get());
					}

					return null;
				} else {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("method " + method.getName()
										+ " is invoked, connection: "
										+ this.connection + ", provider: " + provider
										+ ", daemon: " + this.daemon + ", rc: "
										+ this.referenceCount.get());
					}

					// Forwarded calls run on the real connection; the target exception is
					// unwrapped below, so callers see the original JMSException or runtime error.
					return method.invoke(this.connection, args);
				}
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}
}
