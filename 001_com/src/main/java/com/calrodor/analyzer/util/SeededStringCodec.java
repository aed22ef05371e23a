/*
 * Encodes strings as a seed plus 64-bit words. Each word is eight UTF-8 bytes XORed with the next
 * value from a java.util.Random built from that seed. The constructor reverses this: it uses
 * data[0] as the seed, unmasks the remaining words, packs them into bytes and cuts the text at the
 * first NUL. encode writes a random non-zero seed and the masked words as "0x...L" hex literals,
 * framed by constant text decoded through the constructor.
 */
package com.calrodor.analyzer.util;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Simple obfuscator using a pseudo-random number generator (PRNG) to generate the word pads.
 * Each word pad consists of two parts: a 8-byte seed for the generator and the encoded
 * word (n random bytes XOR <code>source word</code>).
 */
public final class SeededStringCodec {

	private static final String
			CHARSET = new String(new char[] {
				'U', 'T', 'F', '8'
			});

	private final String value;
	
	/**
	 * Reads up to eight bytes from offset as a little-endian long, with the byte at offset lowest.
	 * Past the array end the high bytes stay zero, so a 3-byte tail gives a value below 2^24.
	 */
	private static final long readLong(byte b[], int offset) {

		long value = 0L;

		for (int index = Math.min(b.length, offset + 8); --index >= offset;) {

			final long temporary = b[index] & 0xffL;

			value = (value << 8) | temporary;
		}

		return value;
	}
	
	/**
	 * Inverse of readLong: stores the low byte first, then shifts right, and writes only the bytes
	 * that fit in the array.
	 */
	private static final void writeLong(long value, byte b[], int offset) {

		for (int index = offset, n = Math.min(b.length, offset + 8); index < n; index++) {

			b[index] = (byte) value;
			value >>= 8;
		}
	}

	/**
	 * Encode specified string using a random non-zero seed for the
	 * pseudo-random number generator.
	 * 
	 * @return encoded string
	 */
	public static String encode(final String input) {

		// A NUL in the input is rejected because the constructor cuts decoded text at the first
		// NUL, so such input could not round-trip.
		if (input.indexOf(0) != -1) {

			throw new IllegalArgumentException(new SeededStringCodec(new long[] {
					2598583114197433456L,
					-2532951909540716745L,
					1850312903926917213L,
					-7324743161950196342L,
					3319654553699491298L
			}).toString());
		}

		final byte bytes [];

		try {

			bytes = input.getBytes(CHARSET);

		} catch (UnsupportedEncodingException exception) {

			throw new AssertionError(exception);
		}

		final Random seedGenerator = new Random();

		long seed = 0;

		while (seed == 0) seed = seedGenerator.nextLong();

		final Random random = new Random(seed);

		final StringBuilder builder = new StringBuilder(new SeededStringCodec(new long[] {
				8709780628956426815L,
				7873059597323455163L,
				6656988052085390150L,
				2007619640867352148L,
				-2039363018666631188L,
				314723876463273611L,
				2341670614239973581L,
				-3687202324156787120L,
				9017784417543949759L,
				4749756841941291272L
		}).toString());

		appendHex(builder, seed);

		// Each step draws one mask, in the same order the constructor draws them, so word k pairs
		// with the k-th nextLong. For example, 10 bytes give two words, the second holding 2
		// bytes.
		for (int index = 0; index < bytes.length; index += 8) {

			final long mask = random.nextLong();

			long word = readLong(bytes, index);

			word = word ^ mask;

			builder.append(", ");

			appendHex(builder, word);
		}

		builder.append(new SeededStringCodec(new long[] {
				4756003162039514438L,
				-7241174029104351587L,
				2576762727660584163L,
				2432800632635846553L
		}).toString());

		builder.append(input
				.replaceAll("\\\\", new SeededStringCodec(new long[] {
						7866777055383403009L,
						-5101749501440392498L
				}).toString())
				.replaceAll("\"", new SeededStringCodec(new long[] {
						-8797265930671803829L,
						-5738757606858957305L
				}).toString()));

		builder.append(new SeededStringCodec(new long[] {
				-4228881123273879289L,
				1823585417647083411L
		}).toString());

		return builder.toString();
	}

	private static final void appendHex(final StringBuilder builder, long value) {

		builder.append("0x"); //$NON-NLS-1$

		builder.append(Long.toHexString(value).toUpperCase());

		builder.append('L');
	}

	public SeededStringCodec(long[] data) {

		// There are eight bytes per word after the seed, so n longs yield 8*(n-1) bytes; a
		// one-element array yields an empty string.
		byte bytes[] = new byte[8 * (data.length - 1)];

		long seed = data[0];

		Random random = new Random(seed);

		for (int index = 1; index < data.length; index++) {

			long mask = random.nextLong();

			long value = mask ^ data[index];

			writeLong(value, bytes, 8 * (index - 1));
		}

		int index;

		try {

			String decoded = new String(bytes, CHARSET);

			index = decoded.indexOf(0);

			this.value = index != -1 ? decoded.substring(0, index) : decoded;

		} catch (UnsupportedEncodingException exception) {

			throw new AssertionError(exception);
		}
	}

	@Override
	public String toString() {

		return value;
	}
}
