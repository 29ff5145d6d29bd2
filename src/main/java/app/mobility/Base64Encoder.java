/*
 * Encodes a byte array as standard padded Base64 text. Full three-byte groups become four alphabet
 * characters each, and a final one- or two-byte remainder is written into the last four slots with
 * '=' padding.
 */
package app.mobility;

import java.util.Arrays;

public final class Base64Encoder {
	
	private static final char[] rfc3548alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	private static final int[] rfc3548inverse = new int[256];

	static {
		Arrays.fill(rfc3548inverse, -1);
		for (int i = 0, iS = rfc3548alphabet.length; i < iS; i++)
			rfc3548inverse[rfc3548alphabet[i]] = i;
		// Padding maps to value 0 in the reverse table, so an '=' reads as zero bits rather than
		// as an invalid character (-1).
		rfc3548inverse['='] = 0;
	}

	/**
	 * Translates the specified byte array into Base64 characters.
	 */
	private static char[] encodeToChars(final byte[] bytes) {
		final int len = bytes != null ? bytes.length : 0;
		if (len == 0)
			return new char[0];
		final int evenlen = (len / 3) * 3;
		// Output length rounds the input up to whole three-byte groups, four characters each; for
		// example, len 5 gives ((4/3)+1)<<2 = 8 characters, and len 0 never reaches here.
		final int cnt = ((len - 1) / 3 + 1) << 2;
		final char[] dest = new char[cnt];
		for (int s = 0, d = 0; s < evenlen;) {
			final int i = (bytes[s++] & 0xff) << 16 | (bytes[s++] & 0xff) << 8 | bytes[s++] & 0xff;

			dest[d++] = rfc3548alphabet[(i >>> 18) & 0x3f];
			dest[d++] = rfc3548alphabet[(i >>> 12) & 0x3f];
			dest[d++] = rfc3548alphabet[(i >>> 6) & 0x3f];
			dest[d++] = rfc3548alphabet[i & 0x3f];
		}
		final int left = len - evenlen;
		if (left > 0) {
			// Remainder bytes are shifted so the top 18 bits split into three 6-bit indices; with
			// one leftover byte only two characters are real and both tail slots become '='.
			final int i = ((bytes[evenlen] & 0xff) << 10) | (left == 2 ? ((bytes[len - 1] & 0xff) << 2) : 0);
			dest[cnt - 4] = rfc3548alphabet[i >> 12];
			dest[cnt - 3] = rfc3548alphabet[(i >>> 6) & 0x3f];
			dest[cnt - 2] = left == 2 ? rfc3548alphabet[i & 0x3f] : '=';
			dest[cnt - 1] = '=';
		}
		return dest;
	}

	/**
	 * Translates the specified byte array into a Base64 string.
	 */
	public static final String encodeToString(final byte[] bytes) {
		return (new String(encodeToChars(bytes)));
	}
	
}
