package jp.syvevik.adv.common.messaging;

import java.io.Serializable;
import java.util.List;

import jp.syvevik.adv.common.messaging.transport.PublisherTransport;

/**
 * メッセージを送信する為のハンドラーです。
 *
 * @param <T>  取り扱うメッセージの型
 */
public interface Publisher<T extends Serializable> extends Messenger<T> {

	/**
	 * This narrows Messenger.getTransport covariantly, so callers reach PublisherTransport methods
	 * without a cast. DefaultRepliablePublisher narrows it once more to
	 * RepliablePublisherTransport, so any override must keep returning a PublisherTransport
	 * subtype.
	 */
	@SuppressWarnings("unchecked")
	public PublisherTransport<T> getTransport();

	/**
	 * メッセージを送信します。
	 *
	 * @param message  送信メッセージ
	 * @throws MessagingException  送信エラーが発生した場合
	 */
	public void send(T message) throws MessagingException;

	/**
	 * メッセージフィルタを取得します。
	 *
	 * @return  メッセージフィルタのList
	 */
	public List<MessageFilter<T>> getMessageFilters();

	/**
	 * メッセージフィルタを登録します。
	 *
	 * @param filter  メッセージフィルタ
	 * @return  登録に成功した場合はtrue
	 */
	public boolean addMessageFilter(MessageFilter<T> filter);

	/**
	 * メッセージフィルタを登録解除します。
	 *
	 * @param filter  メッセージフィルタ
	 * @return  登録解除に成功した場合はtrue
	 */
	public boolean removeMessageFilter(MessageFilter<T> filter);

	/**
	 * オブザーバを取得します。
	 *
	 * @return  オブザーバのList
	 */
	public List<MessageObserver<T>> getMessageObservers();

	/**
	 * オブザーバを登録します。
	 *
	 * @param observer  オブザーバ
	 * @return  登録に成功した場合はtrue
	 */
	public boolean addMessageObserver(MessageObserver<T> observer);

	/**
	 * オブザーバを登録解除します。
	 *
	 * @param observer  オブザーバ
	 * @return  登録解除に成功した場合はtrue
	 */
	public boolean removeMessageObserver(MessageObserver<T> observer);
}
