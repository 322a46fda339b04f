package jp.syvevik.adv.common.math.hash.impl;

import jp.syvevik.adv.common.math.hash.Hash;

/**
 * DJBHash
 *
 * <pre>
 * unsigned int DJBHash(char* str, unsigned int len)
 * {
 *    unsigned int hash = 5381;
 *    unsigned int i = 0;
 *
 *    for (i = 0; i &lt; len; str++, i++)
 *    {
 *       hash = ((hash &lt;&lt; 5) + hash) + (*str);
 *    }
 *    return hash;
 * }
 * </pre>
 *
 */
public class DJBHash implements Hash {

	@Override
	public int hash(byte[] data, int offset, int length, int seed) {
		// XORing the seed into 5381 means a seed of 0 gives the plain DJB start value; a zero
		// length returns that start value unchanged.
		int hash = 5381 ^ seed;
		for (int i = offset; i < offset + length; i++) {
			// This is hash * 33 + byte with silent int overflow; signed bytes subtract for values
			// of 0x80 and above.
			hash = ((hash << 5) + hash) + data[i];
		}
		return hash;
	}

}
