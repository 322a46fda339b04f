/*
 * Creates threads named name-N from a counter owned by this factory. Each thread gets the daemon
 * flag given at construction and, when one is set, the uncaught exception handler.
 */
package jp.syvevik.adv.common.utils.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory whose threads are named name-N, daemon or not, with an optional uncaught
 * exception handler.
 */
public class XThreadFactory implements ThreadFactory {

    private final String name;

    private final boolean daemon;

    private final AtomicInteger sequence = new AtomicInteger();

    private volatile Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    public XThreadFactory(String name) {
        this(name, false);
    }

    public XThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        this.uncaughtExceptionHandler = handler;
    }

    public Thread newThread(Runnable r) {
        // incrementAndGet starts from 0, so the first thread is name-1, and concurrent calls never
        // get the same number.
        Thread t = new Thread(r, name + "-" + sequence.incrementAndGet());
        t.setDaemon(daemon);
        // The handler is read at creation, so a later setUncaughtExceptionHandler affects only
        // threads made after it.
        if (uncaughtExceptionHandler != null) {
            t.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
        return t;
    }
}
