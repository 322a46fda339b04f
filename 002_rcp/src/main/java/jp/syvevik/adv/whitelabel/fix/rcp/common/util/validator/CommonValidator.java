/*
 * Each check compares one char with fixed code ranges, so accented Latin letters, other scripts
 * and surrogate halves always give false.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.validator;

/**
 * 文字種の判定.
 */
public class CommonValidator {

	/** 半角英字 (A-Z, a-z) */
	public boolean isHalfWidthAlpha(final char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}

	/** 全角英字 (Ａ-Ｚ, ａ-ｚ) */
	public boolean isFullWidthAlpha(final char c) {
		return (c >= '\uFF21' && c <= '\uFF3A') || (c >= '\uFF41' && c <= '\uFF5A');
	}

	/** 半角数字 (0-9) */
	public boolean isHalfWidthDigit(final char c) {
		return c >= '0' && c <= '9';
	}

	/** 全角数字 (０-９) */
	public boolean isFullWidthDigit(final char c) {
		return c >= '\uFF10' && c <= '\uFF19';
	}
}
