package jp.syvevik.adv.common.math.tsa.impl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import jp.syvevik.adv.common.math.tsa.TokenBucket;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DefaultTokenBucket<br/>
 * 指定数の最大許容数までtokenを累積するTokenBucketのデフォルト実装<br/>
 *
 * スレッドセーフ
 *
 */
public class DefaultTokenBucket extends AbstractLifecycle implements TokenBucket {

	private static final Logger LOGGER =
			LoggerFactory.getLogger(DefaultTokenBucket.class);

	/** TokenBucketを識別するID */
	private final String id;

	/** token生成間隔（ミリ秒） */
	protected final long rate;

	/** token最大保持数 */
	protected final int bucketSize;

	/** 現在の保持しているtokenリソース数 */
	protected volatile int tokenCount;

	/** condition signalled when a token is added */
	protected final Condition notEmpty;

	/** main lock guarding all access */
	protected final ReentrantLock lock;

	/** thread factory to generate tokens */
	protected final ThreadFactory threadFactory;

	/** token producer */
	protected final ScheduledExecutorService scheduler;

	/**
	 * コンストラクタ
	 *
	 * @param id TokenBucketを識別するID
	 * @param rate token生成間隔（ミリ秒）
	 * @param bucketSize token最大保持数
	 */
	public DefaultTokenBucket(String id, long rate, int bucketSize) {
		this(id, rate, bucketSize, false);
	}

	/**
	 * コンストラクタ
	 *
	 * @param id TokenBucketを識別するID
	 * @param rate token生成間隔（ミリ秒）
	 * @param bucketSize token最大保持数
	 * @param fair 待ち合いスレッドを先着順とするか、JVMの好みとするか
	 */
	public DefaultTokenBucket(String id, long rate, int bucketSize,	boolean fair) {
		this(id, rate, bucketSize, fair, new XThreadFactory("tb-" + id, true));
	}

	/**
	 * コンストラクタ
	 *
	 * @param id TokenBucketを識別するID
	 * @param rate token生成間隔（ミリ秒）
	 * @param bucketSize token最大保持数
	 * @param fair 待ち合いスレッドを先着順とするか、JVMの好みとするか
	 * @param threadFactory token producerを作成するためのファクトリオブジェクト
	 */
	public DefaultTokenBucket(String id, long rate, int bucketSize,
			boolean fair, ThreadFactory threadFactory) {
		if (id == null) {
			throw new IllegalArgumentException(
					"invalid parameter id: " + id);
		}
		// A rate of 0 passes this check, but scheduleAtFixedRate rejects a period of 0, so start
		// would fail.
		if (rate < 0) {
			throw new IllegalArgumentException(
					"invalid parameter rate: " + rate);
		}
		if (bucketSize < 1) {
			throw new IllegalArgumentException(
					"invalid parameter bucketSize: " + bucketSize);
		}
		if (threadFactory == null) {
			throw new IllegalArgumentException(
					"invalid parameter threadFactory: " + threadFactory);
		}

		this.id = id;
		this.rate = rate;
		// The bucket starts empty; tokens appear only after start, the first one immediately
		// because the initial delay is 0.
		this.tokenCount = 0;	// 初期は0個でスタート
		this.bucketSize = bucketSize;
		this.threadFactory = threadFactory;
		this.lock = new ReentrantLock(fair);
		this.notEmpty = lock.newCondition();

		// Producer threads come from the supplied factory; the default factory names them with the
		// "tb-" prefix plus the id.
		this.scheduler = Executors.newScheduledThreadPool(2,
				this.threadFactory);
	}

	/**
	 * getId<br/>TokenBucketのIDを取得する
	 *
	 * @return TokenBucketのID
	 */
	public String getId() {
		return id;
	}

	/**
	 * isFair<br/>ロックが先着順かどうかを取得する
	 *
	 * @return 先着順かどうか
	 */
	public boolean isFair() {
		return lock.isFair();
	}

	@Override
	protected void doStart() throws Exception {
		// 定期的にtokenをofferする
		scheduler.scheduleAtFixedRate(new TokenTask(),
				0, rate, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void doStop(long timeout) throws Exception {
		// スケジューラーを停止する
		scheduler.shutdownNow();
		// Waits at most timeout milliseconds; the awaitTermination result is ignored, so stop may
		// return while a task is still running.
		scheduler.awaitTermination(timeout,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * 生成するtoken間隔(ミリ秒)を取得する
	 *
	 * @return 生成するtoken間隔(ミリ秒)
	 */
	@Override
	public long getRate() {
		return rate;
	}

	/**
	 * バケットサイズを取得する
	 *
	 * @return バケットサイズ
	 */
	@Override
	public int getBucketSize() {
		return bucketSize;
	}

	/**
	 * 保持tokenリソース数を取得する
	 *
	 * @return 保持tokenリソース数
	 */
	@Override
	public int getTokenCount() {
		return tokenCount;
	}

	/**
	 * blockしないでtokenを取得する
	 *
	 * @return 取得したらtrue
	 *
	 * @throws InterruptedException
	 */
	@Override
	public boolean tryAcquire() throws InterruptedException {
		// The lock is interruptible, so even the non-blocking call throws when the thread is
		// interrupted while waiting for the lock.
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();	// 割り込み可能なLock
		try {
			if (tokenCount == 0) {
				return false;
			} else {
				--tokenCount;
			}
		} finally {
			lock.unlock();
		}
		return true;
	}

	/**
	 * 指定時間tokenを取得する
	 *
	 * @param timeout 指定時間
	 * @param unit 時間単位
	 */
	@Override
	public boolean acquire(long timeout, TimeUnit unit)
			throws InterruptedException {
		// A timeout of zero or less still takes a token if one is available, and otherwise returns
		// false without waiting.
		long nanos = unit.toNanos(timeout);
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			for (; ;) {
				if (tokenCount > 0) {
					--tokenCount;
					return true;
				}

				// 指定時間経過後
				if (nanos <= 0)
					return false;
				try {
					// awaitNanos returns the remaining time, so spurious or competing wake-ups
					// loop back without extending the total wait.
					nanos = notEmpty.awaitNanos(nanos);
				} catch (InterruptedException ie) {
					// A signal this thread consumed is passed on so that a token added for it is
					// not left with a waiter still asleep.
					notEmpty.signal(); // propagate to non-interrupted thread
					throw ie;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * tokenを1個オファーする
	 *
	 * @param count
	 * @return offerできた場合はtrue
	 *
	 * @throws InterruptedException
	 */
	protected boolean offer(int count) throws InterruptedException {
		final ReentrantLock lock = this.lock;
		lock.lockInterruptibly();
		try {
			// 既にTokenBucketが満杯の場合
			if (tokenCount >= bucketSize) {
				return false;
			}
			tokenCount++;

			// tokenを入れたら待機スレッドに通知する
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
		return true;
	}

	/** 一定間隔起動タスク(token producer) */
	protected class TokenTask implements Runnable {
		@Override
		public void run() {
			// Exceptions are caught and logged, because an exception escaping the task would stop
			// scheduleAtFixedRate from running it again.
			try {
				// 一定間隔毎に1個のTokenを追加する
				offer(1);
			} catch (Exception e) {
				LOGGER.error("failed to offer, bucket id: " + getId(), e);
			}
		}
	}

}
