/*
 * Plain holder for an order search screen that keeps the criteria (client order ID, order time,
 * currency pair, result limit), the selectable pairs and the list of orders found. Each setter
 * just stores the value or reference it is given, with no checks. limit starts at 0 and the other
 * fields start as null until they are set.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model;

import java.util.Date;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;

/**
 * 
 * 注文検索画面モデル
 *
 */
public class OrderSearchModel
{
    private String clientOrderId;

    private Date orderTime;
    
    private CurrencyPair currencyPair;

    private int limit;

    /**
     * Filled by a caller through setOrders and stays null until then.
     */
    private List<ClientOrder> orders;

    /**
     * サポートする通貨ペア
     */
    private List<CurrencyPair> allCurrencyPairs;

    /**
     * クライアント注文ID
     */
    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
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
     * 注文日時
     */
    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    /**
     * 検索結果取得件数
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
    
    /**
     * 検索結果
     */
    public List<ClientOrder> getOrders() {
        return orders;
    }

    public void setOrders(List<ClientOrder> orders) {
        // The list is kept as passed, so later changes the caller makes to it show through
        // getOrders.
        this.orders = orders;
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
}
