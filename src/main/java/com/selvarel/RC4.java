/*
 * Implements the RC4 stream cipher. The constructor turns a 1 to 256 byte key into a 256-byte
 * permutation, output() takes the next keystream byte, and encrypt XORs the data with that
 * keystream. Each instance keeps its position, so calls continue one stream. generate makes a
 * random key.
 */
package com.selvarel;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.SecretKey;

public class RC4 {
	/**
	 * int S[256]; int i, j;
	 */
	private final byte _s[] = new byte[256];
	/**
	 * _i and _j persist across calls, so each output call continues where the last one stopped.
	 */
	private int _i;
	private int _j;

	public static SecretKey generate() {
		Random rnd = new SecureRandom();
		// nextInt(64) + 64 gives a key length from 64 to 127 bytes.
		int size = rnd.nextInt(64) + 64;
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++)
			rnd.nextBytes(bytes);
		return new RC4SecretKey(bytes);
	}

	public RC4(SecretKey secretKey) throws InvalidKeyException {
		byte[] key = secretKey.getEncoded();
		int key_length = key.length;
		if (key.length < 1 || key.length > 256)
			throw new InvalidKeyException();
		for (int i = 0; i < 256; i++) {
			_s[i] = (byte) i;
		}

		// key-scheduling: permute S using the key
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Masking with 0xff treats signed Java bytes as their unsigned values mod 256.
			// Example: j=10, key byte -1 (0xFF), S=3 gives 12, and (10+255+3) mod 256 is also 12.
			j = (j + key[i % key_length] + _s[i]) & 0xff;
			byte temp = _s[i];

			_s[i] = _s[j];
			_s[j] = temp;
		}

		_i = 0;
		_j = 0;
	}

	public byte output() {
		_i = (_i + 1) & 0xff;
		_j = (_j + _s[_i]) & 0xff;

		byte temp = _s[_i];

		_s[_i] = _s[_j];
		_s[_j] = temp;

		// The sum of the two swapped entries, masked to 0 to 255, picks the keystream byte.
		return _s[(_s[_i] + _s[_j]) & 0xff];
	}

	public byte[] encrypt(byte[] in) {
		byte[] ret = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			ret[i] = in[i];
			// XOR is its own inverse, so running the output through a new instance with the same
			// key gives back the input.
			ret[i] ^= output();
		}

		return ret;
	}

	@SuppressWarnings("unused")
	private void encrypt(byte[] in, int offset, int len) {
		for (int i = offset, end = offset + len; i < end; i++)
			in[i] ^= output();
	}

	private static class RC4SecretKey implements SecretKey {

		private static final long serialVersionUID = -6995906991233588188L;

		private byte[] bytes;

		public RC4SecretKey(byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public String getAlgorithm() {
			return "RC4";
		}

		@Override
		public byte[] getEncoded() {
			// Returns the array given to the constructor itself, not a copy.
			return bytes;
		}

		@Override
		public String getFormat() {
			return "plain";
		}

	}
}
