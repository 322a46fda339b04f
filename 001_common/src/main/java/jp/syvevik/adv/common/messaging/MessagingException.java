package jp.syvevik.adv.common.messaging;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * メッセージの送受信で例外が発生した場合に投げられる例外です。
 */
public class MessagingException extends NestableRuntimeException {
	private static final long serialVersionUID = 7572055581328776814L;

	/** デスティネーション */
	private final Destination destination;

	/**
	 * インスタンスを生成します。
	 */
	public MessagingException() {
		this(null, null, null);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 */
	public MessagingException(final String msg) {
		this(msg, null, null);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingException(final Destination destination) {
		this(null, null, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingException(final String msg, final Destination destination) {
		this(msg, null, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param cause  発生した例外
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingException(final Throwable cause, final Destination destination) {
		this(null, cause, destination);
	}

	/**
	 * インスタンスを生成します。
	 *
	 * @param msg  メッセージ
	 * @param cause  発生した例外
	 * @param destination  送受信しようとしたデスティネーション
	 */
	public MessagingException(final String msg, final Throwable cause, final Destination destination) {
		// Every constructor ends here, so the text always comes from concat and getDestination
		// returns exactly the value passed in, null included.
		super(concat(msg, destination), cause);
		this.destination = destination;
	}

	/**
	 * デスティネーションを取得します。
	 *
	 * @return  デスティネーション
	 */
	public final Destination getDestination() {
		return destination;
	}

	/**
	 * メッセージとデスティネーションを連結して表現します。
	 *
	 * @param msg  メッセージ
	 * @param destination  デスティネーション
	 * @return  連結された文字列
	 */
	private static final String concat(final String msg, final Destination destination) {
		StringBuilder sb = new StringBuilder();
		// An empty msg counts as absent, so no leading comma appears. For example, msg "x" with a
		// destination gives "x,destination: " plus the destination's toString, and a destination
		// alone gives "destination: " plus its toString.
		if (msg != null && !msg.equals("")) sb.append(msg);
		if (destination != null) {
			if (sb.length() > 0) sb.append(",");
			sb.append("destination: ").append(destination);
		}

		return sb.toString();
	}
}
