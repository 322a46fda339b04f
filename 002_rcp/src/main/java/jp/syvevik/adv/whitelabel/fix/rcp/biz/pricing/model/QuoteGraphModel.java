/*
 * Holds the graph's display settings, the user-drawn shapes, and one bounded rate cache per
 * currency pair. Rates arrive through addRate, possibly from a socket thread, and are read through
 * getRates. The pair map is concurrent, and each cache guards its own FifoMap with a read/write
 * lock. The shape list has no locking and is handed out live to callers, who select, move and
 * remove shapes through it. The capacity must be set before a pair's first rate, since a cache
 * takes the capacity current at its creation.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.common.utils.collections.map.FifoMap;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.QuoteGraphType;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.QuoteStrokeType;
import jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.shape.Shape;

public class QuoteGraphModel {

  /**
   * Read only when a pair's cache is created; changing it later does not resize caches that
   * already exist.
   */
  private int capacity;
  private int xAxisUnit;
  private int yAxisUnit;
  private double selectionDistance;
  private CurrencyPair currencyPair;
  private QuoteGraphType quoteGraphType;
  private QuoteStrokeType quoteStrokeType;
  private List<CurrencyPair> allCurrencyPairs;

  /**
   * Returned directly by getShapes, so callers mutate this very list.
   */
  private final List<Shape> shapes = new ArrayList<Shape>();

  /**
   * Filled lazily, one cache per pair, the first time that pair is added or read.
   */
  private final ConcurrentHashMap<CurrencyPair, RateCache> rates =
      new ConcurrentHashMap<CurrencyPair, RateCache>();

  public int getCapacity() {
    return capacity;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  public int getXAxisUnit() {
    return xAxisUnit;
  }

  public void setXAxisUnit(int unit) {
    this.xAxisUnit = unit;
  }

  public int getYAxisUnit() {
    return yAxisUnit;
  }

  public void setYAxisUnit(int unit) {
    this.yAxisUnit = unit;
  }

  public double getSelectionDistance() {
    return selectionDistance;
  }

  public void setSelectionDistance(double distance) {
    this.selectionDistance = distance;
  }

  public CurrencyPair getCurrencyPair() {
    return currencyPair;
  }

  public void setCurrencyPair(CurrencyPair currencyPair) {
    this.currencyPair = currencyPair;
  }

  public QuoteGraphType getQuoteGraphType() {
    return quoteGraphType;
  }

  public void setQuoteGraphType(QuoteGraphType quoteGraphType) {
    this.quoteGraphType = quoteGraphType;
  }

  public QuoteStrokeType getQuoteStorkeType() {
    return quoteStrokeType;
  }

  public void setQuoteStorkeType(QuoteStrokeType quoteStrokeType) {
    this.quoteStrokeType = quoteStrokeType;
  }

  public List<CurrencyPair> getAllCurrencyPairs() {
    return allCurrencyPairs;
  }

  public void setAllCurrencyPairs(List<CurrencyPair> currencyPairs) {
    this.allCurrencyPairs = currencyPairs;
  }

  public boolean addShape(Shape shape) {
    return this.shapes.add(shape);
  }

  public boolean removeShape(Shape shape) {
    return this.shapes.remove(shape);
  }

  public List<Shape> getShapes() {
    return shapes;
  }

  public void addRate(Rate rate) {
    getRateCache(rate.getCurrencyPair()).addRate(rate);
  }

  /**
   * Asking for a pair never seen creates and registers an empty cache, and an empty list comes
   * back.
   */
  public List<Rate> getRates(CurrencyPair currencyPair) {
    return getRateCache(currencyPair).getRates();
  }

  /**
   * A plain get first avoids building a cache on the common path. If two threads race, both build
   * one, putIfAbsent keeps the first, and the loser adopts it, so no rate is written to a
   * discarded cache.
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
   * Rates are keyed by rate id in a FifoMap built with the capacity, so a rate whose id is already
   * present goes to the same key.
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
     * The values are copied under the read lock, so callers can iterate the result while other
     * threads keep adding.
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
     * The write lock keeps readers out while the FifoMap is changed.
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
