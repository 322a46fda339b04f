/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import java.util.List;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The orders found by a SearchOrderRequest; never null.
 */
public class SearchOrderResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<ClientOrder> orders;

	public SearchOrderResponse(List<ClientOrder> orders) {
		this.orders = orders;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public List<ClientOrder> getOrders() {
		return orders;
	}
}
