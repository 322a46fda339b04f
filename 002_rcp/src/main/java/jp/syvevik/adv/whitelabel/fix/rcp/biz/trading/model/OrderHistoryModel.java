/*
 * Keeps a history of client orders per currency pair for a history screen, together with a
 * configured capacity, an auto-refresh flag and a selected pair. addOrder files each order into a
 * cache for its own pair, created lazily through a ConcurrentHashMap. getOrders returns a snapshot
 * list from that cache. Each cache wraps an LruMap sized by capacity and guards it with a
 * read-write lock.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
import jp.syvevik.adv.common.utils.collections.map.LruMap;

/**
 * 履歴画面モデル
 *
 */
public class OrderHistoryModel
{
    private int capacity;
    private boolean autoRefresh;
    private CurrencyPair currencyPair;
    private List<CurrencyPair> allCurrencyPairs;
    private ConcurrentHashMap<CurrencyPair,OrderCache> orders;

    public OrderHistoryModel()
    {
        orders = new ConcurrentHashMap<CurrencyPair,OrderCache>();
    }
    
    /**
     * 履歴保持件数
     */
    public int getCapacity()
    {
        return capacity;
    }

    public void setCapacity(int capacity)
    {
        // Only caches created after this call use the new value; caches already made keep the
        // capacity they were built with.
        this.capacity = capacity;
    }

    /**
     * 自動更新可能か
     */
    public boolean isAutoRefresh()
    {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh)
    {
        this.autoRefresh = autoRefresh;
    }

    /**
     * 通貨ペア
     */
    public CurrencyPair getCurrencyPair() {
        return currencyPair;
    }

    public void setCurrencyPair(CurrencyPair currencyPair) {
        this.currencyPair = currencyPair;
    }
    
    /**
     * サポートする通貨ペアを取得
     */
    public List<CurrencyPair> getAllCurrencyPairs()
    {
        return allCurrencyPairs;
    }

    public void setAllCurrencyPairs(List<CurrencyPair> currencyPairs)
    {
        this.allCurrencyPairs = currencyPairs;
    }

    /**
     * 注文を追加
     */
    public void addOrder(ClientOrder order)
    {
        getOrderCache(order.getCurrencyPair()).addOrder(order);
    }
    
    /**
     * 注文一覧を取得
     */
    public List<ClientOrder> getOrders(CurrencyPair currencyPair)
    {
        // Asking for a pair with no orders creates and registers an empty cache, so the result is
        // an empty list rather than null.
        return getOrderCache(currencyPair).getOrders();
    }


    /**
     * 通貨毎の注文キャッシュを取得します。
     */
    private OrderCache getOrderCache(CurrencyPair currencyPair)
    {
        OrderCache cache = orders.get(currencyPair);
        if(cache == null)
        {
            cache = new OrderCache(currencyPair, getCapacity());
            // On a lost race the other thread's cache is kept, so orders for one pair never split
            // across two caches.
            OrderCache tmp = orders.putIfAbsent(currencyPair, cache);
            if(tmp != null)
            {
                cache = tmp;
            }
        }
        return cache;
    }

    protected static class OrderCache
    {
        private final CurrencyPair currencyPair;
        
        private final LruMap<String,ClientOrder> orders;
        
        private final ReentrantReadWriteLock lock;

        public OrderCache(CurrencyPair currencyPair, int capacity)
        {
            this.lock = new ReentrantReadWriteLock();
            this.currencyPair = currencyPair;
            this.orders = new LruMap<String, ClientOrder>(capacity);
        }
        
        public CurrencyPair getCurrencyPair() {
            return currencyPair;
        }
        
        public List<ClientOrder> getOrders()
        {
            lock.readLock().lock();
            try
            {
                // Values are copied into a new ArrayList while the read lock is held, so callers
                // can iterate the list after the lock is released.
                return new ArrayList<ClientOrder>(orders.values());
            }
            finally
            {
                lock.readLock().unlock();
            }
        }
        
        public void addOrder(ClientOrder order)
        {
            lock.writeLock().lock();
            try
            {
                // Orders are keyed by client order ID, so a second order with the same ID is put
                // under the key of the first.
                orders.put(order.getClientOrderId(), order);
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }
}
