/*
 * Keeps the latest and previous quote for each currency pair and turns them into spot rates whose
 * ask and bid carry an up, down or even direction. addRate routes each incoming Rate to a per-pair
 * cache that is created on first use. getSpotRate and getAndResetSpotRate read the same cache, and
 * the latter also forgets the previous quote, so later reads show no movement until the next rate
 * arrives. Each cache guards its two quote fields with a read-write lock, while the map of caches
 * is a ConcurrentHashMap shared by all callers.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.Direction;
import jp.syvevik.adv.whitelabel.fix.rcp.common.glossary.SpotRate;

/**
 * レート画面モデル
 *
 */
public class MarketIndicatorModel
{
    /**
     * Holds the reference passed to the setter; no other method here reads it.
     */
    private List<CurrencyPair> allCurrencyPairs;
    private ConcurrentHashMap<CurrencyPair,RateCache> rates;

    public MarketIndicatorModel()
    {
        rates = new ConcurrentHashMap<CurrencyPair,RateCache>();
    }

    /**
     * サポートする通貨ペアを取得
     */
    public List<CurrencyPair> getAllCurrencyPairs()
    {
        return allCurrencyPairs;
    }

    public void setAllCurrencyPairs(List<CurrencyPair> allCurrencyPairs)
    {
        this.allCurrencyPairs = allCurrencyPairs;
    }

    /**
     * レートを追加
     */
    public void addRate(Rate rate)
    {
        // The pair is taken from the rate itself, so a rate lands in the cache of whatever pair it
        // reports.
        getRateCache(rate.getCurrencyPair()).addRate(rate);
    }

    /**
     * スポットレートを取得
     */
    public SpotRate getSpotRate(CurrencyPair currencyPair)
    {
        return getRateCache(currencyPair).getSpotRate();
    }

    /**
     * スポットレートを取得し、１つ前のレートをクリアします。
     */
    public SpotRate getAndResetSpotRate(CurrencyPair currencyPair)
    {
        return getRateCache(currencyPair).getAndResetSpotRate();
    }

    /**
     * 通貨毎のレート配信キャッシュを取得します。
     */
    private RateCache getRateCache(CurrencyPair currencyPair)
    {
        // Fast path: an existing cache is returned without creating anything. A null pair fails
        // here, since ConcurrentHashMap rejects null keys.
        RateCache cache = rates.get(currencyPair);
        if(cache == null)
        {
            cache = new RateCache(currencyPair);
            // If another thread registered a cache for the same pair between get and here,
            // putIfAbsent returns that one and the fresh instance is dropped, so all callers share
            // one cache per pair.
            RateCache tmp = rates.putIfAbsent(currencyPair, cache);
            if(tmp != null)
            {
                cache = tmp;
            }
        }
        return cache;
    }


    protected static class RateCache
    {
        /**
         * 最新レート.
         */
        private Rate currentRate;
        
        /**
         * １つ前のレート.
         */
        private Rate previousRate;
        
        private final CurrencyPair currencyPair;
        
        private final ReentrantReadWriteLock lock;
        
        /**
         * コンストラクタ
         */
        public RateCache(CurrencyPair currencyPair)
        {
            this.lock = new ReentrantReadWriteLock();
            this.currencyPair = currencyPair;
        }
        
        /**
         * 通貨ペアを取得します。
         * @return 　通貨ペア
         */
        public CurrencyPair getCurrencyPair()
        {
            return currencyPair;
        }

        /**
         * スポットレートを取得します。
         * @return スポットレート
         */
        public SpotRate getSpotRate()
        {
            // Both fields are copied under the read lock so the two belong to the same addRate;
            // conversion runs after the lock is released.
            Rate c, p;
            lock.readLock().lock();
            try
            {
                c = currentRate;
                p = previousRate;
            }
            finally
            {
                lock.readLock().unlock();
            }
            return toSpotRate(c, p);
        }

        /**
         * スポットレートを取得し、１つ前のレートをクリアします。
         * @return スポットレート
         */
        public SpotRate getAndResetSpotRate()
        {
            Rate c, p;
            lock.writeLock().lock();
            try
            {
                c = currentRate;
                p = previousRate;
                // Only the previous rate is cleared and the current quote is kept, so until the
                // next addRate, getSpotRate reports EVEN on both sides. Example: rates with ask
                // 1.10 then 1.12 give UP here, then EVEN on a later getSpotRate.
                previousRate = null;
            }
            finally
            {
                lock.writeLock().unlock();
            }
            return toSpotRate(c, p);
        }
        
        public void addRate(Rate rate)
        {
            lock.writeLock().lock();
            try
            {
                // Shifting current into previous and storing the new rate under one write lock
                // means readers never see the new rate paired with a stale previous.
                previousRate = currentRate;
                currentRate = rate;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        
        /**
         * レートをスポットレートに変換します。
         * @param current 最新レート
         * @param previous １つ前のレート
         * @return スポットレート
         */
        private SpotRate toSpotRate(Rate current, Rate previous)
        {
            SpotRate r = new SpotRate();
            // With no rate yet, an empty SpotRate is returned with none of these fields set.
            if (current != null)
            {
                r.setRateId(current.getRateId());
                r.setRateTime(current.getRateTime());
                r.setCurrencyPair(current.getCurrencyPair());
                r.setAskDirection(Direction.EVEN);
                // Only the first ladder entry on each side is used as the displayed price.
                r.setAskPrice(current.getAskLadders().get(0).getPrice());
                r.setBidDirection(Direction.EVEN);
                r.setBidPrice(current.getBidLadders().get(0).getPrice());
            }
            if (previous != null)
            {
                // Direction comes from compareTo against the previous top-of-ladder price; a tie
                // leaves the EVEN set above. Example: ask 1.12 against 1.10 gives a positive
                // result, so UP.
                int a = r.getAskPrice().compareTo(previous.getAskLadders().get(0).getPrice());
                if(a > 0) r.setAskDirection(Direction.UP);
                if(a < 0) r.setAskDirection(Direction.DOWN);
                int b = r.getBidPrice().compareTo(previous.getBidLadders().get(0).getPrice());
                if(b > 0) r.setBidDirection(Direction.UP);
                if(b < 0) r.setBidDirection(Direction.DOWN);
            }
            return r;
        }
    }
}
