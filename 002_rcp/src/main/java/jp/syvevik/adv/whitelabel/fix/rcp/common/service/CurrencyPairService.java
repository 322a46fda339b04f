/*
 * Fixed table of currency pairs, each with a scale number, built once in a static block and shared
 * by every instance. getScale reads the table, and getAllCurrencyPairs returns its keys sorted by
 * text. The static toString helpers turn such a list into a String array, optionally with a
 * leading extra entry.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;

public class CurrencyPairService {
	
	/**
	 * Written only in the static initializer: 32 pairs, with scale 3 for the JPY pairs other than
	 * ZAR/JPY and 5 for all others.
	 */
	private static final Map<CurrencyPair, Integer> CURRENCY_PAIR_SCALES = new HashMap<>();
	
	static {
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("USD/JPY"), new Integer(3));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/JPY"), new Integer(3));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("GBP/JPY"), new Integer(3));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("AUD/JPY"), new Integer(3));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("NZD/JPY"), new Integer(3));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("CAD/JPY"), new Integer(3));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("CHF/JPY"), new Integer(3));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("ZAR/JPY"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/USD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("GBP/USD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("AUD/USD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("NZD/USD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/GBP"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/AUD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("GBP/AUD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/NZD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("GBP/NZD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("AUD/NZD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("USD/CAD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/CAD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("GBP/CAD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("AUD/CAD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("NZD/CAD"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("USD/CHF"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/CHF"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("GBP/CHF"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("AUD/CHF"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("NZD/CHF"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("CAD/CHF"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("USD/ZAR"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("EUR/ZAR"), new Integer(5));
		CURRENCY_PAIR_SCALES.put(CurrencyPair.valueOf("GBP/ZAR"), new Integer(5));
	}
	
	/**
	 * Unboxes the map value directly, so a pair missing from the table throws NullPointerException
	 * instead of returning a default.
	 */
	public int getScale(CurrencyPair currencyPair) {
		return CURRENCY_PAIR_SCALES.get(currencyPair);
	}
	
	/**
	 * Each call builds a fresh sorted list, so a caller may modify it without touching the table.
	 */
	public List<CurrencyPair> getAllCurrencyPairs() {
		return sort(new ArrayList<>(CURRENCY_PAIR_SCALES.keySet()));
	}
	
	public static String[] toString(List<CurrencyPair> currencyPairs) {
		return toString(currencyPairs, null);
	}
	
	/**
	 * Converts each pair with its toString, then inserts extra at index 0. A null list gives just
	 * the extra entry, or an empty array when extra is also null. For example, two pairs with
	 * extra "All" give three elements, starting with "All".
	 */
	public static String[] toString(List<CurrencyPair> currencyPairs, String extra) {
		List<String> items = new ArrayList<>();
		if (currencyPairs != null) {
			for (CurrencyPair ccy : currencyPairs)
				items.add(ccy.toString());
		}
		if (extra != null)
			items.add(0, extra);
		return items.toArray(new String[0]);
	}
	
	/**
	 * Sorts a copy by String.compareTo of each pair's toString, so the order is case-sensitive and
	 * goes character by character.
	 */
	private static List<CurrencyPair> sort(List<CurrencyPair> currencyPairs) {
		List<CurrencyPair> r = new ArrayList<>(currencyPairs);
		Collections.sort(r, new Comparator<CurrencyPair>() {
			@Override
			public int compare(CurrencyPair lhs, CurrencyPair rhs) {
				return lhs.toString().compareTo(rhs.toString());
			}
		});
		return r;
	}
	
}
