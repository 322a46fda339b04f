/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Pushed by the server for every new or changed order.
 */
public class OrderNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ClientOrder order;

	public OrderNotification(ClientOrder order) {
		this.order = order;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public ClientOrder getOrder() {
		return order;
	}
}
