package jp.syvevik.adv.common.messaging;

import java.io.Serializable;

import jp.syvevik.adv.common.messaging.transport.Transport;
import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

/**
 * メッセージの送受信ハンドラーです。
 *
 * @param <T>  取り扱うメッセージの型
 */
public interface Messenger<T extends Serializable> extends Lifecycle {

	/**
	 * メッセージの送受信トランスポートを取得します。
	 *
	 * @return  メッセージの送受信トランスポート
	 */
	public Transport<T> getTransport();
}
