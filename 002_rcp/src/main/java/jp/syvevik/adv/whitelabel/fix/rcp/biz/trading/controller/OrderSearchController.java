/*
 * Runs order searches over the socket connection and shows the results. search copies the model's
 * criteria into a request and sends it without waiting for a reply. The reply arrives later
 * through process, which stores the orders in the model and then asks the view, on the UI thread,
 * to reset from them. The view must be set before a response arrives.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchOrderRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchOrderResponse;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.OrderSearchModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.OrderSearchView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

public class OrderSearchController implements SocketMessageProcessor {
	private OrderSearchView view;
	private OrderSearchModel model;

	private CurrencyPairService currencyPairService = new CurrencyPairService();

	public OrderSearchController() {
		model = new OrderSearchModel();

		// Defaults: a limit of 100, a null currency pair, and the current time as the order time.
		model.setLimit(100);
		model.setCurrencyPair(null);
		model.setOrderTime(new Date());
		model.setAllCurrencyPairs(currencyPairService.getAllCurrencyPairs());
	}

	/**
	 * Sends a search request built from the model's criteria.
	 */
	public void search() throws Exception {
		// Criteria are read when search is called, so edits to the model after sending do not
		// change this request; exceptions from the connector reach the caller.
		SearchOrderRequest request = new SearchOrderRequest();
		request.setClientOrderId(model.getClientOrderId());
		request.setOrderTime(model.getOrderTime());
		request.setCurrencyPair(model.getCurrencyPair());
		request.setLimit(model.getLimit());

		ApplicationContext.getSocketConnector().send(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * jp.syvevik.adv.common.net.socket.SocketMessageProcessor#process(jp.syvevik
	 * .adv.common.net.socket. SocketMessageProcessor$ProcessorChain,
	 * jp.syvevik.adv.common.net.socket.SocketTransport, java.io.Serializable)
	 */
	@Override
	public void process(ProcessorChain chain, SocketTransport transport, Serializable message) {
		if (!(message instanceof SearchOrderResponse)) {
			chain.proceed(transport, message);
			return;
		}

		// Search responses are consumed here and not passed on to the chain.
		SearchOrderResponse response = (SearchOrderResponse) message;
		List<ClientOrder> orders = response.getOrders();
		// The model is updated before the reset is posted, so the view reads the new orders when
		// the reset runs.
		model.setOrders(orders);

		view.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!view.isDisposed()) {
					view.reset();
				}
			}
		});
	}

	public OrderSearchView getView() {
		return view;
	}

	public void setView(OrderSearchView view) {
		this.view = view;
	}

	public OrderSearchModel getModel() {
		return model;
	}

	public void setModel(OrderSearchModel model) {
		this.model = model;
	}
}
