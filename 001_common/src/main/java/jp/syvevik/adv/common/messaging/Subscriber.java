package jp.syvevik.adv.common.messaging;

import java.io.Serializable;
import java.util.List;

import jp.syvevik.adv.common.messaging.transport.SubscriberTransport;

/**
 * メッセージを同期的に受信する為のハンドラーです。
 *
 * @param <T>  取り扱うメッセージの型
 */
public interface Subscriber<T extends Serializable> extends Messenger<T> {

	/**
	 * This narrows Messenger.getTransport covariantly, so callers reach SubscriberTransport
	 * methods without a cast; DefaultSubscriber returns its transport field here.
	 */
	@SuppressWarnings("unchecked")
	public SubscriberTransport<T> getTransport();

	/**
	 * メッセージを受信します。
	 *
	 * @param timeout  受信完了までの最大待機時間(msec)
	 * @return  受信メッセージ、無メッセージでタイムアウトした場合はnull
	 * @throws MessagingException  受信エラーが発生した場合
	 */
	public T receive(long timeout) throws MessagingException;

	/**
	 * メッセージハンドラを取得します。
	 *
	 * @return  メッセージハンドラのList
	 */
	public List<MessageHandler<T>> getMessageHandlers();

	/**
	 * メッセージハンドラを登録します。
	 *
	 * @param handler  メッセージハンドラ
	 * @return  登録に成功した場合はtrue
	 */
	public boolean addMessageHandler(MessageHandler<T> handler);

	/**
	 * メッセージハンドラを登録解除します。
	 *
	 * @param handler  メッセージハンドラ
	 * @return  登録解除に成功した場合はtrue
	 */
	public boolean removeMessageHandler(MessageHandler<T> handler);

}
