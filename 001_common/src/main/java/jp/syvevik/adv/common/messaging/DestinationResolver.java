package jp.syvevik.adv.common.messaging;

/**
 * デスティネーション名からデスティネーションインスタンスへ解決する為のインターフェイスです。
 *
 * @param <A>  デスティネーション名の型
 */
public interface DestinationResolver<A> {

	/**
	 * デスティネーション名からデスティネーションインスタンスを解決します。
	 *
	 * @param name  デスティネーション名
	 * @return  デスティネーションインスタンス
	 * @throws DestinationResolvingException  デスティネーション名が無効な場合
	 */
	public Destination resolve(A name);
}
