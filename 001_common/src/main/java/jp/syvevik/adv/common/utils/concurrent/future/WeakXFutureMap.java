/*
 * Keeps pending XFuture objects by key through weak references, so a future no caller still holds
 * can be garbage collected and its entry dropped later. Callers register a future with put, and
 * the code that produces the outcome completes it through setResult or setException. Both remove
 * the entry first and then complete the future; if the entry is absent or the future was
 * collected, they log a warning and return false. When started with a positive sweep interval, a
 * single scheduled thread runs SweeperTask at that fixed delay to purge collected entries and warn
 * when the pending count exceeds the overstock threshold.
 */
package jp.syvevik.adv.common.utils.concurrent.future;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.syvevik.adv.common.utils.concurrent.ConcurrentUtils;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeakXFutureMap<K, V> extends AbstractLifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(WeakXFutureMap.class);

  private String name;

  private ScheduledExecutorService executor;

  /**
   * Milliseconds between sweeps, defaulting to 60 000 (one minute). It is read only in doStart, so
   * a change after start does not alter a running schedule.
   */
  private AtomicLong sweepInterval = new AtomicLong(60L * 1000L);

  /**
   * Pending-entry count above which a sweep logs a warning instead of the optional info line;
   * defaults to 100.
   */
  private AtomicInteger overstockThreshold = new AtomicInteger(100);

  /**
   * Values are weak references, so an entry can outlive its future until get or a sweep notices
   * the cleared reference and removes it.
   */
  private ConcurrentHashMap<K, WeakReference<XFuture<V>>> futures =
      new ConcurrentHashMap<K, WeakReference<XFuture<V>>>();

  public WeakXFutureMap() {
    this(null);
  }

  public WeakXFutureMap(String name) {
    // A null name falls back to the simple class name, which prefixes the sweeper thread name and
    // appears in every sweep log line.
    this.name = (name == null) ? WeakXFutureMap.class.getSimpleName() : name;
  }

  @Override
  protected void doStart() throws Exception {
    // With an interval of zero or less no executor is created, and doStop then skips shutdown
    // because executor stays null.
    if (getSweepInterval() > 0) {
      XThreadFactory tf = new XThreadFactory(getName() + "-sweeper", true);
      executor = Executors.newScheduledThreadPool(1, tf);
      // The initial delay equals the interval, so with the default the first sweep runs one minute
      // after start.
      executor
          .scheduleWithFixedDelay(new SweeperTask(), getSweepInterval(), getSweepInterval(), TimeUnit.MILLISECONDS);
    }
  }

  @Override
  protected void doStop(long timeout) throws Exception {
    if (executor != null) {
      timeout = ConcurrentUtils.shutdownAndAwaitTermination(executor, timeout);
      // Clearing the field makes a repeated doStop skip shutdown.
      executor = null;
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getSweepInterval() {
    return sweepInterval.get();
  }

  public void setSweepInterval(long sweepInterval) {
    this.sweepInterval.set(sweepInterval);
  }

  public int getOverstockThreshold() {
    return overstockThreshold.get();
  }

  public void setOverstockThreshold(int overstockThreshold) {
    this.overstockThreshold.set(overstockThreshold);
  }

  public XFuture<V> get(K key) {
    WeakReference<XFuture<V>> ref = futures.get(key);
    // Both an absent key and a collected future yield null; only the second case leaves a stale
    // entry, which is removed here.
    XFuture<V> r = ref == null ? null : ref.get();
    if (ref != null && r == null) {
      futures.remove(key);
    }
    return r;
  }

  public XFuture<V> put(K key, XFuture<V> future) {
    // Returns the previous future for the key if it is still reachable, otherwise null.
    WeakReference<XFuture<V>> ref = futures.put(key, new WeakReference<XFuture<V>>(future));
    return ref == null ? null : ref.get();
  }

  public XFuture<V> remove(K key) {
    WeakReference<XFuture<V>> ref = futures.remove(key);
    return ref == null ? null : ref.get();
  }

  public boolean setResult(K key, V result) {
    // Removing before completing means a second call for the same key finds no entry and returns
    // false instead of completing the future twice.
    XFuture<V> f = remove(key);
    if (f != null) {
      f.setResult(result);
      return true;
    } else {
      LOGGER.warn("failed to set result, id: {}, result: {}", key, result);
      return false;
    }
  }

  public boolean setException(K id, Exception exception) {
    XFuture<V> f = remove(id);
    if (f != null) {
      f.setThrowable(exception);
      return true;
    } else {
      LOGGER.warn("failed to set exception, id: {}, result: {}", id, exception);
      return false;
    }
  }

  protected class SweeperTask implements Runnable {

    @Override
    public void run() {
      try {
        if (isVerbose() && LOGGER.isInfoEnabled()) {
          LOGGER.info("sweeper task was started, name: {}", getName());
        }

        // drop entries whose futures have already been garbage collected
        Set<K> keys = futures.keySet();
        // The key set of a ConcurrentHashMap is weakly consistent, so removing entries while
        // iterating does not throw ConcurrentModificationException.
        for (K key : keys) {
          WeakReference<XFuture<V>> ref = futures.get(key);
          if (ref != null && ref.get() == null) {
            futures.remove(key);
          }
        }

        // Counted after the purge, so only entries whose futures are still reachable are measured
        // against the threshold.
        int size = futures.size();
        if (size > getOverstockThreshold()) {
          LOGGER.warn("sweeper task was successfully finished, name: {}, pending future count: {}, threshold: {}",
              getName(), size, getOverstockThreshold());
        } else {
          if (isVerbose() && LOGGER.isInfoEnabled()) {
            LOGGER.info("sweeper task was successfully finished, name: {}, pending future count: {}, threshold: {}",
                getName(), size, getOverstockThreshold());
          }
        }
      } catch (Exception e) {
        // Catching here keeps the schedule alive, since a task run by scheduleWithFixedDelay that
        // throws suppresses every later run.
        LOGGER.error("unhandled exception in sweeper task: " + getName(), e);
      }
    }
  }

}
