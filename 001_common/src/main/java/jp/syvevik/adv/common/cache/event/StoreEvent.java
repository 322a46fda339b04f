/*
 * Holds one store event: the type is fixed when the event is built, while the store, key and value
 * are set afterwards and may stay null.
 */
package jp.syvevik.adv.common.cache.event;

import jp.syvevik.adv.common.cache.Store;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * What happened to a store: the type and the entry concerned.
 */
public class StoreEvent<K, V> {
	private final StoreEventType type;
	/**
	 * Has a setter only: no getter reads it and toString leaves it out.
	 */
	private Store<K, V> store;
	private K key;
	private V value;

	public StoreEvent(StoreEventType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", type).append("key", key).append("value", value).toString();
	}

	public StoreEventType getType() {
		return type;
	}

	public void setStore(Store<K, V> store) {
		this.store = store;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}
}
