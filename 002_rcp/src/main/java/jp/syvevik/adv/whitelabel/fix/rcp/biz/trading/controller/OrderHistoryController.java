/*
 * Keeps an OrderHistoryModel filled from order notifications and appends matching orders to the
 * view as they arrive. The constructor sets the defaults: auto refresh on, a capacity of 100,
 * USD/JPY as the shown pair, and the full pair list from CurrencyPairService. The model is written
 * on the socket side, and the view is only touched through asyncExec on the UI thread.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller;

import java.io.Serializable;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.OrderNotification;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.OrderHistoryModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.OrderHistoryView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

public class OrderHistoryController implements SocketMessageProcessor {
	private static final int DEFAULT_CAPACITY = 100;

	private OrderHistoryView view;
	private OrderHistoryModel model;

	private CurrencyPairService currencyPairService = new CurrencyPairService();

	public OrderHistoryController() {
		model = new OrderHistoryModel();

		model.setAutoRefresh(true);
		model.setCapacity(DEFAULT_CAPACITY);
		model.setCurrencyPair(CurrencyPair.valueOf("USD/JPY"));
		model.setAllCurrencyPairs(currencyPairService.getAllCurrencyPairs());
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
		if (!(message instanceof OrderNotification)) {
			chain.proceed(transport, message);
			return;
		}

		// Order notifications are not passed on to the chain, so later processors never see them.
		final OrderNotification n = (OrderNotification) message;
		// Every order is stored in the model whatever its pair; only orders in the model's current
		// pair, with auto refresh on, are also appended to the view.
		model.addOrder(n.getOrder());
		if (model.isAutoRefresh()
				&& model.getCurrencyPair().equals(n.getOrder().getCurrencyPair())) {
			// The append runs on the UI thread, and the disposed check covers a view that was
			// closed before the task ran.
			view.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (!view.isDisposed()) {
						view.append(n.getOrder());
					}
				}
			});
		}
	}

	public OrderHistoryView getView() {
		return view;
	}

	public void setView(OrderHistoryView view) {
		this.view = view;
	}

	public OrderHistoryModel getModel() {
		return model;
	}

	public void setModel(OrderHistoryModel model) {
		this.model = model;
	}
}
