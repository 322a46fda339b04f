package jp.syvevik.adv.common.messaging;

/**
 * 提示されたメッセージに対して、返送が必要なことを示す為のインターフェイス。
 *
 * @param <T>  取り扱うオリジナルメッセージの型
 */
public interface RepliableMessage<T> {

	/**
	 * 提示されたオリジナルメッセージを取得します。
	 *
	 * @return  提示されたオリジナルメッセージ
	 */
	public T getMessage();

	/**
	 * 回答を返答します。
	 *
	 * @param response  返答メッセージ
	 * @throws MessagingException  送信エラーが発生した場合
	 */
	public void reply(T response) throws MessagingException;
}
