package jp.syvevik.adv.common.messaging.impl.jgroups;

import org.jgroups.Message;

/**
 * JGroupsメッセージリスナ。<br>
 * 受信したJGroupsメッセージを処理する。
 */
public interface JGroupsMessageListener {

	/**
	 * 受信したJGroupsメッセージを処理する。
	 * @param message 受信したJGroupsメッセージ。
	 * @throws Exception メッセージの処理に失敗しました。
	 */
	void onMessage(Message message) throws Exception;
}
