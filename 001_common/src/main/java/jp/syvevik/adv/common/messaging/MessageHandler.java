package jp.syvevik.adv.common.messaging;

/**
 * 非同期的にメッセージを受信する為のハンドラーです。
 *
 * @param <T>  取り扱うメッセージの型
 */
public interface MessageHandler<T> {

	/**
	 * メッセージを受信した際に呼び出されます。
	 *
	 * @param message  受信したメッセージ
	 */
	public void onMessage(T message);

	/**
	 * 送受信にエラーが発生した場合に呼び出されます。
	 *
	 * @param ex  発生した例外
	 */
	public void onException(MessagingException ex);
}
