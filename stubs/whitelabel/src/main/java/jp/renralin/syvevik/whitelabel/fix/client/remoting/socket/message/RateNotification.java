/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Pushed by the server for every new rate.
 */
public class RateNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Rate rate;

	public RateNotification(Rate rate) {
		this.rate = rate;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public Rate getRate() {
		return rate;
	}
}
