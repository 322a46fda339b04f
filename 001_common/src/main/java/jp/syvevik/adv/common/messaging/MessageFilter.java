package jp.syvevik.adv.common.messaging;

/**
 * メッセージの送受信時、メッセージをフィルタリングする為のインターフェイスです。
 *
 * @param <T>  取り扱うメッセージの型
 */
public interface MessageFilter<T> {

	/**
	 * 受理すべきメッセージかどうか判定します。<br>
	 * falseを返すと、以降の処理は行われません。
	 *
	 * @param message  判定対象のメッセージ
	 * @return  次の処理に進む場合はtrue
	 */
	public boolean accepts(T message);
}
