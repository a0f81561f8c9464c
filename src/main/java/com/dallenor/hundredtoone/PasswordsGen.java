/*
 * Builds a 12-character password. Each character is drawn on its own from a 57-symbol alphabet,
 * using one shared SecureRandom.
 */
package com.dallenor.hundredtoone;

import java.security.SecureRandom;

/**
 * Makes the passwords that new accounts get.
 */
public class PasswordsGen {

	/**
	 * Leaves out l, I, O, 0 and 1.
	 */
	private static final String SYMBOLS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int LENGTH = 12;
	private static final SecureRandom random = new SecureRandom();

	public static String getNext() {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < LENGTH; i++) {
			str.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
		}
		return str.toString();
	}
}
