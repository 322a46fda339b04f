package jp.syvevik.adv.common.messaging;

/**
 * メッセージの送受信中、スレッドが中断された際に投げられる例外です。
 */
public class MessagingInterruptedException extends MessagingException {
	private static final long serialVersionUID = 290288135988496843L;

	/**
	 * インスタンスを生成します。
	 */
	public MessagingInterruptedException() {
		this(null, null, null);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 */
	public MessagingInterruptedException(final String msg) {
		this(msg, null, null);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingInterruptedException(final Destination destination) {
		this(null, null, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingInterruptedException(final String msg, final Destination destination) {
		this(msg, null, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param cause  発生した例外
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingInterruptedException(final Throwable cause, final Destination destination) {
		this(null, cause, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 * @param cause  発生した例外
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingInterruptedException(final String msg, final Throwable cause, final Destination destination) {
		// All constructors end in MessagingException, so the text follows the same msg and
		// destination joining rule. Callers that catch MessagingException also receive
		// interruptions, so check this subtype first if they need separate handling.
		super(msg, cause, destination);
	}
}
