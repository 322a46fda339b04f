/*
 * Holds a rate search's criteria, which the search controller copies into each request, together
 * with the most recent result list and the pairs offered for selection. It is a plain holder with
 * no locking; results are replaced whole when a response arrives.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model;

import java.util.Date;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;

public class QuoteSearchModel {

  private String rateId;
  private Date rateTime;
  private CurrencyPair currencyPair;
  private int limit;
  /**
   * Null until the first response arrives, then replaced by each later response.
   */
  private List<Rate> rates;
  private List<CurrencyPair> allCurrencyPairs;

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

  public Date getRateTime() {
    return rateTime;
  }

  public void setRateTime(Date orderTime) {
    this.rateTime = orderTime;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public List<Rate> getRates() {
    return rates;
  }

  /**
   * The given list reference is stored as is, so later changes to that list show through getRates.
   */
  public void setRates(List<Rate> orders) {
    this.rates = orders;
  }

  public List<CurrencyPair> getAllCurrencyPairs() {
    return allCurrencyPairs;
  }

  public void setAllCurrencyPairs(List<CurrencyPair> currencyPairs) {
    this.allCurrencyPairs = currencyPairs;
  }

}
