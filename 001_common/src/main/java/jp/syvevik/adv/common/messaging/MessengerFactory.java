package jp.syvevik.adv.common.messaging;

import java.io.Serializable;

/**
 * メッセージの送受信ハンドラーを取得する為のインターフェイスです。
 *
 * @param <A>  デスティネーション名を解決する為のObjectの型
 */
public interface MessengerFactory<A> {

	/**
	 * 指定したデスティネーション向けのSubscriberを取得します。
	 *
	 * @param <T>  取り扱うメッセージの型
	 * @param destinationName  デスティネーション名を解決するObject
	 * @return  生成したSubscriber
	 * @see DestinationResolver
	 * @see Subscriber
	 */
	public <T extends Serializable> Subscriber<T> getSubscriber(A destinationName);

	/**
	 * 指定したデスティネーション向けのPublisherを取得します。
	 *
	 * @param <T>  取り扱うメッセージの型
	 * @param destinationName  デスティネーション名を解決するObject
	 * @return  生成したPublisher
	 * @see DestinationResolver
	 * @see Publisher
	 */
	public <T extends Serializable> Publisher<T> getPublisher(A destinationName);

	/**
	 * 指定したデスティネーション向けのRepliablePublisherを取得します。
	 *
	 * @param <T>  取り扱うメッセージの型
	 * @param destinationName  デスティネーション名を解決するObject
	 * @return  生成したRepliablePublisher
	 * @see DestinationResolver
	 * @see RepliablePublisher
	 */
	public <T extends Serializable> RepliablePublisher<T> getRepliablePublisher(A destinationName);
}
