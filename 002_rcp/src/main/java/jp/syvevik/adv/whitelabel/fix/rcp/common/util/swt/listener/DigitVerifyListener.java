/*
 * Filters input to an SWT text control down to digits, also letting full-width digits through when
 * the constructor flag is true; a CommonValidator decides each character's class.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.listener;

import jp.syvevik.adv.whitelabel.fix.rcp.common.util.validator.CommonValidator;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * 半角数字を入力するためのフィルター
 * 
 */
public class DigitVerifyListener implements VerifyListener {

	/** 全角サポート */
	private boolean supportsFullWidth;

	/** バリデータ */
	private CommonValidator validator;

	/**
	 * コンストラクタ
	 * 
	 * @param fullWidthSupport 全角サポート
	 */
	public DigitVerifyListener(final boolean fullWidthSupport) {
		super();
		this.validator = new CommonValidator();
		this.supportsFullWidth = fullWidthSupport;
	}

	/**
	 * {@inheritDoc}
	 */
	public void verifyText(final VerifyEvent e) {

		// One disallowed character cancels the whole inserted string, so pasting "12a" inserts
		// nothing; empty text from deletions passes untouched.
		final int length = e.text.length();
		for (int i = 0; i < length; i++) {
			final char c = e.text.charAt(i);
			if (!validator.isHalfWidthDigit(c)) {
				//入力文字が半角数字ではなく、かつ全角をサポートしない、または全角数字でもない場合、入力を許可しない
				if (!supportsFullWidth || !validator.isFullWidthDigit(c)) {
					e.doit = false;
					break;
				}
			}
		}

	}

}
