/*
 * Delivers application events to registered listeners on executor threads, so publishEvent returns
 * without waiting for them. publishEvent wraps each event in a Task, which walks the shared
 * listener list when it runs. Registration and removal can happen concurrently because the list is
 * copy-on-write. Publishing goes through the inherited assertRunning check, and doStop shuts the
 * executor down.
 */
package jp.syvevik.adv.common.application.event.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.application.event.ApplicationEvent;
import jp.syvevik.adv.common.application.event.ApplicationEventListener;
import jp.syvevik.adv.common.application.event.ApplicationEventManager;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncApplicationEventPublisher extends AbstractLifecycle implements ApplicationEventManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncApplicationEventPublisher.class);

    private final ExecutorService executor;
    private final CopyOnWriteArrayList<ApplicationEventListener> listeners;

    protected class Task implements Runnable
    {
        protected final ApplicationEvent event;
        
        public Task(ApplicationEvent event)
        {
            this.event = event;
        }
        
        @Override
        public void run()
        {
            // Iterates a snapshot of the list, so listeners added or removed while this task runs
            // affect only later events; a failure in one listener is logged and the rest still
            // receive the event.
            for (ApplicationEventListener listener : listeners)
            {
                try
                {
                    listener.onEvent(event);
                }
                catch (Exception e)
                {
                    LOGGER.error("unhandled exception in application event listener", e);
                }
            }
        }
    }

    public AsyncApplicationEventPublisher()
    {
        // A single worker thread runs tasks one at a time in submission order, so listeners see
        // events in the order they were published.
        this(1, new XThreadFactory(AsyncApplicationEventPublisher.class.getSimpleName(), true));
    }
    
    public AsyncApplicationEventPublisher(int nThreads, ThreadFactory threadFactory)
    {
        this.executor  = Executors.newFixedThreadPool(nThreads, threadFactory);
        this.listeners = new CopyOnWriteArrayList<ApplicationEventListener>();
    }

    @Override
    protected void doStart() throws Exception
    {
    }

    @Override
    public void doStop(long timeout) throws Exception
    {
        // shutdownNow interrupts running tasks and drops queued ones; with a timeout of zero or
        // less the call returns without waiting for them to finish.
        executor.shutdownNow();
        if (timeout > 0) executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void publishEvent(ApplicationEvent event)
    {
        assertRunning();
        
        executor.submit(new Task(event));
    }

    /**
     * Returns the live list, so changes made through it skip the null and duplicate checks below.
     */
    public List<ApplicationEventListener> getEventListeners()
    {
        return listeners;
    }

    @Override
    public boolean addEventListener(ApplicationEventListener listener)
    {
        // Returns false for null or an already registered listener, so each listener is held at
        // most once.
        if (listener != null && !listeners.contains(listener))
        {
            return listeners.add(listener);
        }

        return false;
    }

    @Override
    public boolean removeEventListener(ApplicationEventListener listener)
    {
        if (listener == null) return false;
        
        return listeners.remove(listener);
    }

}
