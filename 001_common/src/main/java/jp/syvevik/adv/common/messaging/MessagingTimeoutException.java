package jp.syvevik.adv.common.messaging;

/**
 * メッセージの受信がタイムアウトした際に投げられる例外です。
 */
public class MessagingTimeoutException extends MessagingException {
	private static final long serialVersionUID = -690357636349087395L;

	/**
	 * インスタンスを生成します。
	 */
	public MessagingTimeoutException() {
		this(null, null, null);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 */
	public MessagingTimeoutException(final String msg) {
		this(msg, null, null);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingTimeoutException(final Destination destination) {
		this(null, null, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingTimeoutException(final String msg, final Destination destination) {
		this(msg, null, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param cause  発生した例外
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingTimeoutException(final Throwable cause, final Destination destination) {
		this(null, cause, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 * @param cause  発生した例外
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingTimeoutException(final String msg, final Throwable cause, final Destination destination) {
		// All constructors end in MessagingException and share its message format. A catch of
		// MessagingException also takes timeouts, so catch this subtype first where a timeout
		// needs different handling.
		super(msg, cause, destination);
	}
}
