package jp.syvevik.adv.common.utils.concurrent;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A evictable blocking-able queue.
 *
 * When the queue is full, offering a new element discards the oldest one instead of blocking.
 */
public final class EvictableBlockingQueue<T> {

    /**
     * Once capacity is reached, each offer removes the head first, so the size never exceeds
     * capacity and the queue keeps the newest elements.
     */
    private final int capacity;
    private final List<T> elements;
    private final Condition notEmpty;
    private final ReentrantLock lock;

    /**
     * Constructor.
     *
     */
    public EvictableBlockingQueue() {
        // The default capacity of Integer.MAX_VALUE means nothing is ever evicted in practice.
        this(Integer.MAX_VALUE, false);
    }

    /**
     * Constructor.
     *
     * @param capacity
     */
    public EvictableBlockingQueue(int capacity) {
        this(capacity, false);
    }

    /**
     * Constructor.
     *
     * @param capacity
     * @param fair
     */
    public EvictableBlockingQueue(int capacity, boolean fair) {
        if (capacity < 1) {
            throw new IllegalArgumentException("invalid paramter capacity: " + capacity);
        }

        this.capacity = capacity;

        this.lock = new ReentrantLock(fair);
        this.notEmpty = this.lock.newCondition();

        this.elements = new LinkedList<T>();
    }

    /**
     * @return the capacity
     */
    public int getCapacity() {
        return this.capacity;
    }

    /**
     * @param timeout
     * @param unit
     * @return the head element, or null if none became available in time
     */
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);

        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            while (true) {
                if (elements.size() > 0) {
                    return this.extract();
                }

                // awaitNanos returns the time left, so a spurious wakeup continues with the
                // remaining time instead of restarting the full timeout. A timeout of zero or less
                // returns immediately when the queue is empty.
                if (nanos <= 0) {
                    return null;
                }
                try {
                    nanos = this.notEmpty.awaitNanos(nanos);
                } catch (InterruptedException ie) {
                    // A signal consumed by a thread that was then interrupted is passed on, so
                    // another waiting poller still gets the element.
                    this.notEmpty.signal(); // propagate to non-interrupted thread
                    throw ie;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param t
     * @param timeout
     * @param unit
     * @return always true
     */
    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        // The timeout and unit are ignored, since offer never blocks beyond acquiring the lock.
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        try {
            if (this.elements.size() >= this.capacity) {
                // the first element is the oldest
                this.elements.remove(0);
            }

            this.insert(t);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * @param entry
     */
    private void insert(T entry) {
        this.elements.add(entry);
        // A single signal is enough, because each insert adds exactly one element and wakes
        // exactly one poller.
        this.notEmpty.signal();
    }

    /**
     * @return the removed head element
     */
    private T extract() {
        return this.elements.remove(0);
    }
}
