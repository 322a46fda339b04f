/*
 * Keeps the last period samples in FIFO order and lazily recomputes their arithmetic mean, minimum
 * and maximum when a synchronized getter finds the cache dirty. Null samples are ignored.
 */
package jp.syvevik.adv.common.math.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;

/**
 * MA(移動平均)
 *
 */
public final class MA<T extends Number> {

	/** 小数点以下の有効桁数 */
	private final int scale;

	/** 期間 */
	private final int period;

	/** 最小値 */
	private T min;

	/** 最大値 */
	private T max;

	/** 平均値(算術平均値) */
	private double avg;

	/** 再計算を必要とするか(サンプルに変化が生じたことを表す) */
	private boolean dirty;

	/** コンストラクタ(scale = 0) */
	public MA(int period) {
		this(period, 0);
	}

	/** サンプル時系列リスト */
	private final List<T> samples;

	/** コンストラクタ */
	public MA(int period, int scale) {
		this.period = period;
		this.scale  = scale;
		this.dirty = true;
		this.samples = new LinkedList<T>();
	}

	public int getPeriod() {
		return this.period;
	}

	public int getScale() {
		return this.scale;
	}

	/** 統計をリセットする */
	public synchronized void reset() {
		samples.clear();
		dirty = true;
	}

	/** 最小値を取得する */
	public synchronized T getMin() {
		if (dirty) {
			calculate();
		}
		return min;
	}

	/** 最大値を取得する */
	public synchronized T getMax() {
		if (dirty) {
			calculate();
		}
		return max;
	}

	/** 平均値を取得する */
	public synchronized double getAverage() {
		if (dirty) {
			calculate();
		}
		return avg;
	}

	/** サンプルする */
	public synchronized void sample(T t) {
		if (t == null) {
			return;
		}
		// The oldest sample is dropped once period samples are held, so the mean never covers more
		// than period values.
		if (samples.size() >= period) {
			samples.remove(0);	// FIFO
		}
		samples.add(t);
		dirty = true;
	}

	/**
	 * Public, so a caller can force recomputation directly. Each call clears the dirty flag.
	 */
	public void calculate() {
		if (samples.size() == 0) {
			min = max = null;
			avg = 0.0d;
			dirty = false;
			return;
		}

		// Reset to null so the first sample seeds both bounds. Strict comparisons keep the first
		// of equal extremes.
		min = max = null;
		BigDecimal sum = new BigDecimal("0");
		for (T sample : samples) {
			// 最小値
			if ((min == null) || (sample.doubleValue() < min.doubleValue())) {
				min = sample;
			}
			// 最大値
			if ((max == null) || (sample.doubleValue() > max.doubleValue())) {
				max = sample;
			}

			sum = sum.add(BigDecimal.valueOf(sample.doubleValue()));
		}

		// average
		avg = sum.divide(BigDecimal.valueOf(samples.size()), scale, RoundingMode.HALF_UP).doubleValue();

		dirty = false;
	}

}
