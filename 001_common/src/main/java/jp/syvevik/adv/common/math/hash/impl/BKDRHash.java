package jp.syvevik.adv.common.math.hash.impl;

import jp.syvevik.adv.common.math.hash.Hash;

/**
 * BKDRHash
 *
 * <pre>
 * unsigned int BKDRHash(char* str, unsigned int len)
 * {
 *    unsigned int seed = 131;
 *    unsigned int hash = 0;
 *    unsigned int i    = 0;
 *
 *    for(i = 0; i &lt; len; str++, i++)
 *    {
 *       hash = (hash * seed) + (*str);
 *    }
 *    return hash;
 * }
 * </pre>
 */
public class BKDRHash implements Hash {

	@Override
	public int hash(byte[] data, int offset, int length, int seed) {
		// The seed is the start value; the multiplier stays 131.
		int hash = seed;
		// The seed replaces the 0 start value of the C version.
		for (int i = offset; i < offset + length; i++) {
			// Java bytes are signed, so byte 0xC8 adds -56 where the C version adds 200; overflow
			// wraps.
			hash = hash * 131 + data[i];
		}
		return hash;
	}

}
