/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Asks the server to subscribe the quotes of a pair.
 */
public class SubscribeQuoteRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private CurrencyPair currencyPair;

	public SubscribeQuoteRequest() {
	}

	public SubscribeQuoteRequest(CurrencyPair currencyPair) {
		this.currencyPair = currencyPair;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public CurrencyPair getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(CurrencyPair currencyPair) {
		this.currencyPair = currencyPair;
	}
}
