/*
 * Runs a rate search in two halves. search copies the criteria held in the model into a
 * SearchRateRequest and sends it through the application's socket connector, then returns without
 * waiting. The reply later arrives in process as a SearchRateResponse; its rate list replaces the
 * model's results, and a view reset is queued on the display thread. Responses are consumed here:
 * chain.proceed is called only for other message types.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.controller;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchRateRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchRateResponse;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.model.QuoteSearchModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.pricing.view.QuoteSearchView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

public class QuoteSearchController implements SocketMessageProcessor {

  private QuoteSearchView view;
  private QuoteSearchModel model;

  private CurrencyPairService currencyPairService = new CurrencyPairService();

  public QuoteSearchController() {
    this.model = new QuoteSearchModel();
    // Defaults are a limit of 100 results, no pair, and the time at which this controller was
    // constructed.
    this.model.setLimit(100);
    this.model.setCurrencyPair(null);
    this.model.setRateTime(new Date());

    this.model.setAllCurrencyPairs(this.currencyPairService
        .getAllCurrencyPairs());
  }

  /**
   * Any failure from send propagates to the caller; a successful return means only that the
   * request was sent, not that results exist.
   */
  public void search() throws Exception {
    SearchRateRequest request = new SearchRateRequest();
    request.setRateId(this.model.getRateId());
    request.setRateTime(this.model.getRateTime());
    request.setCurrencyPair(this.model.getCurrencyPair());
    request.setLimit(this.model.getLimit());

    ApplicationContext.getSocketConnector().send(request);
  }

  @Override
  public void process(ProcessorChain chain, SocketTransport transport,
      Serializable message) {
    if (!(message instanceof SearchRateResponse)) {
      chain.proceed(transport, message);
      return;
    }

    // The response's list replaces the previous results entirely, so rates are never merged across
    // searches.
    final SearchRateResponse response = (SearchRateResponse) message;
    final List<Rate> rates = response.getRates();
    this.model.setRates(rates);

    // The view is reset on its display thread after the model is updated, and skipped if the view
    // is already disposed.
    this.view.getDisplay().asyncExec(new Runnable() {
      public void run() {
        if (!view.isDisposed()) {
          view.reset();
        }
      }
    });
  }

  public QuoteSearchView getView() {
    return view;
  }

  public void setView(QuoteSearchView view) {
    this.view = view;
  }

  public QuoteSearchModel getModel() {
    return model;
  }

  public void setModel(QuoteSearchModel model) {
    this.model = model;
  }

}
