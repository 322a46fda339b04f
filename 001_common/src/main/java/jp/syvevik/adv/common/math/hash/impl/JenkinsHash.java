/*
 * Computes a 32-bit hash of a byte range with a seed, modelled on lookup3. Three unsigned 32-bit
 * state words are held in longs and masked after each step. Every 12-byte block except the last is
 * added and mixed. The tail of 1 to 12 bytes is then added and finished with a final mix, which
 * gives the result.
 */
package jp.syvevik.adv.common.math.hash.impl;

import jp.syvevik.adv.common.math.hash.Hash;

/**
 * JenkinsHash 32-bit Jenkins Hash
 *
 * <ul>
 * <li>lookup3.c
 * </ul>
 *
 */
public class JenkinsHash implements Hash {

	private static final long MAGIC = 0xdeadbeefL;

	private static final long INT_MASK = 0xffffffffL;

	private static final long BYTE_MASK = 0xffL;

	@Override
	public int hash(byte[] data, int offset, int length, int seed) {
		long a, b, c;
		// All three words start from the same value. The mask makes a negative seed wrap modulo
		// 2^32, so length 0 with seed 0 gives 0xdeadbeef.
		a = b = c = (MAGIC + length + seed) & INT_MASK;

		// 複数回
		int i = offset;
		// Whole 12-byte blocks are mixed here while more than 12 bytes remain, as in lookup3, so
		// the last 1 to 12 bytes always reach the switch and the final mix below.
		while (i + 12 < offset + length) {
			// Bytes are masked before use so Java's signed bytes add 0 to 255, never a negative
			// value. Each group of four bytes is packed little-endian into one word.
			a = (a + (data[i + 0] & BYTE_MASK)) & INT_MASK;
			a = (a + (((data[i + 1] & BYTE_MASK) << 8) & INT_MASK)) & INT_MASK;
			a = (a + (((data[i + 2] & BYTE_MASK) << 16) & INT_MASK)) & INT_MASK;
			a = (a + (((data[i + 3] & BYTE_MASK) << 24) & INT_MASK)) & INT_MASK;
			b = (b + (data[i + 4] & BYTE_MASK)) & INT_MASK;
			b = (b + (((data[i + 5] & BYTE_MASK) << 8) & INT_MASK)) & INT_MASK;
			b = (b + (((data[i + 6] & BYTE_MASK) << 16) & INT_MASK)) & INT_MASK;
			b = (b + (((data[i + 7] & BYTE_MASK) << 24) & INT_MASK)) & INT_MASK;
			c = (c + (data[i + 8] & BYTE_MASK)) & INT_MASK;
			c = (c + (((data[i + 9] & BYTE_MASK) << 8) & INT_MASK)) & INT_MASK;
			c = (c + (((data[i + 10] & BYTE_MASK) << 16) & INT_MASK)) & INT_MASK;
			c = (c + (((data[i + 11] & BYTE_MASK) << 24) & INT_MASK)) & INT_MASK;

			// The mix changes each word using the other two. Dropping or reordering any step
			// changes every hash value already produced.
			a = (a - c) & INT_MASK;
			a ^= rot(c, 4);
			c = (c + b) & INT_MASK;

			b = (b - a) & INT_MASK;
			b ^= rot(a, 6);
			a = (a + c) & INT_MASK;

			c = (c - b) & INT_MASK;
			c ^= rot(b, 8);
			b = (b + a) & INT_MASK;

			a = (a - c) & INT_MASK;
			a ^= rot(c, 16);
			c = (c + b) & INT_MASK;

			b = (b - a) & INT_MASK;
			b ^= rot(a, 19);
			a = (a + c) & INT_MASK;

			c = (c - b) & INT_MASK;
			c ^= rot(b, 4);
			b = (b + a) & INT_MASK;

			i += 12;
		}

		// 12byte以下
		switch (offset + length - i) {
		// The cases fall through on purpose. For example, with 5 bytes left, case 5 adds data[i+4]
		// to b, and then cases 4 to 1 add data[i+3] down to data[i] into a.
		case 12:
			c = (c + (((data[i + 11] & BYTE_MASK) << 24) & INT_MASK)) & INT_MASK;
		case 11:
			c = (c + (((data[i + 10] & BYTE_MASK) << 16) & INT_MASK)) & INT_MASK;
		case 10:
			c = (c + (((data[i + 9] & BYTE_MASK) << 8) & INT_MASK)) & INT_MASK;
		case 9:
			c = (c + (data[i + 8] & BYTE_MASK)) & INT_MASK;
		case 8:
			b = (b + (((data[i + 7] & BYTE_MASK) << 24) & INT_MASK)) & INT_MASK;
		case 7:
			b = (b + (((data[i + 6] & BYTE_MASK) << 16) & INT_MASK)) & INT_MASK;
		case 6:
			b = (b + (((data[i + 5] & BYTE_MASK) << 8) & INT_MASK)) & INT_MASK;
		case 5:
			b = (b + (data[i + 4] & BYTE_MASK)) & INT_MASK;
		case 4:
			a = (a + (((data[i + 3] & BYTE_MASK) << 24) & INT_MASK)) & INT_MASK;
		case 3:
			a = (a + (((data[i + 2] & BYTE_MASK) << 16) & INT_MASK)) & INT_MASK;
		case 2:
			a = (a + (((data[i + 1] & BYTE_MASK) << 8) & INT_MASK)) & INT_MASK;
		case 1:
			a = (a + (data[i + 0] & BYTE_MASK)) & INT_MASK;
			break;
		// Zero bytes are left only when length is 0, because the loop always leaves 1 to 12 bytes.
		// This returns the initial c without the final mix.
		case 0:
			return (int) (c & INT_MASK);
		}
		c ^= b;
		c = (c - rot(b, 14)) & INT_MASK;

		a ^= c;
		a = (a - rot(c, 11)) & INT_MASK;

		b ^= a;
		b = (b - rot(a, 25)) & INT_MASK;

		c ^= b;
		c = (c - rot(b, 16)) & INT_MASK;

		a ^= c;
		a = (a - rot(c, 4)) & INT_MASK;

		b ^= a;
		b = (b - rot(a, 14)) & INT_MASK;

		c ^= b;
		c = (c - rot(b, 24)) & INT_MASK;

		// Bit 31 becomes the sign, so hashes at or above 0x80000000 come back negative.
		return (int) (c & INT_MASK);
	}

	/**
	 * Truncates to int, rotates left within 32 bits, and masks back to a non-negative long so it
	 * mixes with the other words.
	 */
	private static long rot(long val, int pos) {
		return (Integer.rotateLeft((int) (val & INT_MASK), pos) & INT_MASK);
	}

}
