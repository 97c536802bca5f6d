/*
 * Makes random package IDs by encoding bytes from one shared SecureRandom in the unpadded URL-safe
 * base64 alphabet.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The BAR base64 encoding of package IDs: URL-safe base64 (RFC 4648 section 5, alphabet
 * {@code A-Z a-z 0-9 - _}) without padding.
 * <p>
 * A package ID is valid ({@code validPackageID}) when it is a non-empty string of that alphabet
 * only, i.e. matches {@code [A-Za-z0-9_-]+}.
 */
public final class BARBase64 {

	private static final SecureRandom RANDOM = new SecureRandom();

	private BARBase64() {
	}

	/** @return a new random package ID: 16 random bytes, BAR base64 encoded (22 characters) */
	public static String generateRandomEcoID() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		// Sixteen bytes are 128 bits, which at six bits per character needs 22 characters;
		// dropping the padding leaves exactly those 22, all from A-Z a-z 0-9 - _.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
