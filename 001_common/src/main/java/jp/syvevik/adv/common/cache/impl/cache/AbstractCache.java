package jp.syvevik.adv.common.cache.impl.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.syvevik.adv.common.cache.Cache;
import jp.syvevik.adv.common.cache.CacheInitializer;
import jp.syvevik.adv.common.cache.CacheLoader;
import jp.syvevik.adv.common.cache.CacheStatistics;
import jp.syvevik.adv.common.cache.CacheValidator;
import jp.syvevik.adv.common.cache.Store;
import jp.syvevik.adv.common.cache.ValidationException;
import jp.syvevik.adv.common.cache.event.CacheEvent;
import jp.syvevik.adv.common.cache.event.CacheEventListener;
import jp.syvevik.adv.common.cache.event.CacheEventPublisher;
import jp.syvevik.adv.common.cache.event.CacheEventType;
import jp.syvevik.adv.common.cache.impl.utils.BasicCacheStatistics;
import jp.syvevik.adv.common.cache.impl.utils.SyncCacheEventPublisher;
import jp.syvevik.adv.common.cache.index.Index;
import jp.syvevik.adv.common.utils.concurrent.ExclusiveExecutor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implemention of Cache interface.
 * </br>
 * Use this class as a base class to create your own 
 * cache class for general cases.
 * 
 */
