/*
 * Hands out one shared, reference-counted channel per destination behind a dynamic JGroupsChannel
 * proxy. channels maps each destination, compared by its equals and hashCode, to a ChannelProxy
 * handler that owns one JGrupsTopicChannel and a count of holders. Each create() for an equal
 * destination raises that count and returns a new proxy object over the same handler. Through the
 * handler only the first open() reaches the real channel, and only the close() that brings the
 * count to zero closes it and drops the map entry; other methods pass straight through. A handler
 * whose count has reached zero is never revived, so a later create() builds a fresh channel.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.channel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.syvevik.adv.common.messaging.Destination;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGroupsChannelFactory implements JGroupsChannel.Factory {

	private static final Logger LOGGER = LoggerFactory.getLogger(JGroupsChannelFactory.class);
	private static final Class<?>[] CHANNEL_PROXY_INTERFACES = new Class<?>[] { JGroupsChannel.class };

	/**
	 * JGroupsチャンネルプロキシ。
	 * <p>
	 * 参照カウントを共有する。
	 * </p>
	 */
	private class ChannelProxy implements InvocationHandler {

		/**
		 * JGroupsチャンネル。
		 */
		private final JGroupsChannel channel;

		/**
		 * JGroupsチャンネルはオープンされているか。
		 */
		private final AtomicBoolean opened;

		/**
		 * 参照カウント。
		 */
		private final AtomicInteger referenceCount;

		/**
		 * JGroupsチャンネル宛先。
		 */
		private final JGroupsDestination destination;

		/**
		 * JGroupsチャンネルプロキシを構築する。
		 * @param d JGroupsチャンネル宛先。
		 * @param c JGroupsチャンネル。
		 */
		public ChannelProxy(JGroupsDestination d, JGroupsChannel c) {
			super();
			channel = c;
			destination = d;
			opened = new AtomicBoolean(false);
			// Starts at 1 because the handler is built for the create() call that will return it.
			referenceCount = new AtomicInteger(1);
		}

		/**
		 * JGroupsチャンネルを取得する。
		 * @return JGroupsチャンネルを返す。
		 */
		public JGroupsChannel getChannel() {
			return channel;
		}

		/**
		 * 参照カウントをインクリメントし、そして取得する。
		 * 参照カウントが既に0の場合はインクリメントせず0を返す。
		 * @return 参照カウント。
		 */
		public int incrementAndGetReferenceCount() {
			// A compare-and-set loop instead of incrementAndGet, so a count that has dropped to 0
			// stays 0: count 2 becomes 3 and returns 3, but count 0 returns 0 and the caller must
			// treat the handler as closed.
			for (;;) {
				int count = referenceCount.get();
				if (count == 0) {
					return 0;
				}
				if (referenceCount.compareAndSet(count, count + 1)) {
					return count + 1;
				}
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// check whether ignore the method
				boolean ignorable = false;
				// The opened flag is never reset, so after the first open() every further open()
				// through any proxy of this handler is dropped.
				if ("open".equals(method.getName())) {
					if (!opened.compareAndSet(false, true)) {
						ignorable = true;
					}
				}
				else if ("close".equals(method.getName())) {
					// Example: with three holders, the first two close() calls bring the count to
					// 2 and then 1 and are dropped; the third brings it to 0, removes this handler
					// from the map and is forwarded to the real channel.
					if (referenceCount.decrementAndGet() != 0) {
						ignorable = true;
					}
					else {
						// The two-argument remove deletes the entry only if it still maps to this
						// handler, so a newer handler for an equal destination is left in place.
						if (!channels.remove(destination, this)) {
							LOGGER.warn(new StringBuilder().append("failed to remove channel: ").append(channel).toString());
						}
					}
				}
				// ignore the method
				if (ignorable) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(new StringBuilder()
								.append("method ").append(method.getName())
								.append(" was ignored, channel: ").append(channel)
								.append(", rc: ").append(referenceCount.get())
								.toString());
					}
					return null;
				}
				// invoke the method
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(new StringBuilder()
							.append("method ").append(method.getName())
							.append(" is invoking, channel: ").append(channel)
							.append(", rc: ").append(referenceCount.get())
							.toString());
				}
				// Every method other than open and close, such as createProducer, createConsumer
				// or isOpen, is forwarded unchanged.
				return method.invoke(channel, args);
			}
			catch (InvocationTargetException e) {
				// the caller gets the channel's own exception
				throw e.getTargetException();
			}
		}
	}

	/**
	 * JGroupsチャンネルマップ。
	 */
	private final ConcurrentHashMap<JGroupsDestination, ChannelProxy> channels = new ConcurrentHashMap<JGroupsDestination, ChannelProxy>();

	/**
	 * JGroupsチャンネルファクトリを構築する。
	 */
	public JGroupsChannelFactory() {
		super();
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel.Factory#create(jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination)
	 */
	@Override
	public JGroupsChannel create(JGroupsDestination destination) throws Exception {
		// check parameters
		if (destination == null) {
			throw new IllegalArgumentException("invalid parameter destination");
		}
		if (destination.getDomain() == null) {
			throw new IllegalArgumentException("invalid parameter destination, domain can not be null");
		}
		// Only the topic domain has a channel implementation, so any other domain is rejected
		// before the map is consulted.
		if (destination.getDomain() != Destination.Domain.topic) {
			throw new IllegalArgumentException("invalid parameter destination, only topic is supported");
		}
		// get channel
		ChannelProxy proxy = channels.get(destination);
		// Fast path: an existing entry for an equal destination is joined by raising its count.
		if (proxy != null && proxy.incrementAndGetReferenceCount() == 0) {
			// The last holder already closed this one; it must not be reused.
			channels.remove(destination, proxy);
			proxy = null;
		}
		if (proxy == null) {
			JGroupsChannel channel = null;
			if (destination.getDomain() == Destination.Domain.topic) {
				channel = new JGrupsTopicChannel(destination);
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(new StringBuilder().append("created a channel: ").append(channel).toString());
			}
			proxy = new ChannelProxy(destination, channel);
			// add channel
			ChannelProxy v = channels.putIfAbsent(destination, proxy);
			// Another create() may have inserted a handler since the lookup, and putIfAbsent
			// returns it. If that handler is dead (count 0), it is removed and the insert retried;
			// the loop ends once this handler is stored or a live one has been joined.
			while (v != null && v.incrementAndGetReferenceCount() == 0) {
				channels.remove(destination, v);
				v = channels.putIfAbsent(destination, proxy);
			}
			if (v != null) {
				// A live handler was joined, so the channel built here is discarded; it was never
				// opened, so its close() only logs a warning.
				proxy.getChannel().close();
				proxy = v;
			}
		}
		// create channel proxy
		return (JGroupsChannel) Proxy.newProxyInstance(
				JGroupsChannel.class.getClassLoader() ,
				CHANNEL_PROXY_INTERFACES ,
				proxy);
	}
}
