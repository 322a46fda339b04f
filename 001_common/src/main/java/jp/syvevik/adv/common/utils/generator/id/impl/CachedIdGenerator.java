/*
 * Hands out IDs from an in-memory FIFO cache that an IdLoader refills in batches on one background
 * thread. Each nextId call goes through next(), which under one lock either removes the head of
 * the cache or, when the cache is empty, returns the future of a batch load, joining one already
 * in flight or starting one. The load task appends its batch to the same cache under the same lock
 * and always yields null, so a waiting caller retries and takes from the refilled cache. A preload
 * threshold starts a load early when a take leaves few IDs behind. dispose stops the loader thread
 * and makes further calls fail.
 */
package jp.syvevik.adv.common.utils.generator.id.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.concurrent.future.DummyFuture;
import jp.syvevik.adv.common.utils.generator.GenerationException;
import jp.syvevik.adv.common.utils.generator.GenerationInterruptedException;
import jp.syvevik.adv.common.utils.generator.GenerationTimeoutException;
import jp.syvevik.adv.common.utils.generator.id.IdGenerator;
import jp.syvevik.adv.common.utils.generator.id.IdLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * キャッシュ付きIDジェネレータ。
 *
 * <p>
 * IDロード処理は非同期で行うため、採番処理ブロックを優先して回避する。
 * </p>
 *
 * <p>
 * インスタンスは、キャッシュのプリロードが不要の場合も、
 * 使用時終了時に必ず {@link #dispose()} を呼び、リソースを解放する必要がある。
 * </p>
 *
 * @param <T> 型
 *
 * @see jp.syvevik.adv.common.utils.generator.id.impl
 */
public class CachedIdGenerator<T> implements IdGenerator<T> {

    /**
     * Shared by all instances; load progress is logged at info only when verbose is set, but load
     * failures are always logged at warn.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedIdGenerator.class);

    /**
     * Owns the worker thread and remembers the in-flight batch load, which is why every instance
     * must be disposed.
     */
    private final AsyncIdLoader loader;
    /**
     * Guards the cache; the load task also takes it to publish a batch, so next() never sees half
     * of a batch.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Taken from the head in next() and appended at the tail by the load task, always while
     * holding lock.
     */
    private final LinkedList<T> cache = new LinkedList<T>();
    private final AtomicBoolean verbose = new AtomicBoolean(false);
    /**
     * Set once by dispose; next() checks it before touching the cache.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * A load starts early when the cache size after a take is at or below this value. At 0 this
     * happens only when the last cached ID was just taken. At -1 it never happens, because a size
     * is never negative.
     */
    private final AtomicInteger preLoadThreshold = new AtomicInteger(0);

    /**
     * コンストラクタ
     *
     * @param loader IDローダ
     */
    public CachedIdGenerator(IdLoader<T> loader) {

        this(loader, 0);

    }

    /**
     * コンストラクタ
     *
     * @param loader IDローダ
     * @param preLoadThreshold プリロード閾値
     */
    public CachedIdGenerator(IdLoader<T> loader, int preLoadThreshold) {

        this.loader = new AsyncIdLoader(loader);

        this.preLoadThreshold.set(preLoadThreshold);

    }

    /**
     * このインスタンスを破棄する（ IDのプリロードアクションを停止し、キャッシュを無効にする）。
     */
    public void dispose() {

        if (!this.disposed.compareAndSet(false, true)) {
            throw new IllegalStateException("the generator has already been disposed");
        }

        // Stops the worker thread, interrupting a load that is in progress.
        this.loader.dispose();

    }

    /**
     * IDを採番する
     *
     * <p>
     * 注: {@link #next()} の結果が null を返すことがあり得るので、値が得られるまで繰り返す。
     * </p>
     */
    @Override
    public final T nextId() {
        try {
            // The loop has no limit of its own: if a load adds no IDs, the next round starts
            // another load and waits again.
            for (;;) {

                Future<T> f = next();

                // ロード中の Future は null を返すため、キャッシュから取得できるまで繰り返す
                T r = f.get();
                if (r != null) {
                    return r;
                }

            }
        } catch (InterruptedException e) {
            throw new GenerationInterruptedException(e);
        } catch (ExecutionException e) {
            // Unwraps the exception so the loader's own exception becomes the cause, not the
            // executor's wrapper.
            throw new GenerationException(e.getCause());
        } catch (Exception e) {
            // Also catches the IllegalStateException that next() throws after dispose, and
            // rethrows it as a GenerationException.
            throw new GenerationException(e);
        }
    }

    /**
     * IDを採番する
     *
     * @param timeout 最大待機時間
     * @param unit 時間単位
     * @return ID
     */
    public final T nextId(long timeout, TimeUnit unit) {
        try {
            // The time spent in each round is subtracted from the remaining nanoseconds, so
            // several load rounds together stay within the caller's limit.
            long remaining = unit.toNanos(timeout);
            // Example: with a 100 ms timeout, the first round waits 60 ms for a load that yields
            // null, leaving 40 ms. The next round's get then waits at most 40 ms.
            for (;;) {

                long now = System.nanoTime();

                Future<T> f = next();

                // ロード中の Future は null を返すため、キャッシュから取得できるまで繰り返す
                T r = f.get(remaining, TimeUnit.NANOSECONDS);
                if (r != null) {
                    return r;
                }

                remaining -= System.nanoTime() - now;
                // Only reached after a null result. A get that runs out of time throws
                // TimeoutException itself, and both paths end as GenerationTimeoutException.
                if (remaining < 0) {
                    throw new TimeoutException();
                }

            }
        } catch (TimeoutException e) {
            throw new GenerationTimeoutException(e);
        } catch (InterruptedException e) {
            throw new GenerationInterruptedException(e);
        } catch (ExecutionException e) {
            throw new GenerationException(e.getCause());
        } catch (Exception e) {
            throw new GenerationException(e);
        }
    }

    /**
     * verbose設定を取得する
     *
     * @return verbose の設定
     */
    public boolean isVerbose() {
        return this.verbose.get();
    }

    /**
     * verbose設定を設定する
     *
     * @param verbose true の場合、verboseモードになる
     */
    public void setVerbose(boolean verbose) {
        this.verbose.set(verbose);
    }

    /**
     * プリロードを無効にする
     */
    public void disablePreLoad() {
        this.preLoadThreshold.set(-1);
    }

    /**
     * プリロード閾値を取得する。
     *
     * @return プリロードの閾値。
     */
    public int getPreLoadThreshold() {
        return this.preLoadThreshold.get();
    }

    /**
     * プリロード閾値を設定する。
     *
     * @param threshold プリロードの閾値。
     */
    public void setPreLoadThreshold(int threshold) {
        this.preLoadThreshold.set(threshold);
    }

    /**
     * IDをキャッシュから取得する
     *
     * <p>
     * キャッシュには存在する場合でも、キャッシュ閾値に達し次第、IDのロードの処理が行われる。
     * </p>
     *
     * <p>
     * IDキャッシュは FIFO(先入れ先出し)となっており、
     * 連続して取得する2つのIDに必ずには連続番号にはならないので、留意すること。
     * </p>
     *
     * @return IDを返す {@link Future}
     */
    protected Future<T> next() {

        // Fails fast once disposed; nextId rethrows this as a GenerationException.
        if (this.disposed.get()) {
            throw new IllegalStateException("the generator has already been disposed");
        }

        Future<T> r = null;

        this.lock.lock();
        try {

            // On a cache hit, the head ID is handed over through DummyFuture.setResult, so callers
            // treat hits and loads alike as a Future.
            if (!this.cache.isEmpty()) {
                DummyFuture<T> df = new DummyFuture<T>();
                df.setResult(this.cache.removeFirst());
                r = df;
            }

            // On an empty cache, the caller waits on the load future. An in-flight load is joined,
            // not duplicated.
            if (r == null) {

                r = this.loader.load();

            }
            else if (this.cache.size() <= this.preLoadThreshold.get()) {

                // Example: with threshold 2 and three cached IDs, taking one leaves 2, and 2 <= 2,
                // so a background load starts. This call still returns the cached ID, and the
                // load's future is not needed here.
                this.loader.load();

            }

        }
        finally {
            this.lock.unlock();
        }

        return r;

    }

    /**
     * 非同期IDローダ
     */
    protected class AsyncIdLoader {

        private final IdLoader<T> loader;
        private final ExecutorService executor;
        /**
         * The future of the load in flight, or null when none is running. The task clears it when
         * done, so the next load() submits a new task.
         */
        private final AtomicReference<Future<T>> result = new AtomicReference<Future<T>>();

        public AsyncIdLoader(IdLoader<T> loader) {
            this.loader = loader;
            // One worker thread, so batch loads never run in parallel.
            this.executor = Executors.newFixedThreadPool(1, new XThreadFactory(getClass().getSimpleName(), true));
        }

        public void dispose() {
            this.executor.shutdownNow();
        }

        /**
         * Returns the in-flight future when there is one, so concurrent callers share one batch.
         */
        public Future<T> load() {

            Future<T> current = this.result.get();
            if (current != null) {
                return current;
            }

            // The task returns no ID. Its only effect is filling the cache, and its null result
            // tells nextId to retry.
            Future<T> r = this.executor.submit(new Callable<T>() {

                @Override
                public T call() throws Exception {

                    List<T> ids = null;
                    try {

                        if (CachedIdGenerator.this.isVerbose() && LOGGER.isInfoEnabled()) {
                            LOGGER.info("start to load ids, loader: {}", AsyncIdLoader.this.loader);
                        }

                        ids = AsyncIdLoader.this.loader.load();

                        if (CachedIdGenerator.this.isVerbose() && LOGGER.isInfoEnabled()) {
                            LOGGER.info("ids were successfully loaded, count: {}, loader: {}", ids == null ? 0 : ids.size(), AsyncIdLoader.this.loader);
                        }

                    }
                    catch (Exception e) {

                        // A failing loader turns off early loading; loads still start whenever the
                        // cache runs empty.
                        CachedIdGenerator.this.disablePreLoad();

                        LOGGER.warn("unhandled exception in id loader: " + AsyncIdLoader.this.loader + ", pre-loading was disabled", e);

                        // Rethrown so the waiting caller's get fails with an ExecutionException
                        // carrying this exception.
                        throw e;
                    }
                    finally {

                        // Runs after success and failure alike, so the in-flight future is always
                        // cleared and a later call can start a new load.
                        CachedIdGenerator.this.lock.lock();
                        try {
                            // The clear and the append happen together under the lock, so next()
                            // never sees the future cleared without the new IDs in the cache.
                            AsyncIdLoader.this.result.set(null);
                            // A null or empty batch adds nothing; a waiting nextId then starts
                            // another load.
                            if (ids != null && ids.size() > 0) {
                                CachedIdGenerator.this.cache.addAll(ids);
                                if (CachedIdGenerator.this.isVerbose() && LOGGER.isInfoEnabled()) {
                                    LOGGER.info("ids were successfully cached, count: {}, loader: {}", ids == null ? 0 : ids.size(), AsyncIdLoader.this.loader);
                                }
                            }
                        }
                        finally {
                            CachedIdGenerator.this.lock.unlock();
                        }

                    }

                    return null;
                }

            });
            // When next() calls this, it holds the lock. The task's finally block waits for that
            // same lock, so it cannot clear result before this set runs.
            this.result.set(r);

            return r;
        }

    }

}
