/*
 * Computes SHA-1 digests as lower-case hex text, the form in which the signatures are compared.
 */
package com.bralalia.framework.core.cryptor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MultiCryptor {
	/**
	 * SHA-1 of the UTF-8 text as lower-case hex.
	 */
	public static String sha(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero and prints a negative byte unsigned, so each byte
				// gives two digits and the result is always 40 characters long; for example 0x0a
				// gives "0a" and -1 gives "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
