/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.common.util;

import java.io.Serializable;
import java.util.Date;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The quote subscription of one currency pair.
 */
public class QuoteSubscription implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Why a subscription was refused.
	 */
	public enum RejectReason {
		UNKNOWN_SYMBOL
	}

	private final CurrencyPair currencyPair;
	private final String quoteReqId;
	private final RejectReason rejectReason;
	private final Date subscriptionTime;

	public QuoteSubscription(CurrencyPair currencyPair, String quoteReqId, RejectReason rejectReason, Date subscriptionTime) {
		this.currencyPair = currencyPair;
		this.quoteReqId = quoteReqId;
		this.rejectReason = rejectReason;
		this.subscriptionTime = subscriptionTime;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("currencyPair", currencyPair)
				.append("quoteReqId", quoteReqId).append("rejectReason", rejectReason)
				.append("subscriptionTime", subscriptionTime).toString();
	}

	public CurrencyPair getCurrencyPair() {
		return currencyPair;
	}

	public String getQuoteReqId() {
		return quoteReqId;
	}

	public RejectReason getRejectReason() {
		return rejectReason;
	}

	public Date getSubscriptionTime() {
		return subscriptionTime;
	}
}
