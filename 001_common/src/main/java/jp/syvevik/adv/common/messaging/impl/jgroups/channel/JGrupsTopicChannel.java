/*
 * Topic channel that fans each received JGroups message out to local objects. A message with a
 * destination address, meaning it was sent to this member alone, goes to the listener of every
 * registered producer. A group-wide message is offered to the queue of every registered consumer.
 * Producers and consumers add themselves to the copy-on-write lists when constructed and remove
 * themselves on close(), so the loops in onMessage, which run on the JGroups receive thread,
 * iterate over a snapshot. Producers send through the JChannel the base class creates, so open()
 * must have run before send(); consumers pull from their own queue with receive(timeout).
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.channel;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.messaging.MessagingException;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsMessageListener;
import jp.syvevik.adv.common.utils.concurrent.EvictableBlockingQueue;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jgroups.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGrupsTopicChannel extends AbstractJGroupsChannel {

	private static final Logger LOGGER = LoggerFactory.getLogger(JGrupsTopicChannel.class);

	/**
	 * トピックのメッセージの送信者リスト。
	 */
	private final CopyOnWriteArrayList<TopicProducer> producers;

	/**
	 * トピックのメッセージの受信者リスト。
	 */
	private final CopyOnWriteArrayList<TopicConsumer> consumers;

	/* (非 Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only the destination is printed; JGroupsChannelFactory logs channels through this
		// method.
		return new ToStringBuilder(this , ToStringStyle.SHORT_PREFIX_STYLE)
				.append("destination" , getDestination())
				.toString();
	}

	/**
	 * トピックのメッセージの送信者。
	 */
	protected class TopicProducer implements JGroupsChannel.Producer {

		/**
		 * メッセージの送信元ID。
		 */
		private final int id;

		/**
		 * JGroupsメッセージリスナ。
		 */
		private final AtomicReference<JGroupsMessageListener> listener;

		/**
		 * トピックのメッセージの送信者を構築する。
		 */
		public TopicProducer() {
			super();
			// The id is this producer's identity hash, not a sequence number.
			id = System.identityHashCode(this);
			listener = new AtomicReference<JGroupsMessageListener>();
			// Registering in the constructor means addressed messages reach this producer's
			// listener, once one is set, until close() removes it.
			producers.add(this);
		}

		/* (非 Javadoc)
		 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel.Producer#getId()
		 */
		@Override
		public int getId() {
			return id;
		}

		/* (非 Javadoc)
		 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel.Producer#close()
		 */
		@Override
		public void close() throws Exception {
			producers.remove(this);
		}

		/* (非 Javadoc)
		 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel.Producer#send(org.jgroups.Message)
		 */
		@Override
		public void send(Message message) throws Exception {
			// Goes through the JChannel set by open(), which every producer of this channel
			// shares; the message's own destination address decides whether one member or the
			// whole group receives it.
			channel.send(message);
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("sent a message: {}, destination: {}" , message , getDestination().getName());
			}
		}

		@Override
		public JGroupsMessageListener getMessageListener() {
			return listener.get();
		}

		@Override
		public void setMessageListener(JGroupsMessageListener listener) {
			// onMessage reads the listener for each message, so a replacement applies from the
			// next dispatched message.
			this.listener.set(listener);
		}
	}

	/**
	 * トピックのメッセージの受信者。
	 */
	protected class TopicConsumer implements JGroupsChannel.Consumer {

		/**
		 * メッセージの受信元ID。
		 */
		private final int id;

		/**
		 * JGroupsメッセージキュー。
		 */
		private final EvictableBlockingQueue<Message> messages;

		/**
		 * トピックのメッセージの受信者を構築する。
		 * @param prefetchSize 事前読み込みサイズ。
		 */
		public TopicConsumer(int prefetchSize) {
			super();
			id = System.identityHashCode(this);
			// The queue is built with prefetchSize, which createConsumer has already checked is at
			// least 1.
			messages = new EvictableBlockingQueue<Message>(prefetchSize);
			// Registered at construction, so group messages start queuing right away, even before
			// the first receive().
			consumers.add(this);
		}

		/* (非 Javadoc)
		 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel.Consumer#getId()
		 */
		@Override
		public int getId() {
			return id;
		}

		/* (非 Javadoc)
		 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel.Consumer#close()
		 */
		@Override
		public void close() throws Exception {
			consumers.remove(this);
		}

		/* (非 Javadoc)
		 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel.Consumer#receive(long)
		 */
		@Override
		public Message receive(long timeout) throws InterruptedException {
			// Waits up to timeout milliseconds; a null result means nothing arrived in that time
			// and is returned without logging.
			Message message = messages.poll(timeout , TimeUnit.MILLISECONDS);
			if (message == null) {
				return null;
			}
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("received a message: {}, destination: {}, from: {}" , new Object[] { message.getObject() , getDestination().getName() , message.getSrc() });
			}
			return message;
		}

		/**
		 * トピックのメッセージを格納する。
		 * @param message JGroupsメッセージ。
		 * @param timeout 待機時間（ミリ秒）。
		 * @return 格納に成功した場合はtrueを、成功しない場合はfalseを返す。
		 * @throws InterruptedException 割り込み例外。
		 */
		public boolean enqueue(Message message, long timeout) throws InterruptedException {
			// The result of the timed offer is logged and passed back; onMessage passes
			// Long.MAX_VALUE as the wait.
			boolean r = messages.offer(message , timeout , TimeUnit.MILLISECONDS);
			if (isVerbose() && LOGGER.isInfoEnabled()) {
				LOGGER.info("enqueued a message: {}, destination: {}, successful: {}" , new Object[] { message.getObject() , getDestination().getName() , r });
			}
			return r;
		}
	}

	/**
	 * JGroupsトピックチャンネルを構築する。
	 * @param destination JGroups宛先。
	 */
	public JGrupsTopicChannel(JGroupsDestination destination) {
		super(destination);
		producers = new CopyOnWriteArrayList<TopicProducer>();
		consumers = new CopyOnWriteArrayList<TopicConsumer>();
	}

	/**
	 * A topic channel needs no work beyond what the base class does to open or close.
	 */
	@Override
	protected void doOpen() throws MessagingException {
	}

	@Override
	protected void doClose() throws MessagingException {
	}

	@Override
	protected void onMessage(Message message) throws Exception {
		// handle message received
		if (message.getDest() != null) {
			// An addressed message goes only to producers' listeners, never to the consumers. An
			// exception from one listener ends the loop, so later producers miss that message, and
			// Receiver.receive logs it.
			for (TopicProducer producer : producers) {
				// invoke JGroupsMessageListener
				if (producer.getMessageListener() != null) {
					producer.getMessageListener().onMessage(message);
				}
			}
			return;
		}
		// Each consumer is offered the same Message instance in turn on the JGroups receive
		// thread, so a slow offer to one consumer holds up the next; a false result is only
		// logged.
		for (TopicConsumer consumer : consumers) {
			if (!consumer.enqueue(message , Long.MAX_VALUE)) {
				LOGGER.warn("failed to enqueue message: {}, destination: {}" , message.getObject() , getDestination().getName());
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel#createProducer()
	 */
	@Override
	public Producer createProducer() throws Exception {
		// A new producer is built and registered on each call; this method does not check whether
		// the channel is open.
		return new TopicProducer();
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel#createConsumer(int)
	 */
	@Override
	public Consumer createConsumer(int prefetchSize) throws Exception {
		// A prefetch size below 1 is refused before any consumer is built or registered.
		if (prefetchSize < 1) {
			throw new IllegalArgumentException(new StringBuilder()
					.append("invalid prefetchSize: ").append(prefetchSize)
					.toString());
		}
		return new TopicConsumer(prefetchSize);
	}
}
