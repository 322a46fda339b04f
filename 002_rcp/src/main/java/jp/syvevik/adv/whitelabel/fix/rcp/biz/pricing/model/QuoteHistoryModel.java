/*
 * Backs the rate history with the selected pair, an auto-refresh flag, and one bounded rate cache
 * per currency pair. The cache map is concurrent, and each cache locks its own FifoMap, so rates
 * can be added from a socket thread while the UI reads copies. Capacity must be set before a
 * pair's first rate, because each cache is built with the value current at its creation.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.common.utils.collections.map.FifoMap;

public class QuoteHistoryModel {

  private int capacity;
  /**
   * Read on every notification by the controller; it gates only the view append, never the storing
   * of rates.
   */
  private boolean autoRefresh;
  private CurrencyPair currencyPair;
  private List<CurrencyPair> allCurrencyPairs;

  /**
   * Caches are created lazily per pair, and creation races resolve through putIfAbsent.
   */
  private ConcurrentHashMap<CurrencyPair, RateCache> rates =
      new ConcurrentHashMap<CurrencyPair, RateCache>();

  public int getCapacity() {
    return capacity;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  public boolean isAutoRefresh() {
    return autoRefresh;
  }

  public void setAutoRefresh(boolean autoRefresh) {
    this.autoRefresh = autoRefresh;
  }

  public CurrencyPair getCurrencyPair() {
    return currencyPair;
  }

  public void setCurrencyPair(CurrencyPair currencyPair) {
    this.currencyPair = currencyPair;
  }

  public List<CurrencyPair> getAllCurrencyPairs() {
    return allCurrencyPairs;
  }

  public void setAllCurrencyPairs(List<CurrencyPair> currencyPairs) {
    this.allCurrencyPairs = currencyPairs;
  }

  public void addRate(Rate rate) {
    getRateCache(rate.getCurrencyPair()).addRate(rate);
  }

  /**
   * For an unseen pair this registers an empty cache and returns an empty list.
   */
  public List<Rate> getRates(CurrencyPair currencyPair) {
    return getRateCache(currencyPair).getRates();
  }

  /**
   * If two threads race, each builds a cache, putIfAbsent keeps the first, and the other adopts
   * it.
   */
  private RateCache getRateCache(CurrencyPair currencyPair) {
    RateCache cache = this.rates.get(currencyPair);
    if (cache == null) {
      cache = new RateCache(currencyPair, getCapacity());
      RateCache existing = this.rates.putIfAbsent(currencyPair, cache);
      if (existing != null) {
        cache = existing;
      }
    }
    return cache;
  }

  /**
   * Keyed by rate id in a FifoMap built with the capacity; a repeated id goes to the existing key.
   */
  protected static class RateCache {

    private final CurrencyPair currencyPair;
    private final FifoMap<String, Rate> rates;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public RateCache(CurrencyPair currencyPair, int capacity) {
      super();

      this.currencyPair = currencyPair;
      this.rates = new FifoMap<String, Rate>(capacity);
    }

    public CurrencyPair getCurrencyPair() {
      return currencyPair;
    }

    /**
     * Returns a copy made under the read lock, so callers never iterate the live map.
     */
    public List<Rate> getRates() {
      lock.readLock().lock();
      try {
        return new ArrayList<Rate>(rates.values());
      } finally {
        lock.readLock().unlock();
      }
    }

    /**
     * The write lock excludes readers during the put.
     */
    public void addRate(Rate rate) {
      lock.writeLock().lock();
      try {
        this.rates.put(rate.getRateId(), rate);
      } finally {
        lock.writeLock().unlock();
      }
    }

  }

}
