package jp.syvevik.adv.common.cache;

/**
 * Cache validator interface.
 * </br>
 * Before the value be put into cache, validator will be called.
 * If everything is OK, pass the object silently,
 * otherwise throw {@link jp.syvevik.adv.common.cache.ValidationException ValidationException}.
 * 
 * 
 */
public interface CacheValidator<K, V> {
	
	/**
	 * Validate the value
	 * 
	 * @param key the key
	 * @param existing the existing value
	 * @param value the value
	 * @throws ValidationException if fail to validate the key and value
	 */
	public void validate(K key, V existing, V value) throws ValidationException;
	
}
