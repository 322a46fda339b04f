/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import java.util.List;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The rates found by a SearchRateRequest; never null.
 */
public class SearchRateResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Rate> rates;

	public SearchRateResponse(List<Rate> rates) {
		this.rates = rates;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public List<Rate> getRates() {
		return rates;
	}
}
