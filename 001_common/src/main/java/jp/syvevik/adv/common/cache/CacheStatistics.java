package jp.syvevik.adv.common.cache;

import java.math.BigDecimal;

/**
 * The cache statistics interface
 * 
 */
public interface CacheStatistics<K, V> {
	
	/**
	 * Reset the statistics
	 */
	public void reset();
	
	/**
	 * Get the hit count
	 * 
	 * @return long the hit count
	 */
	public long getHitCount();
	
	/**
	 * Get the hit ratio
	 * 
	 * @return BigDecimal the hit ration (%)
	 */
	public BigDecimal getHitRatio();
	
	/**
	 * Add the <code>delta</code> to the hit count
	 * 
	 * @param delta the delta
	 * @return long the current hit count
	 */
	public long addAndGetHitCount(long delta);
	
	/**
	 * Get the read count
	 * 
	 * @return long the read count
	 */
	public long getReadCount();
	
	/**
	 * Add the <code>delta</code> to the read count
	 * 
	 * @param delta the delta
	 * @return long the current read count
	 */
	public long addAndGetReadCount(long delta);
	
	/**
	 * Get the write count
	 * 
	 * @return long the write count
	 */
	public long getWriteCount();
	
	/**
	 * Add the <code>delta</code> to the write count
	 * 
	 * @param delta the delta
	 * @return long the current write count
	 */
	public long addAndGetWriteCount(long delta);
	
	/**
	 * Get the load count
	 * 
	 * @return long the load count
	 */
	public long getLoadCount();
	
	/**
	 * Add the <code>delta</code> to the load count
	 * 
	 * @param delta the delta
	 * @return long the current load count
	 */
	public long addAndGetLoadCount(long delta);
	
	/**
	 * Get the vainly load count
	 * 
	 * @return long the vainly load count
	 */
	public long getVainlyLoadCount();
	
	/**
	 * Add the <code>delta</code> to the vainly load count
	 * 
	 * @param delta the delta
	 * @return long the current vainly load count
	 */
	public long addAndGetVainlyLoadCount(long delta);
	
	/**
	 * Get the unsuccessfully load count
	 * 
	 * @return long the unsuccessfully load count
	 */
	public long getUnsuccessfullyLoadCount();
	
	/**
	 * Add the <code>delta</code> to the unsuccessfully load count
	 * 
	 * @param delta the delta
	 * @return long the current unsuccessfully load count
	 */
	public long addAndGetUnsuccessfullyLoadCount(long delta);
	
	/**
	 * Get the average load time in millisecond
	 * 
	 * @return double the average load time in millisecond
	 */
	public double getAverageLoadTime();
	
	/**
	 * Sample the load time to calculate the average load time
	 * 
	 * @param loadTime the sample load time
	 */
	public void sampleAverageLoadTime(long loadTime);
}
