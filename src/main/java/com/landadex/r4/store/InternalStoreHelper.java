package com.landadex.r4.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File access and verification codes for {@link InternalStore}.
 */
public class InternalStoreHelper {

	/**
	 * The file's text, or null when it does not exist or cannot be read.
	 */
	public static String ReadFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes the text over the file; false when it cannot.
	 */
	public static boolean WriteFile(File file, String data) {
		try {
			Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A six-digit code taken from the email, so the same email always gives the same code.
	 */
	public static String generate_verification_code(String email) {
		return String.format("%06d", Math.floorMod(email.hashCode(), 1000000));
	}
}
