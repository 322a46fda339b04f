/*
 * Holds the model, view and currency pair service for a spot board. Its process method passes
 * every message, rate notifications included, on to the next processor without touching the model,
 * and the constructor only creates an empty SpotBoardModel.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller;

import java.io.Serializable;

import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.RateNotification;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.SpotBoardModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.SpotBoardView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

public class SpotBoardController implements SocketMessageProcessor {
	private SpotBoardView view;
	private SpotBoardModel model;

	/**
	 * Each controller creates its own instance; in the shown code it is used only through the
	 * getter and setter.
	 */
	private CurrencyPairService currencyPairService = new CurrencyPairService();

	public SpotBoardController() {
		model = new SpotBoardModel();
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
	public void process(final ProcessorChain chain,
			final SocketTransport transport, final Serializable message) {
		if (!(message instanceof RateNotification)) {
			chain.proceed(transport, message);
			return;
		}

		chain.proceed(transport, message);
	}

	public SpotBoardView getView() {
		return view;
	}

	public void setView(SpotBoardView view) {
		this.view = view;
	}

	public SpotBoardModel getModel() {
		return model;
	}

	public void setModel(SpotBoardModel model) {
		this.model = model;
	}

	public CurrencyPairService getCurrencyPairService() {
		return currencyPairService;
	}

	public void setCurrencyPairService(CurrencyPairService currencyPairService) {
		this.currencyPairService = currencyPairService;
	}
}
