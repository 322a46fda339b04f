/*
 * Tracks, per currency pair, the newest and the preceding Rate for a spot screen and builds
 * SpotRate objects showing whether ask and bid rose, fell or stayed even. Rates enter through
 * addRate into a per-pair cache made on demand in a ConcurrentHashMap. getSpotRate reads that
 * cache, while getAndResetSpotRate reads it and drops the preceding rate, so direction returns to
 * EVEN until another rate is added. One read-write lock guards the two fields of each cache, and
 * SpotRate building happens outside the lock.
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
 * スポット画面モデル
 * 
 */
public class SpotPanelManagerModel
{

    /**
     * Only stored and returned; nothing in this class uses it to limit which pairs get caches.
     */
    private List<CurrencyPair> allCurrencyPairs;
    private ConcurrentHashMap<CurrencyPair, RateCache> rates;

    public SpotPanelManagerModel() {
        rates = new ConcurrentHashMap<CurrencyPair, RateCache>();
    }

    /**
     * サポートする通貨ペアを取得
     */
    public List<CurrencyPair> getAllCurrencyPairs() {
        return allCurrencyPairs;
    }

    public void setAllCurrencyPairs(List<CurrencyPair> allCurrencyPairs) {
        this.allCurrencyPairs = allCurrencyPairs;
    }

    /**
     * レートを追加
     */
    public void addRate(Rate rate) {
        // Routed by the rate's own pair; a pair not yet seen gets a new cache on this call.
        getRateCache(rate.getCurrencyPair()).addRate(rate);
    }

    /**
     * スポットレートを取得
     */
    public SpotRate getSpotRate(CurrencyPair currencyPair) {
        // Reading a pair that never received a rate still creates its cache and yields an empty
        // SpotRate.
        return getRateCache(currencyPair).getSpotRate();
    }

    /**
     * スポットレートを取得し、１つ前のレートをクリアします。
     */
    public SpotRate getAndResetSpotRate(CurrencyPair currencyPair) {
        return getRateCache(currencyPair).getAndResetSpotRate();
    }

    /**
     * 通貨毎のレート配信キャッシュを取得します。
     */
    private RateCache getRateCache(CurrencyPair currencyPair) {
        RateCache cache = rates.get(currencyPair);
        if (cache == null) {
            cache = new RateCache(currencyPair);
            // putIfAbsent settles races: whichever cache got in first is returned to every thread,
            // and the losing instance is discarded.
            RateCache tmp = rates.putIfAbsent(currencyPair, cache);
            if (tmp != null) {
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
        public RateCache(CurrencyPair currencyPair) {
            this.lock = new ReentrantReadWriteLock();
            this.currencyPair = currencyPair;
        }

        /**
         * 通貨ペアを取得します。
         * 
         * @return 通貨ペア
         */
        public CurrencyPair getCurrencyPair() {
            return currencyPair;
        }

        public void addRate(Rate rate) {
            lock.writeLock().lock();
            try {
                // Both assignments happen under the write lock, so a reader sees either the old
                // pair or the new one, never a mix.
                previousRate = currentRate;
                currentRate = rate;
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * スポットレートを取得します。
         * 
         * @return スポットレート
         */
        public SpotRate getSpotRate() {
            Rate c, p;
            lock.readLock().lock();
            try {
                // The locals capture a consistent snapshot; toSpotRate then runs without holding
                // the lock.
                c = currentRate;
                p = previousRate;
            } finally {
                lock.readLock().unlock();
            }
            return toSpotRate(c, p);
        }

        /**
         * スポットレートを取得し、１つ前のレートをクリアします。
         * 
         * @return スポットレート
         */
        public SpotRate getAndResetSpotRate() {
            Rate c, p;
            lock.writeLock().lock();
            try {
                c = currentRate;
                p = previousRate;
                // Done under the write lock so no addRate can slip in between reading and
                // clearing. Example: bids 150.20 then 150.10 give DOWN from this call, and a
                // following getSpotRate gives EVEN.
                previousRate = null;
            } finally {
                lock.writeLock().unlock();
            }
            return toSpotRate(c, p);
        }

        /**
         * レートをスポットレートに変換します。
         * 
         * @param current 最新レート
         * @param previous １つ前のレート
         * @return スポットレート
         */
        private SpotRate toSpotRate(Rate current, Rate previous) {
            SpotRate r = new SpotRate();
            if (current != null) {
                r.setRateId(current.getRateId());
                r.setRateTime(current.getRateTime());
                r.setCurrencyPair(current.getCurrencyPair());
                // EVEN is the default and stays whenever there is no preceding rate or the top
                // prices compare equal.
                r.setAskDirection(Direction.EVEN);
                r.setAskPrice(current.getAskLadders().get(0).getPrice());
                r.setBidDirection(Direction.EVEN);
                r.setBidPrice(current.getBidLadders().get(0).getPrice());
            }
            if (previous != null) {
                // Only index 0 of each ladder is compared, using compareTo against the current top
                // price.
                int a = r.getAskPrice().compareTo(previous.getAskLadders().get(0).getPrice());
                if (a > 0) r.setAskDirection(Direction.UP);
                if (a < 0) r.setAskDirection(Direction.DOWN);
                int b = r.getBidPrice().compareTo(previous.getBidLadders().get(0).getPrice());
                if (b > 0) r.setBidDirection(Direction.UP);
                if (b < 0) r.setBidDirection(Direction.DOWN);
            }
            return r;
        }
    }
}
