/*
 * STAND-IN, not the real library. The real DecryptionSupport belongs to an outside library that
 * no registry serves, and its key and cipher are unknown. This stand-in decrypts nothing: it
 * always returns null, so the driver uses each box's plain 'password'.
 */
package com.five9.scc.security;

public final class DecryptionSupport {

	private DecryptionSupport() {}

	public static String decrypt(String encryptedText) {
		return null;
	}
}
