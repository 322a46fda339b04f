package jp.syvevik.adv.common.messaging;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Future;

/**
 * メッセージに対して、返信が可能な送信ハンドラーです。
 *
 * @param <T>  取り扱うメッセージの型
 */
public interface RepliablePublisher<T extends Serializable> extends Publisher<T> {

	/**
	 * メッセージを送信します。
	 *
	 * @param message  送信メッセージ
	 * @return  通信スレッドの{@link Future}、送信できなかった場合はnull
	 * @throws MessagingException  送信エラーが発生した場合
	 */
	public Future<?> post(T message) throws MessagingException;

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
