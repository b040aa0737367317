package com.landadex.r4.engine;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class Utils {
	private static final Random RANDOM = new Random();

	/**
	 * The lower-case hex MD5 digest of the text's UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new random id; callers try again while it is taken.
	 */
	public static String generateRandom() {
		return Long.toHexString(RANDOM.nextLong());
	}
}
