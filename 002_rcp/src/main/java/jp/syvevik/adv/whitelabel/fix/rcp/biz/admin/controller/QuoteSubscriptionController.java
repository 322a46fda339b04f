/*
 * Sends quote-subscription list and subscribe requests over the shared socket connector, and, as a
 * processor in that connector's chain, receives the server's QuoteSubscriptionNotification
 * replies. Each notification replaces the model's subscription list and schedules a view refresh
 * on the UI thread. setView must be called before any notification arrives, since process
 * dereferences the view. The constructor fills the model with every known currency pair.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.controller;

import java.io.Serializable;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.ListQuoteSubscriptionRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.QuoteSubscriptionNotification;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SubscribeQuoteRequest;
import jp.syvevik.adv.common.net.socket.SocketMessageProcessor;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.ApplicationContext;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model.QuoteSubscriptionModel;
import jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.view.QuoteSubscriptionView;
import jp.syvevik.adv.whitelabel.fix.rcp.common.service.CurrencyPairService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteSubscriptionController implements SocketMessageProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(QuoteSubscriptionController.class);

	private QuoteSubscriptionView view;
	private QuoteSubscriptionModel model;
	private CurrencyPairService currencyPairService = new CurrencyPairService();

	public QuoteSubscriptionController() {
		model = new QuoteSubscriptionModel();
		model.setAllCurrencyPairs(currencyPairService.getAllCurrencyPairs());
	}

	/**
	 * Returns true as soon as send returns without throwing, and false after logging a failure;
	 * the actual list arrives later and asynchronously through process.
	 */
	public boolean listQuoteSubscription() {
		ListQuoteSubscriptionRequest request = new ListQuoteSubscriptionRequest();
		try {
			ApplicationContext.getSocketConnector().send(request);
			return true;
		} catch (Exception e) {
			LOGGER.error("failed to send list quote subscription request: " + request, e);
			return false;
		}
	}

	/**
	 * Same contract as listQuoteSubscription; the outcome of the subscription shows up only in a
	 * later notification.
	 */
	public boolean subscribe(CurrencyPair currencyPair) {
		SubscribeQuoteRequest request = new SubscribeQuoteRequest(currencyPair);
		try {
			ApplicationContext.getSocketConnector().send(request);
			return true;
		} catch (Exception e) {
			LOGGER.error("failed to send subscribe quote request: " + request, e);
			return false;
		}
	}

	@Override
	public void process(ProcessorChain chain, SocketTransport transport, Serializable message) {
		// Any other message is handed to the rest of the chain so that other registered
		// controllers can still receive it.
		if (!(message instanceof QuoteSubscriptionNotification)) {
			chain.proceed(transport, message);
			return;
		}
		QuoteSubscriptionNotification n = (QuoteSubscriptionNotification)message;
		// The model is updated on the network thread, but the refresh is posted with asyncExec
		// because SWT widgets may only be touched on their display's thread.
		model.setSubscriptions(n.getSubscriptions());
		view.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				view.refresh();
			}
		});
	}

	public QuoteSubscriptionView getView() {
		return view;
	}

	public void setView(QuoteSubscriptionView view) {
		this.view = view;
	}

	public QuoteSubscriptionModel getModel() {
		return model;
	}

	public void setModel(QuoteSubscriptionModel model) {
		this.model = model;
	}

}
