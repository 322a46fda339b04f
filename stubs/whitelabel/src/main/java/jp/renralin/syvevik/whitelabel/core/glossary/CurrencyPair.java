/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.core.glossary;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A currency pair such as USD/JPY: base and quote currency codes, equal by value.
 */
public final class CurrencyPair implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Pattern PATTERN = Pattern.compile("[A-Z]{3}/[A-Z]{3}");

	private final String value;

	private CurrencyPair(String value) {
		this.value = value;
	}

	/**
	 * @throws IllegalArgumentException when the text is not of the form AAA/BBB
	 */
	public static CurrencyPair valueOf(String value) {
		if (!isValid(value)) {
			throw new IllegalArgumentException("invalid currency pair: " + value);
		}
		return new CurrencyPair(value);
	}

	public static boolean isValid(String value) {
		return value != null && PATTERN.matcher(value).matches();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CurrencyPair && ((CurrencyPair) obj).value.equals(value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
