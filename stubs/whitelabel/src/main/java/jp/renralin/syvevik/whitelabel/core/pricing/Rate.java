/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.core.pricing;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A quote of one currency pair: ask and bid ladders, best price first.
 */
public class Rate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String rateId;
	private final Date rateTime;
	private final CurrencyPair currencyPair;
	private final boolean tradable;
	private final List<Ladder> askLadders = new ArrayList<Ladder>();
	private final List<Ladder> bidLadders = new ArrayList<Ladder>();

	public Rate(String rateId, Date rateTime, CurrencyPair currencyPair, boolean tradable) {
		this.rateId = rateId;
		this.rateTime = rateTime;
		this.currencyPair = currencyPair;
		this.tradable = tradable;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("rateId", rateId)
				.append("rateTime", rateTime).append("currencyPair", currencyPair).append("tradable", tradable)
				.append("askLadders", askLadders).append("bidLadders", bidLadders).toString();
	}

	public String getRateId() {
		return rateId;
	}

	public Date getRateTime() {
		return rateTime;
	}

	public CurrencyPair getCurrencyPair() {
		return currencyPair;
	}

	public boolean isTradable() {
		return tradable;
	}

	public List<Ladder> getAskLadders() {
		return askLadders;
	}

	public List<Ladder> getBidLadders() {
		return bidLadders;
	}

	/**
	 * One step of a ladder: the price for amounts up to the upper amount.
	 */
	public static class Ladder implements Serializable {
		private static final long serialVersionUID = 1L;

		private final BigDecimal price;
		private final BigDecimal upperAmount;

		public Ladder(BigDecimal price, BigDecimal upperAmount) {
			this.price = price;
			this.upperAmount = upperAmount;
		}

		@Override
		public String toString() {
			return price + "@" + upperAmount;
		}

		public BigDecimal getPrice() {
			return price;
		}

		public BigDecimal getUpperAmount() {
			return upperAmount;
		}
	}
}
