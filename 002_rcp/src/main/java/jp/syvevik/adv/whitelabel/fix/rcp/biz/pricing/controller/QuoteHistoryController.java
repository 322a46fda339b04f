/*
 * Listens for rate notifications on the socket processor chain and feeds a rolling rate history.
 * Every rate is stored in the model's per-pair cache. When auto refresh is on and the rate's pair
 * is the selected one, only that single rate is appended to the view, on the view's display
 * thread. All messages, handled or not, are forwarded down the chain.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller;

import java.io.Serializable;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.RateNotification;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model.QuoteHistoryModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteHistoryView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

public class QuoteHistoryController implements SocketMessageProcessor {

  /**
   * Each currency pair's history cache is built with this capacity when the pair is first seen.
   */
  private static final int DEFAULT_CAPACITY = 100;

  private QuoteHistoryView view;
  private QuoteHistoryModel model;
  private CurrencyPairService currencyPairService = new CurrencyPairService();

  public QuoteHistoryController() {
    this.model = new QuoteHistoryModel();
    this.model.setAutoRefresh(true);
    this.model.setCapacity(DEFAULT_CAPACITY);
    this.model.setCurrencyPair(CurrencyPair.valueOf("USD/JPY"));

    this.model.setAllCurrencyPairs(this.currencyPairService
        .getAllCurrencyPairs());
  }

  @Override
  public void process(ProcessorChain chain, SocketTransport transport,
      Serializable message) {
    if (!(message instanceof RateNotification)) {
      chain.proceed(transport, message);
      return;
    }

    // Declared final so the anonymous Runnable below can capture it and append this exact rate
    // later.
    final RateNotification n = (RateNotification) message;

    // Stored even when auto refresh is off, so turning it back on does not lose rates received in
    // the meantime.
    this.model.addRate(n.getRate());

    // if auto refresh selected and selected currency pair equals current pair,
    // then refresh the view.
    if (this.model.isAutoRefresh()
        && this.model.getCurrencyPair().equals(n.getRate().getCurrencyPair())) {
      // The view is updated on its display thread. The disposed check skips a view that closed
      // before the task ran.
      this.view.getDisplay().asyncExec(new Runnable() {
        public void run() {
          if (!view.isDisposed()) {
            view.append(n.getRate());
          }
        }
      });
    }
    // Forwarded so later processors see the same notification.
    chain.proceed(transport, message);
  }

  public QuoteHistoryView getView() {
    return view;
  }

  public void setView(QuoteHistoryView view) {
    this.view = view;
  }

  public QuoteHistoryModel getModel() {
    return model;
  }

  public void setModel(QuoteHistoryModel model) {
    this.model = model;
  }

}
