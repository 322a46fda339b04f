/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.core.glossary;

/**
 * The side of a trade: BUY at the ask, SELL at the bid.
 */
public enum TradingSide {
	BUY, SELL
}
