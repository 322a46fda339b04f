package jp.syvevik.adv.common.math.tsa;

import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.utils.lifecycle.Lifecycle;

/**
 * TokenBucketインタフェース
 *
 */
public interface TokenBucket extends Lifecycle {

	/**
	 * 生成するtoken間隔(ミリ秒)を取得する
	 *
	 * @return 生成するtoken間隔(ミリ秒)
	 */
	long getRate();

	/**
	 * バケットサイズを取得する
	 *
	 * @return バケットサイズ
	 */
	int getBucketSize();

	/**
	 * 保持tokenリソース数を取得する
	 *
	 * @return 保持tokenリソース数
	 */
	int getTokenCount();

	/**
	 * blockしないでtokenを取得する
	 *
	 * @return 取得したらtrue<br>取得できない場合はfalseを返す
	 *
	 * @throws InterruptedException
	 */
	boolean tryAcquire() throws InterruptedException;

	/**
	 * tokenを取得する
	 *
	 * @param timeout 指定時間
	 * @param unit 時間単位
	 *
	 * @return 取得したらtrue<br>取得できない場合はfalseを返す
	 *
	 * @throws InterruptedException
	 */
	boolean acquire(long timeout, TimeUnit unit)
			throws InterruptedException;

}
