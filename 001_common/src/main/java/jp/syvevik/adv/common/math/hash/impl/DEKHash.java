package jp.syvevik.adv.common.math.hash.impl;

import jp.syvevik.adv.common.math.hash.Hash;

/**
 * DEKHash
 *
 * <pre>
 * unsigned int DEKHash(char* str, unsigned int len)
 * {
 *    unsigned int hash = len;
 *    unsigned int i    = 0;
 *
 *    for(i = 0; i &lt; len; str++, i++)
 *    {
 *       hash = ((hash &lt;&lt; 5) ^ (hash &gt;&gt; 27)) ^ (*str);
 *    }
 *    return hash;
 * }
 * </pre>
 *
 */
public class DEKHash implements Hash {

	/**
	 * Hashes data[offset .. offset+length) only; the length and the seed both feed the starting
	 * value, so equal bytes with different seeds give different results.
	 */
	@Override
	public int hash(byte[] data, int offset, int length, int seed) {
		int hash = seed ^ length;
		for (int i = offset; i < offset + length; i++) {
			// Bytes are signed in Java, so values of 0x80 and above are XORed in as negative ints,
			// and the arithmetic shift right copies the sign bit.
			hash = ((hash << 5) ^ (hash >> 27)) ^ data[i];
		}
		return hash;
	}

}
