/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The sessions of the server; never null.
 */
public class SessionNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Entry> entries;

	public SessionNotification(List<Entry> entries) {
		this.entries = entries;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public List<Entry> getEntries() {
		return entries;
	}

	/**
	 * One session of the server.
	 */
	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * The trading state of a session.
		 */
		public enum TradingSessionStatus {
			OPEN, CLOSED
		}

		private final String sessionId;
		private final Date startTime;
		private final boolean loggedOn;
		private final TradingSessionStatus tradingSessionStatus;

		public Entry(String sessionId, Date startTime, boolean loggedOn, TradingSessionStatus tradingSessionStatus) {
			this.sessionId = sessionId;
			this.startTime = startTime;
			this.loggedOn = loggedOn;
			this.tradingSessionStatus = tradingSessionStatus;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}

		public String getSessionId() {
			return sessionId;
		}

		public Date getStartTime() {
			return startTime;
		}

		public boolean isLoggedOn() {
			return loggedOn;
		}

		public TradingSessionStatus getTradingSessionStatus() {
			return tradingSessionStatus;
		}
	}
}
