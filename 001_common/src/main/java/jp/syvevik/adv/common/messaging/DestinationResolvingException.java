/*
 * Signals that a destination name could not be resolved, keeping the raw name, which may be of any
 * type, for callers that catch it.
 */
package jp.syvevik.adv.common.messaging;

/**
 * デスティネーション名の解決エラーが発生した際に投げられる例外です。
 */
public class DestinationResolvingException extends MessagingException {
	private static final long serialVersionUID = -1808124631824523591L;

	/** デスティネーション名 */
	private final Object destinationName;

	/**
	 * インスタンスを生成します。
	 *
	 * @param destinationName  デスティネーション名
	 */
	public DestinationResolvingException(final Object destinationName) {
		// The name is concatenated as is, so a null name reads as "null"; no Destination is passed
		// to the parent, so getDestination returns null.
		super("invalid destination name: " + destinationName);
		this.destinationName = destinationName;
	}

	/**
	 * デスティネーション名を取得します。
	 *
	 * @return  デスティネーション名
	 */
	public Object getDestinationName() {
		return destinationName;
	}

}
