package com.evrinex.framework.util;

import java.nio.charset.Charset;

/**
 * Rabin fingerprints over GF(2): A(x) * x^degree mod P, where A is the data read as a polynomial
 * (a leading 1 bit, so that leading zero bytes count, then each byte most significant bit first)
 * and P a fixed irreducible polynomial of the generator's degree.
 * <p>The fingerprint is kept left-aligned in a long: the coefficient of x^(degree-1) is bit 63,
 * so a 32 bit fingerprint occupies the upper 32 bits and the lower 32 bits are zero.
 */
public class FPGenerator {

	/**
	 * Degree 64, polynomial x^64 + 0x443cafde38505b05 (irreducible).
	 */
	public static final FPGenerator std64 = new FPGenerator(0x443cafde38505b05L, 64);

	/**
	 * Degree 32, polynomial x^32 + 0xd39e127b (irreducible).
	 */
	public static final FPGenerator std32 = new FPGenerator(0xd39e127bL, 32);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Left-aligned low terms of the polynomial (its x^degree term is implicit). */
	private final long polynomial;
	private final int degree;
	/** Starting value: the polynomial 1 (the leading 1 bit). */
	private final long empty;
	/** table[h] = h(x) * x^degree mod P, for every 8 bit polynomial h, left-aligned. */
	private final long[] table = new long[256];

	/**
	 * @param polynomial the terms below x^degree, right-aligned; must make an irreducible polynomial
	 * @param degree 8 to 64
	 */
	private FPGenerator(long polynomial, int degree) {
		this.degree = degree;
		this.polynomial = polynomial << (64 - degree);
		this.empty = 1L << (64 - degree);
		for (int h = 0; h < 256; h++) {
			// Multiply h * x^(degree-8), aligned in the top byte, by x^8 one bit at a time.
			long v = ((long) h) << 56;
			for (int i = 0; i < 8; i++) {
				v = (v < 0) ? (v << 1) ^ this.polynomial : v << 1;
			}
			table[h] = v;
		}
	}

	/**
	 * Fingerprint of the UTF-8 bytes of the string.
	 */
	public long fp(String s) {
		byte[] bytes = s.getBytes(UTF8);
		return fp(bytes, 0, bytes.length);
	}

	/**
	 * Fingerprint of len bytes of buf starting at off.
	 */
	public long fp(byte[] buf, int off, int len) {
		long f = empty;
		int shift = 64 - degree;
		for (int i = off; i < off + len; i++) {
			f = (f << 8) ^ table[(int) (f >>> 56)] ^ (((long) (buf[i] & 0xff)) << shift);
		}
		// Multiply by x^degree so that short inputs are reduced (and mixed) too.
		for (int i = 0; i < degree / 8; i++) {
			f = (f << 8) ^ table[(int) (f >>> 56)];
		}
		return f;
	}
}
