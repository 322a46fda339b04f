package jp.syvevik.adv.common.math.hash.impl;

import jp.syvevik.adv.common.math.hash.Hash;

/**
 * RSHash
 *
 * <pre>
 * unsigned int RSHash(char* str, unsigned int len)
 * {
 *    unsigned int b    = 378551;
 *    unsigned int a    = 63689;
 *    unsigned int hash = 0;
 *    unsigned int i    = 0;
 *
 *    for(i = 0; i &lt; len; str++, i++)
 *    {
 *       hash = hash * a + (*str);
 *       a    = a * b;
 *    }
 *    return hash;
 * }
 * </pre>
 *
 */
public class RSHash  implements Hash {

	@Override
	public int hash(byte[] data, int offset, int length, int seed) {
		// The multiplier a changes after every byte, so each position is weighted by a different
		// factor and the byte order matters.
		int a = 63689;
		int b = 378551;
		// A seed of 0 matches the plain RS start; with empty input the seed is returned as is.
		int hash = seed;
		for (int i = offset; i < offset + length; i++) {
			// Overflow wraps modulo 2^32 and signed bytes subtract for values of 0x80 and above.
			hash = hash * a + data[i];
			a *= b;
		}
		return hash;
	}

}
