/*
 * Feeds incoming rate notifications into a MarketIndicatorModel and redraws the MarketIndicator
 * view once a second from a background scheduler. process runs on the socket side and only writes
 * to the model. RefreshTask hands view.refresh to the SWT UI thread, so the view reads the model
 * on its own timer rather than once per message. setView must be called before the first tick, and
 * dispose stops the timer.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.controller;

import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.RateNotification;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.model.MarketIndicatorModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.trading.view.MarketIndicator;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

public class MarketIndicatorController implements SocketMessageProcessor {
	private MarketIndicator view;
	private MarketIndicatorModel model;

	/**
	 * Period in milliseconds, used for both the first delay and later runs; the constructor reads
	 * it once, so the schedule is fixed at construction.
	 */
	private long refreshInterval = 1000;
	private ScheduledExecutorService scheduler;

	private CurrencyPairService currencyPairService = new CurrencyPairService();

	public MarketIndicatorController() {
		model = new MarketIndicatorModel();
		model.setAllCurrencyPairs(currencyPairService.getAllCurrencyPairs());

		// One thread runs RefreshTask; in the shown code, only the shutdownNow call in dispose
		// stops it.
		scheduler = Executors.newScheduledThreadPool(1);
		scheduler.scheduleAtFixedRate(new RefreshTask(), refreshInterval,
				refreshInterval, TimeUnit.MILLISECONDS);
	}

	public void dispose() {
		scheduler.shutdownNow();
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
		// Messages other than rate notifications pass straight to the next processor; rate
		// notifications are stored first and then passed on too.
		if (!(message instanceof RateNotification)) {
			chain.proceed(transport, message);
			return;
		}

		RateNotification n = (RateNotification) message;
		model.addRate(n.getRate());

		chain.proceed(transport, message);
	}

	public MarketIndicator getView() {
		return view;
	}

	public void setView(MarketIndicator view) {
		this.view = view;
	}

	public MarketIndicatorModel getModel() {
		return model;
	}

	public void setModel(MarketIndicatorModel model) {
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
			// Checked here and again on the UI thread, since the view can be disposed between
			// posting the task and running it.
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
