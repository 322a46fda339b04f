package jp.syvevik.adv.common.messaging;

import java.io.Serializable;

/**
 *  メッセージの送受信先メッセージキューを表現します。
 *
 */
public interface Destination extends Serializable {

	/**
	 * メッセージキューの種類。
	 */
	public enum Domain {
		/** トピック */
		topic,
		/** キュー */
		queue;
	}

	/**
	 * キューのドメインセットを取得します。
	 *
	 * @return  ドメイン種別
	 */
	public Domain getDomain();

	/**
	 * キューの名前を取得します。ドメイン種別毎に固有の名前となります。
	 *
	 * @return  キューの名前
	 */
	public String getName();
}
