/*
 * Keeps cache counters in AtomicLongs, which callers advance through the addAndGet methods and
 * read through the getters. A running load-time average is kept in an EMA built with a sampling
 * period of 12. The hit ratio is derived from hits and reads, and toString gathers every figure
 * into one line. reset zeroes each counter and the average one after another, as separate writes.
 */
package jp.syvevik.adv.common.cache.impl.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicLong;

import jp.syvevik.adv.common.cache.CacheStatistics;
import jp.syvevik.adv.common.math.statistics.EMA;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public final class BasicCacheStatistics<K, V> implements CacheStatistics<K, V> {
	private static final int DEFAULT_SAMPLING_PERIOD = 12;
	
	private final AtomicLong hitCount;
	private final AtomicLong readCount;
	private final AtomicLong writeCount;
	private final NumberFormat percentFormat;
	private final EMA<Long> loadTime;
	private final AtomicLong loadCount;
	private final AtomicLong vainlyLoadCount;
	private final AtomicLong unsuccessfullyLoadCount;
	
	public BasicCacheStatistics() {
		hitCount = new AtomicLong(0);
		readCount = new AtomicLong(0);
		writeCount = new AtomicLong(0);
		// Allows at most one fraction digit in the percent text. The format follows the default
		// locale.
		percentFormat = NumberFormat.getPercentInstance();
		percentFormat.setMaximumFractionDigits(1);
		
		loadCount = new AtomicLong(0);
		vainlyLoadCount = new AtomicLong(0);
		unsuccessfullyLoadCount = new AtomicLong(0);
		
		loadTime = new EMA<Long>(DEFAULT_SAMPLING_PERIOD);
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("hitCount", getHitCount())
				.append("hitRatio", getHitRatioAsString())
				.append("readCount", getReadCount())
				.append("writeCount", getWriteCount())
				.append("loadCount", getLoadCount())
				.append("vainlyLoadCount", getVainlyLoadCount())
				.append("unsuccessfullyLoadCount", getUnsuccessfullyLoadCount())
				.append("avgLoadTime", getAverageLoadTime()).toString();
	}
	
	@Override
	public void reset() {
		hitCount.set(0);
		readCount.set(0);
		writeCount.set(0);
		loadCount.set(0);
		vainlyLoadCount.set(0);
		unsuccessfullyLoadCount.set(0);
		loadTime.reset();
	}
	
	@Override
	public long getHitCount() {
		return hitCount.get();
	}
	
	@Override
	public long addAndGetHitCount(long delta) {
		return hitCount.addAndGet(delta);
	}
	
	@Override
	public BigDecimal getHitRatio() {
		// With no reads or no hits the ratio is zero, which also avoids dividing by zero.
		if (readCount.get() == 0) {
			return new BigDecimal("0");
		}
		if (hitCount.get() == 0) {
			return new BigDecimal("0");
		}
		BigDecimal r = new BigDecimal(hitCount.get());
		// Rounded half-up to two decimals: 2 hits over 3 reads gives 0.666…, which becomes 0.67.
		return r.divide(new BigDecimal(readCount.get()), 2, BigDecimal.ROUND_HALF_UP);
	}
	
	public String getHitRatioAsString() {
		// Because the ratio has only two decimals, the percent text is a whole number: 0.67 prints
		// as 67%.
		return percentFormat.format(getHitRatio().doubleValue());
	}
	
	@Override
	public long getReadCount() {
		return readCount.get();
	}
	
	@Override
	public long addAndGetReadCount(long delta) {
		return readCount.addAndGet(delta);
	}
	
	@Override
	public long getWriteCount() {
		return writeCount.get();
	}
	
	@Override
	public long addAndGetWriteCount(long delta) {
		return writeCount.addAndGet(delta);
	}

	@Override
	public long getLoadCount() {
		return loadCount.get();
	}

	@Override
	public long addAndGetLoadCount(long delta) {
		return loadCount.addAndGet(delta);
	}

	@Override
	public long getVainlyLoadCount() {
		return vainlyLoadCount.get();
	}

	@Override
	public long addAndGetVainlyLoadCount(long delta) {
		return vainlyLoadCount.addAndGet(delta);
	}

	@Override
	public long getUnsuccessfullyLoadCount() {
		return unsuccessfullyLoadCount.get();
	}

	@Override
	public long addAndGetUnsuccessfullyLoadCount(long delta) {
		return unsuccessfullyLoadCount.addAndGet(delta);
	}

	@Override
	public double getAverageLoadTime() {
		return loadTime.getAverage();
	}

	@Override
	public void sampleAverageLoadTime(long sample) {
		// Feeds one load-time sample into the moving average returned by getAverageLoadTime.
		loadTime.sample(sample);
	}
}
