/*
 * Implements start and stop once, and subclasses supply doStart and doStop. A running flag
 * switched by compareAndSet lets each transition happen once; repeated start or stop calls only
 * log. Each start installs a fresh one-count latch that stop releases in its finally block, and
 * awaitTermination waits on that latch. Listeners are told after a successful doStart or doStop.
 * The operations are exposed through the MBean annotations.
 */
package jp.syvevik.adv.common.utils.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;
import jp.syvevik.adv.common.jmx.annotation.MBeanOperation;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Lifecycle} の抽象実装
 */
@MBean
public abstract class AbstractLifecycle implements Lifecycle {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLifecycle.class);

    /**
     * Defaults to true; in this class it is read only by toString.
     */
    protected final AtomicBoolean verbose = new AtomicBoolean(true);
    protected final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Null until the first start, which is why awaitTermination reports IllegalStateException
     * before then. It is replaced on every start.
     */
    protected final AtomicReference<CountDownLatch> latch = new AtomicReference<CountDownLatch>();
    /**
     * Copy-on-write, so the notify loops iterate a snapshot that concurrent adds and removes do
     * not disturb. Duplicates are kept, so a listener added twice is notified twice.
     */
    protected final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();

    /**
     * Start処理
     *
     * @throws Exception startの例外
     */
    protected abstract void doStart() throws Exception;

    /**
     * Stop処理
     *
     * @param timeout タイムアウト（millis）
     * @throws Exception stopの例外。
     */
    protected abstract void doStop(long timeout) throws Exception;

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("running", isRunning())
        .append("verbose", isVerbose())
        .toString();
    }

    @Override
    @MBeanAttribute
    public boolean isVerbose() {
        return this.verbose.get();
    }

    @Override
    @MBeanAttribute
    public void setVerbose(boolean verbose) {
        this.verbose.set(verbose);
    }

    @Override
    @MBeanAttribute
    public final boolean isRunning() {
        return this.running.get();
    }

    @Override
    @MBeanOperation
    public final void start() throws Exception {

        // running becomes true before doStart, so isRunning is already true while the subclass
        // starts, and a concurrent second start only logs.
        if (!this.running.compareAndSet(false, true)) {
            LOGGER.info("{} has already been started", this);
            return;
        }

        try {

            LOGGER.info("{} is starting", this);

            // Created before doStart, so both a waiter and the failure path below find a latch.
            this.latch.set(new CountDownLatch(1));

            doStart();

            notifyLifecycleOnStart();

            LOGGER.info("{} was successfully started", this);

        }
        catch (Exception e) {

            // running is still true here, so the stop(0) below does run doStop, notifies onStop
            // listeners and releases the latch. Without it, awaitTermination would hang after a
            // failed start.
            LOGGER.error("failed to start " + this, e);

            // エラー発生時は停止を行う
            stop(0);

            // 例外は上位に伝える
            throw e;

        }

    }

    @Override
    @MBeanOperation
    public final void stop() throws Exception {

        // doStop receives Long.MAX_VALUE as its timeout in milliseconds.
        stop(Long.MAX_VALUE);

    }

    @Override
    @MBeanOperation
    public final void stop(long timeout) throws Exception {

        // running is cleared before doStop, so assertRunning fails if it is called from inside
        // doStop.
        if (!this.running.compareAndSet(true, false)) {
            LOGGER.warn("{} can not be stopped when it is not running", this);
            return;
        }

        try {

            LOGGER.info("{} is stopping", this);

            doStop(timeout);

            // Skipped when doStop throws, so listeners hear onStop only after a clean stop.
            notifyLifecycleOnStop();

            LOGGER.info("{} was successfully stopped", this);

        }
        catch (InterruptedException e) {

            // Failures from doStop are logged here and not rethrown to the caller.
            LOGGER.error("failed to stop " + this + ", current thread was interrupted", e);

            // Restores the interrupt status so code further up can still notice the interruption.
            Thread.currentThread().interrupt();

        }
        catch (Exception e) {

            LOGGER.error("failed to stop " + this, e);

        }
        finally {

            // Released on every path past the compareAndSet, so waiters wake whether doStop
            // succeeded or not. Later awaitTermination calls return true at once until the next
            // start replaces the latch.
            this.latch.get().countDown();

        }

    }

    @Override
    @MBeanOperation
    public boolean awaitTermination() throws InterruptedException {
        return awaitTermination(Long.MAX_VALUE);
    }

    @Override
    @MBeanOperation
    public boolean awaitTermination(long timeout) throws InterruptedException {

        CountDownLatch cdl = this.latch.get();
        if (cdl == null) {
            throw new IllegalStateException(this + " has not been started");
        }

        // Returns false when the timeout passes before stop has run. The no-argument form waits
        // Long.MAX_VALUE milliseconds.
        return cdl.await(timeout, TimeUnit.MILLISECONDS);

    }

    @Override
    public List<LifecycleListener> getLifecycleListeners() {
        // Returns a copy, so callers can change it without affecting who gets notified.
        return new ArrayList<LifecycleListener>(this.lifecycleListeners);
    }

    @Override
    public boolean addLifecycleListener(LifecycleListener listener) {
        return this.lifecycleListeners.add(listener);
    }

    @Override
    public boolean removeLifecycleListener(LifecycleListener listener) {
        return this.lifecycleListeners.remove(listener);
    }

    /**
     * ステータスアサート：正常に開始しているかどうかをアサートする。
     *
     * @throws IllegalStateException ステータス不整合をこの場合
     */
    protected void assertRunning() throws IllegalStateException {
        if (!isRunning()) {
            throw new IllegalStateException(this + " is not running");
        }
    }

    /**
     * ステータスアサート：正常に停止しているかどうかをアサートする。
     *
     * @throws IllegalStateException ステータス不整合をこの場合
     */
    protected void assertNotRunning() throws IllegalStateException {
        if (isRunning()) {
            throw new IllegalStateException(this + " should not be running");
        }
    }

    /**
     * 開始を通知する。
     */
    protected void notifyLifecycleOnStart() {

        // できる限りリスナーに通知する
        for (LifecycleListener listener : this.lifecycleListeners) {
            try {
                listener.onStart(this);
            }
            catch (Exception e) {
                LOGGER.error("failed to notify lifecycle listener: " + listener, e);
            }
        }

    }

    /**
     * 停止を通知する。
     */
    protected void notifyLifecycleOnStop() {

        // できる限りリスナーに通知する
        for (LifecycleListener listener : this.lifecycleListeners) {
            try {
                listener.onStop(this);
            }
            catch (Exception e) {
                LOGGER.error("failed to notify lifecycle listener: " + listener, e);
            }
        }

    }

}
