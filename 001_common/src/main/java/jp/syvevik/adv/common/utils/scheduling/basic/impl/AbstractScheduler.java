/*
 * Gives schedulers shared handling of two listener lists: scheduler listeners, told when a task is
 * scheduled and when it completes, and scheduling listeners, told before and after each run and
 * when a run is missed. Subclasses call the protected notify methods. Registration methods are
 * synchronized, while notification walks the copy-on-write lists without locking. A listener that
 * throws an Exception is logged and skipped, so the remaining listeners are still called.
 */
package jp.syvevik.adv.common.utils.scheduling.basic.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;
import jp.syvevik.adv.common.utils.scheduling.basic.Scheduler;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulerListener;
import jp.syvevik.adv.common.utils.scheduling.basic.SchedulingListener;
import jp.syvevik.adv.common.utils.scheduling.basic.jmx.SchedulerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScheduler extends AbstractLifecycle implements Scheduler, SchedulerView {

    /** logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractScheduler.class);

    /**
     * Copy-on-write lists let the notify loops iterate a snapshot while listeners are added or
     * removed on other threads, without taking the lock.
     */
    protected final CopyOnWriteArrayList<SchedulerListener> schedulerListeners = new CopyOnWriteArrayList<SchedulerListener>();
    protected final CopyOnWriteArrayList<SchedulingListener> schedulingListeners = new CopyOnWriteArrayList<SchedulingListener>();

    /**
     * SchedulerListeners.
     * 
     * @see jp.syvevik.adv.common.utils.scheduling.basic.Scheduler#getSchedulerListeners()
     */
    public final synchronized List<SchedulerListener> getSchedulerListeners() {
        // A new ArrayList is returned, so callers can change it without touching the registered
        // listeners.
        List<SchedulerListener> r = new ArrayList<SchedulerListener>();
        r.addAll(schedulerListeners);
        return r;
    }

    /**
     * SchedulerListener add.
     * 
     * @see jp.syvevik.adv.common.utils.scheduling.basic.Scheduler#addSchedulerListener(SchedulerListener)
     */
    public final synchronized boolean addSchedulerListener(SchedulerListener listener) {
        // Null and already-registered listeners are refused with false; synchronized keeps the
        // contains check and the add together, so two threads cannot register the same listener
        // twice.
        if (listener == null || schedulerListeners.contains(listener)) {
            return false;
        } else {
            return schedulerListeners.add(listener);
        }
    }

    /**
     * SchedulerListener remove.
     * 
     * @see jp.syvevik.adv.common.utils.scheduling.basic.Scheduler#removeSchedulerListener(SchedulerListener)
     */
    public final synchronized boolean removeSchedulerListener(SchedulerListener listener) {
        if (listener == null) {
            return false;
        } else {
            // False when the listener was not registered.
            return schedulerListeners.remove(listener);
        }
    }

    /**
     * Get SchedulingListener
     * 
     * @see jp.syvevik.adv.common.utils.scheduling.basic.Scheduler#getSchedulingListeners()
     */
    public final synchronized List<SchedulingListener> getSchedulingListeners() {
        List<SchedulingListener> r = new ArrayList<SchedulingListener>();
        r.addAll(schedulingListeners);
        return r;
    }

    /**
     * Add SchedulingListener
     * 
     * @see jp.syvevik.adv.common.utils.scheduling.basic.Scheduler#addSchedulingListener(SchedulingListener)
     */
    public final synchronized boolean addSchedulingListener(SchedulingListener listener) {
        // Same rule as for scheduler listeners: no null, no duplicates.
        if (listener == null || schedulingListeners.contains(listener)) {
            return false;
        } else {
            return schedulingListeners.add(listener);
        }
    }

    /**
     * Remove SchedulingListener
     * 
     * @see jp.syvevik.adv.common.utils.scheduling.basic.Scheduler#removeSchedulingListener(SchedulingListener)
     */
    public final synchronized boolean removeSchedulingListener(SchedulingListener listener) {
        if (listener == null) {
            return false;
        } else {
            return schedulingListeners.remove(listener);
        }
    }

    /**
     * Scheduling missed.
     * 
     */
    protected void notifyMissScheduling(String name, Runnable runnable) {
        // Each listener runs in its own try block, so one failing listener does not stop the rest;
        // only Exception is caught, so an Error still propagates to the caller.
        for (SchedulingListener listener : schedulingListeners) {
            try {
                listener.missScheduling(name, runnable);
            } catch (Exception e) {
                LOGGER.error("unhandled exception in scheduling listener", e);
            }
        }
    }

    /**
     * Schedulling executed.
     * 
     */
    protected void notifyBeforeScheduling(String name, Runnable runnable) {
        for (SchedulingListener listener : schedulingListeners) {
            try {
                listener.beforeScheduling(name, runnable);
            } catch (Exception e) {
                LOGGER.error("unhandled exception in scheduling listener", e);
            }
        }
    }

    /**
     * Schedulling completed.
     * 
     */
    protected void notifyAfterScheduling(String name, Runnable runnable, Exception exception) {
        // Passes the run's exception to every listener; it is typed Exception here, narrower than
        // the Throwable that afterScheduling accepts.
        for (SchedulingListener listener : schedulingListeners) {
            try {
                listener.afterScheduling(name, runnable, exception);
            } catch (Exception e) {
                LOGGER.error("unhandled exception in scheduling listener", e);
            }
        }
    }

    /**
     * Scheduler scheduleld.
     * 
     */
    protected void notifyOnScheduled(String name, Runnable target, Throwable uncaught) {
        // Scheduler listeners are called in registration order, with the same per-listener error
        // isolation as the scheduling notifications.
        for (SchedulerListener listener : schedulerListeners) {
            try {
                listener.onScheduled(name, target, uncaught);
            } catch (Exception e) {
                LOGGER.error("unhandled exception in scheduler listener", e);
            }
        }
    }

    /**
     * Scheduler completed.
     * 
     */
    protected void notifyOnCompleted(String name, Runnable target, Throwable uncaught) {
        // A listener added while this loop runs is not called until the next notification, since
        // the iteration uses a snapshot.
        for (SchedulerListener listener : schedulerListeners) {
            try {
                listener.onCompleted(name, target, uncaught);
            } catch (Exception e) {
                LOGGER.error("unhandled exception in scheduler listener", e);
            }
        }
    }
}
