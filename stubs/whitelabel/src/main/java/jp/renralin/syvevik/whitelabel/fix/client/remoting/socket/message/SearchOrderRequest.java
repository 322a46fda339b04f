/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import java.util.Date;
import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Asks for the order of a client order id, else the orders at or after a time, of a pair if given, oldest first.
 */
public class SearchOrderRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String clientOrderId;
	private Date orderTime;
	private CurrencyPair currencyPair;
	private int limit;

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public void setClientOrderId(String clientOrderId) {
		this.clientOrderId = clientOrderId;
	}

	public Date getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(Date orderTime) {
		this.orderTime = orderTime;
	}

	public CurrencyPair getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(CurrencyPair currencyPair) {
		this.currencyPair = currencyPair;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