public abstract class AbstractCache<K, V> implements Cache<K, V>{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCache.class);
	
	private final Object name;
	private final Store<K, V> store;
	private final AtomicBoolean verbose;
	private final AtomicBoolean started;
	private final ExclusiveExecutor<V> loaderExecutor;
	private final CacheInitializer<K, V> initializer;
	private final CacheEventPublisher<K, V> publisher;
	private final AtomicReference<ValidatorProxy> validator;
	private final AtomicReference<CacheLoader<K, V>> loader;
	private final ConcurrentHashMap<String, Index<K,V>> indices;
	private final AtomicReference<CacheStatistics<K, V>> statistics;
	
	public AbstractCache(Object name, Store.Factory<K, V> sf) {
		this(name, sf, null, null);
	}
	
	public AbstractCache(Object name, Store.Factory<K, V> sf, CacheInitializer<K, V> initializer) {
		this(name, sf, initializer, null);
	}
	
	public AbstractCache(Object name, Store.Factory<K, V> sf, CacheInitializer<K, V> initializer,
			CacheEventPublisher<K, V> publisher) {
		
		this.name = name;
		// The factory receives this cache before the remaining fields below are assigned, so it
		// must not call back into them during create.
		this.store = sf.create(this);
		this.initializer = initializer;
		this.verbose = new AtomicBoolean(false);
		this.started = new AtomicBoolean(false);
		this.loaderExecutor = new ExclusiveExecutor<V>();
		this.validator = new AtomicReference<ValidatorProxy>();
		this.loader = new AtomicReference<CacheLoader<K, V>>();
		this.indices = new ConcurrentHashMap<String, Index<K, V>>();
		this.statistics = new AtomicReference<CacheStatistics<K,V>>();
		// When no publisher is given, a synchronous one is used, so the publisher is never null
		// after construction.
		this.publisher = publisher != null ? publisher : new SyncCacheEventPublisher<K, V>(); 
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("name", this.name).toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isRunning() {
		return this.started.get();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void start() throws Exception {
		
		// A cache starts only once; a second start throws instead of restarting the components.
		if(!this.started.compareAndSet(false, true)) {
			throw new IllegalStateException("the cache has already been started");
		}
		
		// If a component fails to start, started stays true and the start event is still published
		// before the exception propagates.
		try {
			// statistics
			statistics.compareAndSet(null, new BasicCacheStatistics<K, V>());
			
			if(publisher != null) {
				publisher.start();
			}
			
			// store
			this.store.start();
			
			// loader
			CacheLoader<K, V> loader = this.getLoader();
			if(loader != null) {
				loader.start();
			}
			// indices
			for(Index<K,V> index : this.indices.values()) {
				index.start();
			}
			
			this.doStart();
		}
		finally {
			this.publish(CacheEventType.start);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void stop() throws Exception {
		
		// Stopping a cache that is not running is a silent no-op, so stop may be called
		// repeatedly.
		if(!this.started.compareAndSet(true, false)) {
			return;
		}
		
		try {
			this.doStop();
			
			for(Index<K,V> index : this.indices.values()) {
				index.stop();
			}
			
			CacheLoader<K, V> loader = this.getLoader();
			if(loader != null) {
				loader.stop();
			}
			
			this.store.stop();
		}
		finally {
			// The stop event is published before the publisher itself stops, so listeners still
			// receive it even if an earlier stop step threw.
			this.publish(CacheEventType.stop);
			
			if(this.publisher != null) {
				this.publisher.stop();
			}
		}
	}
	
	/*
	 * do start
	 */
	protected abstract void doStart() throws Exception;
	
	/*
	 * do stop
	 */
	protected abstract void doStop() throws Exception;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object getName() {
		return this.name;
	}
	
	/**
	 * Get the underlying store
	 * 
	 * @return Store<K, V> the store for the cache
	 */
	public final Store<K, V> getStore() {
		return this.store;
	}
	
	/**
	 * Check if the cache is verbose
	 * 
	 * @return true if the cache is in verbose, otherwise false
	 */
	public final boolean isVerbose() {
		return this.verbose.get();
	}
	
	/**
	 * Set if the cache is verbose
	 * 
	 * @param verbose flag to indicate the cache is verbose
	 */
	public final void setVerbose(boolean verbose) {
		this.verbose.set(verbose);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Index<K, V>> getIndices() {
		// Returns a copy, so callers can modify the list without affecting the registered indices.
		List<Index<K,V>> r = new ArrayList<Index<K,V>>();
		r.addAll(indices.values());
		return r;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Index<K, V> getIndex(String name) {
		return indices.get(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean addIndex(Index<K, V> index) {
		// The first index registered under a name wins. Only that index is bound to this cache; a
		// later duplicate is ignored and false is returned.
		Index<K,V> existing = indices.putIfAbsent(index.getName(), index);
		if(existing == null) {
			index.setCache(this);
		}
		return (existing == null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CacheEventPublisher<K, V> getPublisher() {
		return this.publisher;
	}
	
	/**
	 * Get the cache initializer
	 * 
	 * @return CacheInitializer<K, V> the current cache initializer (maybe null)
	 */
	@Override
	public final CacheInitializer<K, V> getInitializer() {
		return this.initializer;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CacheLoader<K, V> getLoader() {
		return this.loader.get();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setLoader(CacheLoader<K, V> loader) {
		this.loader.set(loader);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final CacheValidator<K, V> getValidator() {
		// This returns the internal ValidatorProxy wrapper, not the instance passed to
		// setValidator.
		return this.validator.get();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setValidator(CacheValidator<K, V> validator) {
		if(validator != null) {
			// The wrapper publishes a reject event for every ValidationException before rethrowing
			// it.
			this.validator.set(new ValidatorProxy(validator));
		}
		else {
			this.validator.set(null);
		}
	}
	
	/**
	 * Get the cache statistics
	 * 
	 * @return CacheStatistics the current cache statistics (maybe null)
	 */
	@Override
	public final CacheStatistics<K, V> getStatistics() {
		return this.statistics.get();
	}
	
	/**
	 * Set the cache statistics
	 * 
	 * @param statistics the new cache statistics (maybe null)
	 */
	@Override
	public final void setStatistics(CacheStatistics<K, V> statistics) {
		this.statistics.set(statistics);
	}
	
	/**
	 * Publish a event
	 * 
	 * @param event the cache event
	 */
	public final void publish(CacheEvent<K, V> event) {
		if(publisher == null) return;
		
		// The cache is stamped onto every event here, so callers never need to set it themselves.
		event.setCache(this);
		publisher.publish(event);
	}
	
	/**
	 * Publish a event
	 * 
	 * @param type the event type
	 */
	public final void publish(CacheEventType type) {
		CacheEvent<K, V> event = new CacheEvent<K, V>(type);
		publish(event);
	}
	
	/**
	 * Publish a event
	 * 
	 * @param type the event type
	 * @param key the key
	 * @param value the value
	 */
	public final void publish(CacheEventType type, K key, V value) {
		CacheEvent<K, V> event = new CacheEvent<K, V>(type);
		event.setKey(key);
		event.setValue(value);
		publish(event);
	}
	
	/**
	 * Publish a event
	 * 
	 * @param type the event type
	 * @param key the key
	 * @param value the value
	 * @param existing the existing value
	 */
	public final void publish(CacheEventType type, K key, V value, V existing) {
		CacheEvent<K, V> event = new CacheEvent<K, V>(type);
		event.setKey(key);
		event.setValue(value);
		event.setPreviousValue(existing);
		publish(event);
	}
	
	/**
	 * Add an event listener into the cache
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be added, otherwise false
	 */
	@Override
	public final boolean addCacheEventListener(CacheEventListener<K, V> listener) {
		if(publisher == null) return false;
		
		return publisher.addCacheEventListener(listener);
	}
	
	/**
	 * Remove an event listener from cache
	 * 
	 * @param listener the event listener
	 * @return true if the listener had be removed, otherwise false
	 */
	@Override
	public final boolean removeCacheEventListener(CacheEventListener<K, V> listener){
		if(publisher == null) return false;
		
		return publisher.removeCacheEventListener(listener);
	}
	
	/**
	 * The wrapper for the underlying loader.
	 * Loading is run through an exclusive executor keyed by the key, so that
	 * concurrent loads of the same key are not all passed to the real loader.
	 * 
	 * @param key the key
	 * @return V the value, but maybe null
	 */
	protected V load(K key) { 
		// Returns null when no loader is set or when loading fails. Exceptions are swallowed and
		// logged only in verbose mode.
		V r = null;
		
		try {
			CacheLoader<K, V> loader = getLoader();
			if(loader != null) {
				// Concurrent loads of the same key go through the exclusive executor, so the real
				// loader is not invoked by every caller.
				r = loaderExecutor.execute(key, new LoadingCallable(key, loader)); 
			}
		}
		catch(Exception e) {
			if(this.isVerbose()) {
				LOGGER.error("lazy load failed, cache: " + getName() + ", key: " + key, e);
			}
		}
		
		return r;
	}
	
	/*
	 * The loading callable
	 */
	protected class LoadingCallable implements Callable<V> {
		
		private final K key;
		private final CacheLoader<K, V> loader;
		
		public LoadingCallable(K key, CacheLoader<K, V> loader) {
			this.key = key;
			this.loader = loader;
		}
		
		@Override
		public V call() throws Exception {
			
			V r = null;
			V loaded = null;
			Exception exception = null;
			
			// Statistics may be null when unset, so every counter update is guarded.
			CacheStatistics<K, V> stat = getStatistics();
			
			try {
				if(isVerbose() && LOGGER.isInfoEnabled()) {
					LOGGER.info("lazy load, cache: " + AbstractCache.this.getName() + ", key: " + this.key);
				}
				
				if(stat != null) {
					stat.addAndGetLoadCount(1L);
				}
				
				// call real loader
				loaded = this.loader.load(this.key);
				
				if(isVerbose() && LOGGER.isInfoEnabled()) {
					LOGGER.info("lazy load finished, " 
						+ "cache: " + AbstractCache.this.getName()
						+ ", count: " + (loaded == null ? 0 : 1) );
				}
				
				if(loaded == null) {
					if(stat != null) {
						stat.addAndGetVainlyLoadCount(1L);
					}
					// ok, the entry maybe be in the cache now
					r = getStore().get(this.key);
				}
				else {
					// putIfAbsent keeps any value stored concurrently. The caller receives that
					// existing value, not the freshly loaded one.
					V v = putIfAbsent(this.key, loaded);
					if(v == null) {
						// put new entry
						r = loaded;
					}
					else {
						// return older value
						r = v;
					}
				}
				return r;
			}
			catch(Exception e) {
				// Failures count toward the unsuccessful-load total and are rethrown to the
				// executor.
				if(stat != null) {
					stat.addAndGetUnsuccessfullyLoadCount(1L);
				}
				exception = e;
				throw e;
			}
			finally {
				// A load event is always published. On failure its value is null and the exception
				// is attached; on a vain load both are null.
				CacheEvent<K, V> event = new CacheEvent<K, V>(CacheEventType.load);
				event.setKey(this.key);
				event.setValue(loaded);
				event.setException(exception);
				publish(event);
			}
		}
	}
	
	/*
	 * The internal proxy object use internal to
	 * implement functionality.
	 */
	protected class ValidatorProxy implements CacheValidator<K, V> {

		private final CacheValidator<K, V> validator;
		
		public ValidatorProxy(CacheValidator<K, V> validator) {
			this.validator = validator;
		}
		
		public final CacheValidator<K, V> getValidator() {
			return this.validator;
		}
		
		@Override
		public void validate(K key, V existing, V value)
				throws ValidationException {
			try {
				validator.validate(key, existing, value);
			}
			catch(ValidationException e) {
				CacheEvent<K, V> event = new CacheEvent<K, V>(CacheEventType.reject);
				event.setKey(key);
				event.setValue(value);
				event.setPreviousValue(existing);
				event.setException(e);
				publish(event);
				// The exception is rethrown after the reject event, so the write is still refused.
				throw e;
			}
		}
	}
}
