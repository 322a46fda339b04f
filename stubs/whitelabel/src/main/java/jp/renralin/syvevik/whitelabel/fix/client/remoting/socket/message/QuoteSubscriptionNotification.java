/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import java.util.List;
import jp.renralin.syvevik.whitelabel.fix.common.util.QuoteSubscription;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * All quote subscriptions of the server; never null.
 */
public class QuoteSubscriptionNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<QuoteSubscription> subscriptions;

	public QuoteSubscriptionNotification(List<QuoteSubscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public List<QuoteSubscription> getSubscriptions() {
		return subscriptions;
	}
}
