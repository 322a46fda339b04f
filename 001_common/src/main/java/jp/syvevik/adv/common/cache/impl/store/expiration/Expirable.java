/*
 * A source an evictor can query for its size and scan with detect.
 */
package jp.syvevik.adv.common.cache.impl.store.expiration;

import java.util.Map;

public interface Expirable<K, V> {
    
    int size();
    
    Map<K, V> detect();

}
