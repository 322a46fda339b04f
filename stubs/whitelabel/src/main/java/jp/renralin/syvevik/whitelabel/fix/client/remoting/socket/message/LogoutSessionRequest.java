/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Asks the server to log a session out.
 */
public class LogoutSessionRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String sessionId;

	public LogoutSessionRequest(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public String getSessionId() {
		return sessionId;
	}
}
