/*
 * Provides the shared start/stop lifecycle for applications and leaves the real work to doStart
 * and doStop in subclasses. The running flag is flipped atomically, so only one start or stop goes
 * ahead at a time. start installs a synchronous event publisher if none is set, runs doStart,
 * registers a JVM shutdown hook, publishes a started event and notifies lifecycle listeners. stop
 * runs the reverse path, ends by stopping the publisher in a finally block and releases a one-shot
 * latch that awaitTermination waits on. Events are stamped with this application's id and name
 * before they reach the publisher, and the attributes and operations are marked for JMX.
 */
package jp.syvevik.adv.common.application.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.application.Application;
import jp.syvevik.adv.common.application.event.ApplicationEvent;
import jp.syvevik.adv.common.application.event.ApplicationEventListener;
import jp.syvevik.adv.common.application.event.ApplicationEventManager;
import jp.syvevik.adv.common.application.event.impl.ApplicationStartedEvent;
import jp.syvevik.adv.common.application.event.impl.ApplicationStoppedEvent;
import jp.syvevik.adv.common.application.event.impl.SyncApplicationEventPublisher;
import jp.syvevik.adv.common.jmx.annotation.MBean;
import jp.syvevik.adv.common.jmx.annotation.MBeanAttribute;
import jp.syvevik.adv.common.jmx.annotation.MBeanOperation;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleListener;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MBean
public abstract class AbstractApplication implements Application {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractApplication.class);

    /**
     * Appending the Class object goes through Class.toString, so the value is "class " plus the
     * fully qualified class name, followed by the suffix.
     */
    protected static final String HEADER_IGNORE_CLUSTER_EVENT =
            new StringBuilder().append(AbstractApplication.class).append(".HEADER_IGNORE_CLUSTER_EVENT").toString();

    protected final String id;
    protected String name;
    protected String[] args;
    protected Date startedTime;
    protected Date stoppedTime;
    /**
     * Counted down by the first stop that gets past the running check; after that,
     * awaitTermination returns true at once, even after a later restart.
     */
    protected final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Defaults to true and gates only the info-level start and stop messages.
     */
    protected final AtomicBoolean verbose = new AtomicBoolean(true);
    protected final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * A copy-on-write list lets listeners be added or removed while a notify loop is iterating;
     * each loop sees a snapshot.
     */
    protected final List<LifecycleListener> lifecycleListeners;

    /**
     * Held in an AtomicReference so that start and addEventListener can install a default
     * publisher with compareAndSet without overwriting one that is already set.
     */
    protected final AtomicReference<ApplicationEventManager> eventPublisher =
            new AtomicReference<ApplicationEventManager>();

    public AbstractApplication() {
        // init id
        this.id = UUID.randomUUID().toString();

        // init lifecycle listeners
        this.lifecycleListeners = new CopyOnWriteArrayList<LifecycleListener>();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("id", id)
                .append("name", this.name)
                .append("running", this.isRunning())
                .append("startedTime", this.startedTime)
                .append("stoppedTime", this.stoppedTime)
                .toString();
    }

    @MBeanAttribute
    public boolean isRunning() {
        return this.running.get();
    }

    @MBeanOperation
    public void start() throws Exception {
        // set the running status to running
        if (!this.running.compareAndSet(false, true)) {
            // A second start while running fails here, before any state is touched.
            throw new IllegalStateException(new StringBuilder().append("can not start the application: ")
                    .append(this.getName())
                    .append(" when it is running")
                    .toString());
        }

        // Order matters: the publisher is started before doStart so that subclasses and the
        // started event can publish, and startedTime is set only after doStart succeeds. A
        // publisher given to setEventPublisher is kept; the default is created only when none is
        // set. A new shutdown hook is added on every successful start.
        try {
            // show log
            if (this.isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("starting application: {}", this.getName());
            }

            // create event publisher if it has not created yet
            this.eventPublisher.compareAndSet(null, new SyncApplicationEventPublisher());

            // start the event publisher
            this.eventPublisher.get().start();

            // start application
            this.doStart();

            // save the time of started
            this.startedTime = new Date();

            // register shutdown hook to JVM
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());

            // publish the application started event
            this.publishEvent(new ApplicationStartedEvent());

            // notify lifecycle listeners
            this.notifyLifecycleOnStart();

            if (this.isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("application: {} was successfully started", this.getName());
            }
        } catch (Exception e) {
            // show the error
            LOGGER.error(new StringBuilder().append("failed to start application: ").append(this).toString(), e);

            // stop if it throws unhandled exception
            this.stop(0);
            // Any failure, including one from doStart, is answered with stop(0), which runs
            // doStop, stops the publisher and releases the latch; the original exception is then
            // rethrown.
            throw e;
        }
    }

    @MBeanOperation
    public void stop() throws Exception {
        // Passes the largest possible timeout on to doStop; how it is used is up to the subclass.
        stop(Long.MAX_VALUE);
    }

    @MBeanOperation
    public void stop(long timeout) throws Exception {
        // Only the call that flips running from true to false continues. A repeated or concurrent
        // stop logs a warning and returns, so doStop runs at most once per start.
        if (!this.running.compareAndSet(true, false)) {
            LOGGER.warn(new StringBuilder().append("try to stop the application: ")
                    .append(this.getName())
                    .append(" when it is not running")
                    .toString());
            return;
        }

        try {
            if (this.isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("stopping application: {}", this.getName());
            }

            // doStop runs while the publisher is still started, so the stopped event below can
            // still be published. If doStop or publishing throws, the error is logged and
            // swallowed, and stoppedTime and the listener notifications are skipped.
            this.doStop(timeout);

            // publish the application stopped event
            this.publishEvent(new ApplicationStoppedEvent());

            // save the stopped time
            this.stoppedTime = new Date();

            // notify lifecycle listeners
            this.notifyLifecycleOnStop();

            if (this.isVerbose() && LOGGER.isInfoEnabled()) {
                LOGGER.info("application: {} was successfully stopped", this.getName());
            }
        } catch (Exception e) {
            LOGGER.error(new StringBuilder().append("unhandled exception when stopping application: ")
                    .append(this.getName())
                    .toString(), e);
        } finally {
            // stop the event publisher
            LifecycleUtils.stopQuietly(this.getEventPublisher(), 0);

            // Released even when stopping failed, so threads blocked in awaitTermination are woken
            // in every case.
            latch.countDown();
        }
    }

    public boolean awaitTermination() throws InterruptedException {
        return awaitTermination(Long.MAX_VALUE);
    }

    /**
     * timeout is in milliseconds; the result is false if it elapses before a stop completes.
     */
    public boolean awaitTermination(long timeout) throws InterruptedException {
        return latch.await(timeout, TimeUnit.MILLISECONDS);
    }

    public List<LifecycleListener> getLifecycleListeners() {
        // Returns a copy, so changes to the returned list do not reach the registered listeners.
        return new ArrayList<LifecycleListener>(lifecycleListeners);
    }

    public boolean addLifecycleListener(LifecycleListener listener) {
        return this.lifecycleListeners.add(listener);
    }

    public boolean removeLifecycleListener(LifecycleListener listener) {
        return this.lifecycleListeners.remove(listener);
    }

    @MBeanAttribute
    final public String getId() {
        return this.id;
    }

    @MBeanAttribute
    final public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @MBeanAttribute
    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    @MBeanAttribute
    final public Date getStartedTime() {
        return startedTime;
    }

    @MBeanAttribute
    final public Date getStoppedTime() {
        return stoppedTime;
    }

    @MBeanAttribute
    final public boolean isVerbose() {
        return verbose.get();
    }

    @MBeanAttribute
    final public void setVerbose(boolean verbose) {
        this.verbose.set(verbose);
    }

    @Override
    public void publishEvent(ApplicationEvent event) {
        // event publisher must be running
        if (!this.getEventPublisher().isRunning()) {
            throw new IllegalStateException("can not publish event when event publisher is not running");
        }

        // set the application name and application id, unless the event already carries those
        // of the application that produced it (e.g. one replayed from a cluster)
        if (event.getAppId() == null) {
            event.setAppId(this.getId());
            event.setAppName(this.getName());
        }

        // delegate to event publisher
        this.getEventPublisher().publishEvent(event);
    }

    public ApplicationEventManager getEventPublisher() {
        return this.eventPublisher.get();
    }

    /**
     * Rejected while running. The new publisher is started by the next start, and listeners
     * already added to a replaced publisher stay with that publisher.
     */
    public void setEventPublisher(ApplicationEventManager publisher) {
        // must be not running
        this.assertNotRunning("can not set event pubisher when application is running");

        // set the event publisher
        this.eventPublisher.set(publisher);
    }

    /**
     * Installs the default publisher if none exists yet, so listeners can be registered before
     * start and are kept by the publisher that start will use.
     */
    public boolean addEventListener(ApplicationEventListener listener) {
        this.eventPublisher.compareAndSet(null, new SyncApplicationEventPublisher());
        return this.getEventPublisher().addEventListener(listener);
    }

    /**
     * Returns false when no publisher has been created yet.
     */
    public boolean removeEventListener(ApplicationEventListener listener) {
        ApplicationEventManager publisher = this.getEventPublisher();
        return publisher != null && publisher.removeEventListener(listener);
    }

    protected void assertRunning(String message) {
        if (!this.isRunning()) {
            throw new IllegalStateException(message);
        }
    }

    protected void assertNotRunning(String message) {
        if (this.isRunning()) {
            throw new IllegalStateException(message);
        }
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop(long timeout) throws Exception;

    /**
     * Listeners are called in list order. An exception from one is logged, the rest are still
     * called, and start itself does not fail.
     */
    protected void notifyLifecycleOnStart() {
        for (LifecycleListener listener : this.lifecycleListeners) {
            try {
                listener.onStart(this);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder().append("failed to notify lifecycle listener: ")
                        .append(listener)
                        .toString(), e);
            }
        }

    }

    /**
     * Same contract as notifyLifecycleOnStart: one listener's failure is logged and the others are
     * still told.
     */
    protected void notifyLifecycleOnStop() {
        for (LifecycleListener listener : this.lifecycleListeners) {
            try {
                listener.onStop(this);
            } catch (Exception e) {
                LOGGER.error(new StringBuilder().append("failed to notify lifecycle listener: ")
                        .append(listener)
                        .toString(), e);
            }
        }
    }

    /**
     * Each successful start registers one of these. When the JVM shuts down, it stops the
     * application with a zero timeout through LifecycleUtils.stopQuietly if the application is
     * still running.
     */
    protected class ShutdownHook extends Thread {
        public ShutdownHook() {
            // the thread's own name, not the application's
            this.setName(new StringBuilder().append(this.getName())
                    .append("-shutdown-hook")
                    .toString());
        }

        public void run() {
            if (AbstractApplication.this.isRunning()) {
                LifecycleUtils.stopQuietly(AbstractApplication.this, 0);
            }
        }
    }
}
