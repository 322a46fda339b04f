package jp.syvevik.adv.common.math.hash;

/**
 * Hash function over a part of a byte array, started from a seed.
 */
public interface Hash {
	/**
	 * Reads data[offset] to data[offset + length - 1]; the same bytes and seed always give the
	 * same value.
	 */
	int hash(byte[] data, int offset, int length, int seed);
}
