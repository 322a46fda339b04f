/*
 * Filters input to an SWT text control down to half-width digits, commas and, only when scale is
 * positive, the decimal point; each inserted character is checked and one bad character cancels
 * the whole edit.
 */
package jp.syvevik.adv.whitelabel.fix.rcp.common.util.swt.listener;

import jp.syvevik.adv.whitelabel.fix.rcp.common.util.validator.CommonValidator;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * 半角少数を入力するための制御クラス
 * 
 */
public class DecimalVerifyListener implements VerifyListener {

	/** 小数点以下有効桁数 */
	private int scale;

	/** バリデータ */
	private CommonValidator validator;

	/**
	 * コンストラクタ
	 */
	public DecimalVerifyListener() {
		this(0);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param scale 小数点以下有効桁数
	 */
	public DecimalVerifyListener(final int scale) {
		super();

		// Zero, the no-argument default, is allowed and simply bans the point character.
		if (scale < 0) throw new IllegalArgumentException("invalid parameter scale: " + scale);

		this.scale = scale;
		this.validator = new CommonValidator();
	}

	/**
	 * {@inheritDoc}
	 */
	public void verifyText(final VerifyEvent e) {

		// Example: with scale 0, pasting "1.5" reaches '.', sets doit to false and nothing is
		// inserted.
		final int length = e.text.length();
		for (int i = 0; i < length; i++) {
			final char c = e.text.charAt(i);
			//入力文字が数値でもカンマでもなく、かつ小数点以下有効桁数が0以下または当該文字が小数点ではない場合、入力を許可しない
			if (!validator.isHalfWidthDigit(c) && ',' != c && (scale <= 0 || '.' != c)) {
				e.doit = false;
				break;
			}
		}
	}
}
