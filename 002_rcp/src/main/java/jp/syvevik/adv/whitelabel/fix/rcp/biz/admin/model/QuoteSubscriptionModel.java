/*
 * Holds the full list of known currency pairs and the latest subscription list pushed by the
 * server. The controller replaces the subscription list wholesale on each notification, and the
 * view's refresh iterates it.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.biz.admin.model;

import java.util.List;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.fix.common.util.QuoteSubscription;

public class QuoteSubscriptionModel {

	private List<CurrencyPair> allCurrencyPairs;
	private List<QuoteSubscription> subscriptions;

	public List<QuoteSubscription> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(List<QuoteSubscription> quoteSubscriptions) {
		this.subscriptions = quoteSubscriptions;
	}

	public List<CurrencyPair> getAllCurrencyPairs() {
		return allCurrencyPairs;
	}

	public void setAllCurrencyPairs(List<CurrencyPair> allCurrencyPairs) {
		this.allCurrencyPairs = allCurrencyPairs;
	}

}
