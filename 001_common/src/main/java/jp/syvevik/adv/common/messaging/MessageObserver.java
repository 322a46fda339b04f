package jp.syvevik.adv.common.messaging;

/**
 * メッセージの送受信状態を監視する為のオブザーバーです、
 *
 * @param <T>  取り扱うメッセージの型
 */
public interface MessageObserver<T> {

	/**
	 * メッセージ送信前に呼び出されます。<br>
	 * MessageFilterによって拒絶された場合は無視されます。
	 *
	 * @param message  送信するメッセージ
	 */
	public void preSend(T message);

	/**
	 * メッセージ送信に成功した場合に呼び出されます。<br>
	 * MessageFilterによって拒絶された場合は無視されます。
	 *
	 * @param message  送信したメッセージ
	 */
	public void postSend(T message);

	/**
	 * フィルタにより、メッセージ送信がreject(拒絶)された場合に呼び出されます。
	 *
	 * @param message  送信しようとしたメッセージ
	 */
	public void onRejected(T message);

	/**
	 * メッセージの送受信時に例外が発生した場合に呼び出されます。
	 *
	 * @param message  送受信しようとしたメッセージ
	 * @param ex  発生した例外
	 */
	public void onFailed(T message, MessagingException ex);
}
