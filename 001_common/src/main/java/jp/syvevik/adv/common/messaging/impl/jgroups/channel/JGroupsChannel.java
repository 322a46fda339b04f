package jp.syvevik.adv.common.messaging.impl.jgroups.channel;

import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsDestination;
import jp.syvevik.adv.common.messaging.impl.jgroups.JGroupsMessageListener;

import org.jgroups.Message;

/**
 * <p>
 * JGroupsプロトコルが実装されたJGroupsチャンネル。
 * </p>
 * <p>
 * JGroupsチャンネルはメッセージングの提供者である。このチャンネルは<b>スレッドセーフ</b>である。{@link JGroupsChannel.Factory}クラスにより、各<b>JGroups宛先</b>のためのユニークなチャンネルが取得される。<br>
 * {@link JGroupsChannel.Producer Producer}は、宛先へメッセージを送信する送信者である。<br>
 * {@link JGroupsChannel.Consumer Consumer}は、宛先からメッセージを受け取る受信者である。
 * </p>
 */
public interface JGroupsChannel {

	/**
	 * JGroupsチャンネルを構築する要素を注入する。
	 */
	interface Factory {

		/**
		 * JGroupsチャンネル宛先を所有するJGroupsチャンネルを構築する。
		 * @param destination JGroupsチャンネル宛先。
		 * @return JGroupsチャンネルを返す。
		 * @exception Exception JGroupsチャンネルの構築に失敗しました。
		 * @exception IllegalArgumentException {@link Factory#create}の引数が無効です。
		 */
		JGroupsChannel create(JGroupsDestination destination) throws Exception;
	}

	/**
	 * JGroupsメッセージの送信者。
	 */
	interface Producer {

		/**
		 * JGroupsメッセージの送信者のIDを取得する。
		 * @return JGroupsメッセージの送信者のIDを返す。
		 */
		int getId();

		/**
		 * JGroupsメッセージの送信者をクローズする。
		 * @exception Exception JGroupsメッセージの送信者の切断に失敗しました。
		 */
		void close() throws Exception;

		/**
		 * JGroupsメッセージの送信者を通してメッセージを送信する。
		 * @param message JGroupsメッセージ。
		 * @exception Exception JGroupsメッセージの送信に失敗しました。
		 * @exception IllegalArgumentException {@link Producer#send}の引数が無効です。
		 * @exception IllegalStateException JGroupsメッセージの送信者がクローズされています。
		 */
		void send(Message message) throws Exception;

		/**
		 * JGroupsメッセージの送信者のJGroupsメッセージリスナを取得する。
		 * @return Groupsメッセージの送信者のJGroupsメッセージリスナを返す。
		 */
		JGroupsMessageListener getMessageListener();

		/**
		 * JGroupsメッセージの送信者のJGroupsメッセージリスナを設定する。
		 * @param listener JGroupsメッセージの送信者のJGroupsメッセージリスナ。
		 */
		void setMessageListener(JGroupsMessageListener listener);
	}

	/**
	 * JGroupsメッセージの受信者。
	 */
	interface Consumer {

		/**
		 * JGroupsメッセージの受信者のIDを取得する。
		 * @return JGroupsメッセージの受信者のIDを返す。
		 */
		int getId();

		/**
		 * JGroupsメッセージの受信者をクローズする。
		 * @exception Exception JGroupsメッセージの受信者の切断に失敗しました。
		 */
		void close() throws Exception;

		/**
		 * JGroupsメッセージの受信者を通してメッセージを受信する。
		 * @param timeout 待機時間（ミリ秒）。
		 * @return JGroupsメッセージの受信者が受け取ったJGroupsメッセージを返す。
		 * @exception Exception JGroupsメッセージの受信に失敗しました。
		 * @exception IllegalStateException JGroupsメッセージの受信者がクローズされています。
		 */
		Message receive(long timeout) throws Exception;
	}

	/**
	 * JGroupsチャンネルがクローズされたかどうかを判断する。
	 * @return JGroupsチャンネルがオープンされている場合はtrueを、クローズされている場合はfalseを返す。
	 */
	boolean isOpen();

	/**
	 * JGroupsチャンネルをオープンする。
	 * @exception Exception JGroupsチャンネルをオープンに失敗しました。
	 */
	void open() throws Exception;

	/**
	 * JGroupsチャンネルをクローズする。
	 * @exception Exception JGroupsチャンネルの切断に失敗しました。
	 */
	void close() throws Exception;

	/**
	 * JGroupsメッセージの送信者を構築する。
	 * @return JGroupsメッセージの送信者を返す。
	 * @exception Exception 産生者の構築に失敗しました。
	 * @exception IllegalStateException JGroupsチャンネルがクローズされています。
	 */
	Producer createProducer() throws Exception;

	/**
	 * JGroupsメッセージの受信者を構築する。
	 * @param prefetchSize 事前読み込みサイズ。
	 * @return JGroupsメッセージの受信者を返す。
	 * @exception Exception JGroupsメッセージの受信者の構築に失敗しました。
	 * @exception IllegalStateException JGroupsチャンネルがクローズされています。
	 */
	Consumer createConsumer(int prefetchSize) throws Exception;
}
