package jp.syvevik.adv.common.cache.impl.store.expiration;

/**
 * The lifecycle of a background evictor, plus a Factory that builds one for a given Expirable.
 */
public interface ExpirationEvictor<K, V> {
    
    boolean isRunning();
    
    void start();
    
    void stop();

    public interface Factory<K, V> {

        ExpirationEvictor<K, V> create(Expirable<K, V> expirable);
    }

}
