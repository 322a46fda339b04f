package jp.syvevik.adv.common.math.hash.impl;

import jp.syvevik.adv.common.math.hash.Hash;

/**
 * JSHash
 *
 * <pre>
 * unsigned int JSHash(char* str, unsigned int len)
 * {
 *    unsigned int hash = 1315423911;
 *    unsigned int i = 0;
 *
 *    for(i = 0; i &lt; len; str++, i++)
 *    {
 *       hash ^= ((hash &lt;&lt; 5) + (*str) + (hash &gt;&gt; 2));
 *    }
 *    return hash;
 * }
 * </pre>
 *
 */
public class JSHash implements Hash {

	@Override
	public int hash(byte[] data, int offset, int length, int seed) {
		// A seed of 0 keeps the plain starting constant; the length does not enter the hash, so
		// only the bytes and the seed matter.
		int hash = 1315423911 ^ seed;
		for (int i = offset; i < offset + length; i++) {
			// The shift right is arithmetic, so a negative hash carries sign bits into the mix;
			// signed bytes add negative values.
			hash ^= ((hash << 5) + data[i] + (hash >> 2));
		}
		return hash;
	}

}
