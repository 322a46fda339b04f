/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message;

import java.io.Serializable;
import java.math.BigDecimal;
import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.glossary.TradingSide;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Asks to trade an amount of a pair at the price of a rate, within the slippage when one is given.
 */
public class TradingRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private TradingSide side;
	private BigDecimal amount;
	private BigDecimal slippage;
	private String rateId;
	private CurrencyPair currencyPair;
	private BigDecimal price;

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public TradingSide getSide() {
		return side;
	}

	public void setSide(TradingSide side) {
		this.side = side;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getSlippage() {
		return slippage;
	}

	public void setSlippage(BigDecimal slippage) {
		this.slippage = slippage;
	}

	public String getRateId() {
		return rateId;
	}

	public void setRateId(String rateId) {
		this.rateId = rateId;
	}

	public CurrencyPair getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(CurrencyPair currencyPair) {
		this.currencyPair = currencyPair;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}
}
