/*
 * Holds one cache event. Only the type is fixed when the event is built; the cache, key, values,
 * exception and description are set afterwards. A listener may find any of them null when whoever
 * raised the event left it unset.
 */
package jp.syvevik.adv.common.cache.event;

import jp.syvevik.adv.common.cache.Cache;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * What happened to a cache: the type, the entry concerned and, on failure, the exception.
 */
public class CacheEvent<K, V> {
	private final CacheEventType type;
	/**
	 * Has a setter but no getter here and is left out of toString.
	 */
	private Cache<K, V> cache;
	private K key;
	private V value;
	private V previousValue;
	private Exception exception;
	private String description;

	public CacheEvent(CacheEventType type) {
		this.type = type;
	}

	/**
	 * Lists every field except the cache, prefixed with the bare class name. This is the only
	 * place here where the exception and the description, which have setters only, can be read.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("type", type).append("key", key).append("value", value)
			.append("previousValue", previousValue).append("exception", exception)
			.append("description", description).toString();
	}

	public CacheEventType getType() {
		return type;
	}

	public void setCache(Cache<K, V> cache) {
		this.cache = cache;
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

	public V getPreviousValue() {
		return previousValue;
	}

	public void setPreviousValue(V previousValue) {
		this.previousValue = previousValue;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
