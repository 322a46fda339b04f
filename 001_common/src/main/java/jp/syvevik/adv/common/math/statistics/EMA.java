/*
 * Tracks an exponential moving average with the minimum and maximum over a sliding window of the
 * most recent samples. Each call to sample appends a value and marks the cached results dirty. The
 * synchronized getters recompute everything from the whole window only when dirty.
 */
package jp.syvevik.adv.common.math.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.List;

/**
 * EMA(指数移動平均)
 *
 */
public final class EMA<T extends Number> {

	private static final BigDecimal BD_2 = new BigDecimal("2");

	/** 小数点以下の有効桁数 */
	private final int scale;

	/** 期間 */
	private final int period;

	/** 最小値 */
	private T min;

	/** 最大値 */
	private T max;

	/** 平均値(EMA値) */
	private double avg;

	/** 再計算を必要とするか(サンプルに変化が生じたことを表す) */
	private boolean dirty;

	/** コンストラクタ(scale = 0) */
	public EMA(int period) {
		this(period, 0);
	}

	/** サンプル時系列リスト */
	private final List<T> samples;

	/** コンストラクタ */
	public EMA(int period, int scale) {
		this.period = period;
		this.scale  = scale;
		// Precomputed for the update in calculate. When period is 1, the multiplier is zero, so
		// the EMA equals the last sample.
		this.periodPlus1 = new BigDecimal(period + 1);
		this.periodMinus1 = new BigDecimal(period - 1);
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
		// Keeps period+1 samples. With period 3, the fifth sample evicts the first.
		if (samples.size() >= period + 1) {
			samples.remove(0);	// FIFO
		}
		samples.add(t);
		dirty = true;
	}

	private final BigDecimal periodPlus1;
	private final BigDecimal periodMinus1;

	private void calculate() {
		if (samples.size() == 0) {
			// An empty window gives null for min and max and 0.0 for the average.
			min = max = null;
			avg = 0.0d;
			dirty = false;
			return;
		}

		T sample = samples.get(0);
		min = max = sample;
		// The oldest sample seeds the EMA. For example, with period 3, scale 0 and samples 10, 20
		// and 30: (10*2+40)/4=15, then (15*2+60)/4=22.5, which rounds HALF_UP to 23.
		BigDecimal ema = BigDecimal.valueOf(sample.doubleValue());
		for (int i = 1; i < samples.size(); ++i) {
			sample = samples.get(i);

			// 最小値
			if (sample.doubleValue() < min.doubleValue()) {
				min = sample;
			}
			// 最大値
			if (sample.doubleValue() > max.doubleValue()) {
				max = sample;
			}

			// EMA = ((n-1) * EMA(1) + 2 * X) / (n+1)
			// EMA(1) = X(初期値)とする
			ema = ema.multiply(periodMinus1);
			ema = ema.add(BigDecimal.valueOf(sample.doubleValue()).multiply(BD_2));
			// Rounding happens at every step, so a small scale loses fractions on the way, not
			// just at the end.
			ema = ema.divide(periodPlus1, scale, RoundingMode.HALF_UP);
		}
		avg = ema.doubleValue();
		dirty = false;
	}

}
