/*
 * Implements RC4 over UTF-8 text. RC4 XORs the data with a key-derived byte stream, so the same
 * rc4 routine both encrypts and decrypts, and the output is always as long as the input.
 */
package com.ellerel.lingxe.util;

import java.nio.charset.Charset;

/**
 * RC4加密和解密，内容按UTF-8编码
 */
public class RC4 {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static byte[] encryptionRC4Byte(String data, String key) {
		return rc4(data.getBytes(UTF_8), key.getBytes(UTF_8));
	}

	public static String decryptionRC4(byte[] data, String key) {
		return new String(rc4(data, key.getBytes(UTF_8)), UTF_8);
	}

	private static byte[] rc4(byte[] data, byte[] key) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		// Key scheduling. The key bytes repeat cyclically over the 256 positions, and a
		// zero-length key makes the modulo throw ArithmeticException.
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		// The state is rebuilt on every call, so no keystream carries over between calls.
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			// Masking with 0xff keeps every index in 0..255. XORing again with the same keystream
			// restores the input.
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

}
