/*
 * Collects rate notifications into a SpotPanelManagerModel, repaints the SpotPanelManager view
 * once a second, and sends trading requests over the shared socket connection. Incoming rates only
 * touch the model. The scheduler's RefreshTask posts view.refresh to the SWT UI thread, so the
 * view picks up the latest rates on its own timer. setView must be called before the first tick,
 * and dispose stops the scheduler.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.RateNotification;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.TradingRequest;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.SpotPanelManagerModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.SpotPanelManager;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

public class SpotPanelManagerController implements SocketMessageProcessor {
	private SpotPanelManager view;
	private SpotPanelManagerModel model;

	private long refreshInterval = 1000;
	private ScheduledExecutorService scheduler;

	private CurrencyPairService currencyPairService = new CurrencyPairService();

	public SpotPanelManagerController() {
		model = new SpotPanelManagerModel();
		// The pair list is loaded once here; a service set later through the setter does not
		// reload it.
		model.setAllCurrencyPairs(currencyPairService.getAllCurrencyPairs());

		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.scheduleAtFixedRate(new RefreshTask(), refreshInterval,
				refreshInterval, TimeUnit.MILLISECONDS);
	}

	public void dispose() {
		scheduler.shutdownNow();
	}

	/**
	 * Sends without waiting for a reply: a send failure is thrown to the caller, and any reply
	 * reaches this class only through process, which handles rate notifications alone.
	 */
	public void trade(TradingRequest request) throws Exception {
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
	public void process(final ProcessorChain chain,
			final SocketTransport transport, final Serializable message) {
		// Non-rate messages are passed on untouched; rate notifications are stored and then passed
		// on as well.
		if (!(message instanceof RateNotification)) {
			chain.proceed(transport, message);
			return;
		}

		RateNotification n = (RateNotification) message;
		model.addRate(n.getRate());

		chain.proceed(transport, message);
	}

	public SpotPanelManager getView() {
		return view;
	}

	public void setView(SpotPanelManager view) {
		this.view = view;
	}

	public SpotPanelManagerModel getModel() {
		return model;
	}

	public void setModel(SpotPanelManagerModel model) {
		this.model = model;
	}

	public long getRefreshInterval() {
		return refreshInterval;
	}

	public CurrencyPairService getCurrencyPairService() {
		return currencyPairService;
	}

	public void setCurrencyPairService(CurrencyPairService currencyPairService) {
		this.currencyPairService = currencyPairService;
	}

	protected class RefreshTask implements Runnable {
		@Override
		public void run() {
			// Checked again inside the UI-thread task because the view may be disposed after the
			// task is posted.
			if (!view.isDisposed()) {
				view.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!view.isDisposed()) {
							view.refresh();
						}
					}
				});
			}
		}
	}
}
