/*
 * Delivers application events to registered listeners on the caller's thread, one listener after
 * another, before publishEvent returns. The listener list is copy-on-write, so registration may
 * run while a delivery is in progress. Start and stop do nothing, and publishEvent makes no
 * lifecycle check.
 */
package jp.syvevik.adv.common.application.event.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.syvevik.adv.common.application.event.ApplicationEvent;
import jp.syvevik.adv.common.application.event.ApplicationEventListener;
import jp.syvevik.adv.common.application.event.ApplicationEventManager;
import jp.syvevik.adv.common.utils.lifecycle.AbstractLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncApplicationEventPublisher extends AbstractLifecycle implements ApplicationEventManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncApplicationEventPublisher.class);
    
    private final CopyOnWriteArrayList<ApplicationEventListener> listeners;

    public SyncApplicationEventPublisher()
    {
        this.listeners = new CopyOnWriteArrayList<ApplicationEventListener>();
    }
    
    @Override
    protected void doStart() throws Exception
    {
    }

    @Override
    protected void doStop(long timeout) throws Exception
    {
    }

    @Override
    public void publishEvent(ApplicationEvent event)
    {
        // Each pass sees a snapshot of the listeners; an exception from one is logged and delivery
        // continues with the next.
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

    /**
     * Returns the live list, bypassing the null and duplicate checks of addEventListener.
     */
    public List<ApplicationEventListener> getEventListeners()
    {
        return listeners;
    }

    @Override
    public boolean addEventListener(ApplicationEventListener listener)
    {
        // Rejects null and duplicates, returning false instead of adding.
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
