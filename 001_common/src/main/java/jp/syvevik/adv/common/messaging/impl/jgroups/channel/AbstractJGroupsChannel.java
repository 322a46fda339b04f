/*
 * Base for a channel bound to one destination. open() builds a JChannel from the destination's
 * properties URL, installs an inner Receiver and joins the cluster named by the destination's
 * name, then loads the current members and calls the subclass hook doOpen. The Receiver runs on
 * JGroups threads: it hands each message to the subclass onMessage, tracks block and unblock in
 * the blocked flag, and replaces the member list on each new view. close() runs doClose, closes
 * the JChannel and empties the members. The opened flag lets each of open and close act only once
 * per transition, and the channel field is set only once open() has begun.
 */
package jp.syvevik.adv.common.messaging.impl.jgroups.channel;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;

import org.jgroups.Address;
import org.jgroups.ExtendedReceiverAdapter;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.View;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJGroupsChannel implements JGroupsChannel {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractJGroupsChannel.class);

	/**
	 * JGroupsチャンネル。
	 */
	protected JChannel channel;

	/**
	 * チャンネルがオープンされているか。
	 */
	protected final AtomicBoolean opened;

	/**
	 * チャンネルがブロックされているか。
	 */
	protected final AtomicBoolean blocked;

	/**
	 * チャンネルが詳細ログをサポートするか。
	 */
	protected final AtomicBoolean verbose;

	/**
	 * JGroupsチャンネル宛先。
	 */
	protected final JGroupsDestination destination;

	/**
	 * 同一トピックのメンバーのリスト。
	 */
	protected final CopyOnWriteArrayList<Address> members;

	/**
	 * JGroupsチャンネルをオープンする。
	 */
	protected abstract void doOpen() throws Exception;

	/**
	 * JGroupsチャンネルをクローズする。
	 */
	protected abstract void doClose() throws Exception;

	/**
	 * JGroupsメッセージを処理する。
	 */
	protected abstract void onMessage(Message message) throws Exception;

	/**
	 * JGroupsチャンネルを構築する。
	 * @param destination JGroupsチャンネル宛先。
	 */
	public AbstractJGroupsChannel(JGroupsDestination destination) {
		super();
		this.destination = destination;
		opened = new AtomicBoolean(false);
		blocked = new AtomicBoolean(false);
		verbose = new AtomicBoolean(false);
		members = new CopyOnWriteArrayList<Address>();
	}

	/**
	 * チャンネルがブロックされているか。
	 */
	public boolean isBlocked() {
		return blocked.get();
	}

	/**
	 * チャンネルが詳細ログをサポートするか。
	 * @return チャンネルが詳細ログをサポートする場合は true を、それ以外の場合は false を返す。
	 */
	public boolean isVerbose() {
		return verbose.get();
	}

	/**
	 * チャンネルが詳細ログをサポートするか設定する。
	 * @param verbose 詳細ログをサポートする場合は true を、それ以外の場合は false。
	 */
	public void setVerbose(boolean verbose) {
		this.verbose.set(verbose);
	}

	/**
	 * JGroupsチャンネルの宛先を取得する。
	 * @return JGroupsチャンネルの宛先を返す。
	 */
	public JGroupsDestination getDestination() {
		return destination;
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel#isOpen()
	 */
	@Override
	public final boolean isOpen() {
		return opened.get();
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel#open()
	 */
	@Override
	public final void open() throws Exception {
		// Setting opened before any work means a second concurrent open() returns here instead of
		// building a second JChannel.
		if (!opened.compareAndSet(false, true)) {
			LOGGER.warn("the channel has already been opened, destination: {}" , getDestination());
			return;
		}
		boolean successful = false;
		try {
			// open channel
			channel = new JChannel(getDestination().getProperties());
			channel.setOpt(0, Boolean.TRUE);
			channel.setOpt(3, Boolean.TRUE);
			channel.setReceiver(new Receiver());
			channel.connect(getDestination().getName());
			// reset members
			refreshMembers(channel.getView());
			// do open
			doOpen();
			successful = true;
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// If any step failed, opened is already true, so calling close() turns it back to
			// false and lets a later open() try again; the exception still reaches the caller
			// through the catch above.
			if (!successful) {
				close();
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.syvevik.adv.common.messaging.impl.jgroups.channel.JGroupsChannel#close()
	 */
	@Override
	public void close() throws Exception {
		// Only the call that flips opened from true to false does any closing; repeated close()
		// calls, including the one made by a failed open(), only log a warning.
		if (!opened.compareAndSet(true, false)) {
			LOGGER.warn("the channel has already been closed, destination: {}" , getDestination());
			return;
		}
		try {
			// doClose has its own try so that the JChannel is closed in the finally even when the
			// subclass hook throws; members is cleared only when both steps succeed.
			try {
				// do close
				doClose();
			}
			finally {
				// close channel
				channel.close();
			}
			// reset members
			members.clear();
		}
		catch (Exception e) {
			// Failures are logged and not rethrown, so close() returns normally and opened stays
			// false either way.
			LOGGER.error(new StringBuilder()
					.append("failed to close, destination: " + getDestination())
					.toString() , e);
		}
	}

	/**
	 * 同一トピックのメンバーを更新する。
	 * @param view チャンネルのロール。
	 */
	protected void refreshMembers(View view) {
		// Locking members makes clear plus addAll one step against other code that locks the same
		// list; code that reads without the lock may see the list empty between the two writes.
		synchronized (members) {
			members.clear();
			members.addAll(view.getMembers());
		}
	}

	/**
	 * JGroupsメッセージおよびチャンネルロールを受信する。
	 */
	protected class Receiver extends ExtendedReceiverAdapter {

		@Override
		public void receive(Message message) {
			// A null message is logged and dropped, so onMessage implementations receive only
			// non-null messages.
			if (message == null) {
				LOGGER.warn("received a null message, destination: {}" , getDestination());
				return;
			}
			// handle message received
			try {
				// Any exception from the subclass is logged below and is not thrown back into the
				// JGroups thread that delivered the message.
				onMessage(message);
			}
			catch (Exception e) {
				LOGGER.error(new StringBuilder()
						.append("unhandled exception in onMessage, destination: " + getDestination())
						.toString() , e);
			}
		}

		@Override
		public void block() {
			LOGGER.info("the channel was blocked, destination: {}" , getDestination());
			// The flag is set before blockOk acknowledges the block to JGroups, so isBlocked()
			// already reports true when the acknowledgement goes out.
			blocked.set(true);
			channel.blockOk();
		}

		@Override
		public void unblock() {
			LOGGER.info("the channel was unblocked, destination: {}" , getDestination());
			blocked.set(false);
		}

		/**
		 * Suspected members stay in the list; it changes only when the next view arrives through
		 * viewAccepted.
		 */
		@Override
		public void suspect(Address member) {
		}

		@Override
		public void viewAccepted(View view) {
			refreshMembers(view);
		}
	}
}
