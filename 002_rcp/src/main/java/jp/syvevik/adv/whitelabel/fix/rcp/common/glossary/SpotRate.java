/*
 * Mutable holder for one spot quote: an identifier, a timestamp, a currency pair, and an ask and a
 * bid price, each price paired with a Direction. Every field starts null, and the setters store
 * what they are given without checks, so a partly filled rate can exist.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.glossary;

import java.math.BigDecimal;
import java.util.Date;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class SpotRate {
	
	private String rateId;
	private Date rateTime;
	private CurrencyPair currencyPair;
	private BigDecimal askPrice;
	private Direction askDirection;
	private BigDecimal bidPrice;
	private Direction bidDirection;
	
	/**
	 * Builds a one-line dump in commons-lang short prefix style, the simple class name followed by
	 * each field, with null shown for unset ones.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("rateId", rateId)
				.append("rateTime", rateTime)
				.append("currencyPair", currencyPair)
				.append("askPrice", askPrice)
				.append("askDirection", askDirection)
				.append("bidPrice", bidPrice)
				.append("bidDirection", bidDirection)
				.toString();
	}
	
  public String getRateId() {
    return rateId;
  }
  
  public void setRateId(String rateId) {
    this.rateId = rateId;
  }
  
  public Date getRateTime() {
    return rateTime;
  }
  
  /**
   * Keeps the caller's Date object itself, so later changes to that Date show up in this rate.
   */
  public void setRateTime(Date rateTime) {
    this.rateTime = rateTime;
  }
  
  public CurrencyPair getCurrencyPair() {
    return currencyPair;
  }
  
  public void setCurrencyPair(CurrencyPair currencyPair) {
    this.currencyPair = currencyPair;
  }
  
  public BigDecimal getAskPrice() {
    return askPrice;
  }
  
  public void setAskPrice(BigDecimal askPrice) {
    this.askPrice = askPrice;
  }
  
  public Direction getAskDirection() {
    return askDirection;
  }
  
  public void setAskDirection(Direction askDirection) {
    this.askDirection = askDirection;
  }
  
  public BigDecimal getBidPrice() {
    return bidPrice;
  }
  
  public void setBidPrice(BigDecimal bidPrice) {
    this.bidPrice = bidPrice;
  }
  
  public Direction getBidDirection() {
    return bidDirection;
  }
  
  public void setBidDirection(Direction bidDirection) {
    this.bidDirection = bidDirection;
  }
}
