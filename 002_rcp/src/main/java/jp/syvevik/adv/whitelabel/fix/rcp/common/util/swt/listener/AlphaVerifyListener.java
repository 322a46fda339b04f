/*
 * Filters text typed or pasted into an SWT text control so that only letters get in; a
 * CommonValidator classifies each character, and the constructor flag decides whether full-width
 * letters are accepted along with half-width ones.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.listener;

import jp.syvevik.adv.whitelabel.fix.rcp.common.util.validator.CommonValidator;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * 半角英字を入力するためのフィルター
 * 
 */
public class AlphaVerifyListener implements VerifyListener {

	/** 全角サポート */
	private boolean supportsFullWith;

	/** validator */
	private CommonValidator validator;

	/**
	 * コンストラクタ
	 * 
	 * @param supportsFullWith 全角サポート
	 */
	public AlphaVerifyListener(final boolean supportsFullWith) {
		super();
		this.validator = new CommonValidator();
		this.supportsFullWith = supportsFullWith;
	}

	/**
	 * {@inheritDoc}
	 */
	public void verifyText(final VerifyEvent e) {

		// One rejected character vetoes the whole inserted string; an empty text, as sent for
		// deletions, skips the loop and is allowed.
		final int length = e.text.length();
		for (int i = 0; i < length; i++) {
			final char c = e.text.charAt(i);
			if (!validator.isHalfWidthAlpha(c)) {
				if (!supportsFullWith || !validator.isFullWidthAlpha(c)) {
					e.doit = false;
					break;
				}
			}
		}
	}
}
