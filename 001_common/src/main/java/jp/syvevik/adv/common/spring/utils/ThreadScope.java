/*
 * Spring Scope that gives each thread its own instance of a scoped bean. A ThreadLocal map from
 * bean name to State holds the created object and any destruction callbacks registered for it. get
 * creates the object through the factory on first use in a thread and returns the cached one after
 * that; remove drops the entry, runs its callbacks in registration order and returns the object.
 * Entries leave the map only through remove called on the owning thread, so they otherwise live as
 * long as the thread.
 */
package jp.syvevik.adv.common.spring.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * Thread scope for spring
 * 
 */
public final class ThreadScope implements Scope {

    /** the thread local cache */
    private static final ThreadLocal<Map<String, State>> CACHE = new ThreadLocal<Map<String, State>>() {

        @Override
        protected Map<String, State> initialValue() {
            // Each thread gets its own empty HashMap on first access, and only that thread touches
            // it, so the map needs no synchronization.
            return new HashMap<String, State>();
        }
    };

    /**
     * @see org.springframework.beans.factory.config.Scope#getConversationId()
     */
    public String getConversationId() {
        // The calling thread's id, as a decimal string, identifies the conversation.
        return String.valueOf(Thread.currentThread().getId());
    }

    /**
     * @see org.springframework.beans.factory.config.Scope#get(java.lang.String, org.springframework.beans.factory.ObjectFactory)
     */
    public Object get(String name, ObjectFactory factory) {
        Map<String, State> map = CACHE.get();
        if (map.containsKey(name)) {
            // On a hit the factory is not called, so each name is created once per thread.
            return map.get(name).getObject();
        }

        // If the factory throws, nothing is stored and the next get on this thread tries again.
        Object r = factory.getObject();
        State state = new State(r);
        map.put(name, state);
        return r;
    }

    /**
     * @see org.springframework.beans.factory.config.Scope#resolveContextualObject(java.lang.String)
     */
    public Object resolveContextualObject(String key) {
        // This scope has no contextual objects.
        return null;
    }

    /**
     * @see org.springframework.beans.factory.config.Scope#remove(java.lang.String)
     */
    public Object remove(String name) {
        Map<String, State> map = CACHE.get();
        if (!map.containsKey(name)) {
            // An unknown name returns null and runs no callbacks.
            return null;
        }
        // The entry is removed before the callbacks run, so an exception from one callback skips
        // the rest but still leaves the name unmapped.
        State state = map.remove(name);
        List<Runnable> callbacks = state.getCallbacks();
        if (callbacks != null) {
            for (Runnable callback : callbacks) {
                callback.run();
            }
        }
        return state.getObject();
    }

    /**
     * @see org.springframework.beans.factory.config.Scope#registerDestructionCallback(java.lang.String,
     *      java.lang.Runnable)
     */
    public void registerDestructionCallback(String name, Runnable callback) {
        Map<String, State> map = CACHE.get();
        // A callback for a name not yet created on this thread is dropped, so it must be
        // registered after get.
        if (map.containsKey(name)) {
            map.get(name).addCallback(callback);
        }
    }

    /**
     * the thread scope state
     * 
     */
    private static final class State {

        /** the related object */
        private final Object object;

        /** the destruction callbacks */
        private List<Runnable> callbacks;

        /**
         * Create State object
         * @param object the related object
         */
        public State(Object object) {
            this.object = object;
        };

        /**
         * @return the object
         */
        public Object getObject() {
            return object;
        }

        /**
         * @return the callbacks
         */
        public List<Runnable> getCallbacks() {
            return callbacks;
        }

        /**
         * Add callback
         * @param callback the callback instance
         */
        public void addCallback(Runnable callback) {
            // The list is created lazily, so an object with no callbacks keeps null and remove
            // skips the loop.
            if (callbacks == null) {
                callbacks = new LinkedList<Runnable>();
            }
            callbacks.add(callback);
        }
    }
}
