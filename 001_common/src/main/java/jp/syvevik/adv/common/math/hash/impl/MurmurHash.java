/*
 * Hashes a byte range four bytes at a time, then folds in the one to three bytes left over and
 * mixes the result.
 */
package jp.syvevik.adv.common.math.hash.impl;

import jp.syvevik.adv.common.math.hash.Hash;

/**
 * MurmurHash2, 32 bit, little endian blocks.
 */
public class MurmurHash implements Hash {

	@Override
	public int hash(byte[] data, int offset, int length, int seed) {
		final int m = 0x5bd1e995;
		final int r = 24;
		// Folding in the length makes ranges of different lengths start from different values.
		int h = seed ^ length;
		int i = offset;
		int left = length;
		while (left >= 4) {
			// Masking with 0xff stops sign extension; data[i] becomes the lowest byte.
			int k = (data[i] & 0xff) | ((data[i + 1] & 0xff) << 8)
					| ((data[i + 2] & 0xff) << 16) | ((data[i + 3] & 0xff) << 24);
			k *= m;
			k ^= k >>> r;
			k *= m;
			h *= m;
			h ^= k;
			i += 4;
			left -= 4;
		}
		// The cases fall through: with 3 left, bytes i+2, i+1 and i are all folded in before a
		// single multiply; with 0 left, nothing is added.
		switch (left) {
		case 3:
			h ^= (data[i + 2] & 0xff) << 16;
		case 2:
			h ^= (data[i + 1] & 0xff) << 8;
		case 1:
			h ^= data[i] & 0xff;
			h *= m;
		}
		h ^= h >>> 13;
		h *= m;
		h ^= h >>> 15;
		return h;
	}

}
