package it.cup2000;

import it.cup2000.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Utility methods for Java.
 */
public final class Utilities {
	private static Logger logger = Logger.getLogger(Utilities.class.getName());

	private Utilities() {
	}


	/**
	 * Creates a SHA-1 hash for the content of an array of input streams.
	 * 
	 * @param value
	 *            the input streams
	 * @return a String representing in hexadecimal the sha1 hashed value, if
	 *         error occurs during hashing operation null is returned.
	 */
	public static String getSHA1Hash(InputStream[] value) {
		try {
			// Read errors give null, not an exception.
			return getHash(IOUtils.toByteArray(value), "SHA-1");
		} catch (IOException e) {
			logger.error("getSHA1Hash " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Creates a SHA-1 hash.
	 * 
	 * @param value
	 *            a String
	 * @return a String representing in hexadecimal the sha1 hashed value
	 */
	public static String getSHA1Hash(String value) {
		return getHash(value, "SHA-1");
	}

	/**
	 * Creates a MD5 hash.
	 * 
	 * @param value
	 *            a String
	 * @return a String representing in hexadecimal the md5 hashed value
	 */
	public static String getMD5Hash(String value) {
		return getHash(value, "MD5");
	}

	/**
	 * Creates a SHA-1 hash given an array of bytes.
	 * 
	 * @param value
	 *            a byte array
	 * @return a String representing in hexadecimal the sha1 hashed value
	 */
	public static String getSHA1Hash(byte[] value) {
		return getHash(value, "SHA-1");
	}

	/**
	 * Creates a MD5 hash given an array of bytes.
	 * 
	 * @param value
	 *            a byte array
	 * @return a String representing in hexadecimal the md5 hashed value
	 */
	public static String getMD5Hash(byte[] value) {
		return getHash(value, "MD5");
	}

	public static String getHash(String value, String algorithmType) {
		try {
			// UTF-8 bytes make the hash independent of the platform charset.
			return getHash(value.getBytes("UTF-8"), algorithmType);
		} catch (UnsupportedEncodingException e) {
			logger.debug("getHash " + algorithmType, e);
			return null;
		}
	}

	/**
	 * Any failure, unknown algorithm included, is logged at debug level only and returns null.
	 * Output is uppercase hex: 40 characters for SHA-1, 32 for MD5.
	 */
	public static String getHash(byte[] value, String algorithmType) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance(algorithmType);
			algorithm.reset();
			algorithm.update(value);

			StringBuilder hexString = new StringBuilder();
			byte[] digest = algorithm.digest();
			for (byte digestItem : digest) {
				// The mask drops sign extension: byte -1 becomes "FF", not "ffffffff". pad turns
				// 0x0A into "0A".
				hexString.append(pad(Integer.toHexString(0xFF & digestItem), 2)
						.toUpperCase());
			}

			return hexString.toString();
		} catch (Exception e) {
			logger.debug("getHash " + algorithmType, e);
			return null;
		}
	}

	/**
	 * Left-pads a string with '0' characters up to the given length.
	 * 
	 * @param i
	 *            the string to pad.
	 * @param l
	 *            desired string length
	 * @return String the padded string
	 */
	private static String pad(String i, int l) {
		while (i.length() < l) {
			i = '0' + i;
		}
		return i;
	}



	private static Random random = new java.security.SecureRandom();

	public static String generateUniqueId(int maxLen) {
		// Same length limits as the prefixed form, with an empty prefix.
		return generateUniqueId("", maxLen);
	}


	/**
	 * Returns a string stack trace for a {@link Throwable}.
	 * 
	 * @param t
	 *            may be <code>null</code>
	 * @return non-<code>null</code> string stack trace value
	 */
	public static String getStackTrace(final Throwable t) {
		if (t == null) {
			// A null throwable gives the literal text "null".
			return "null";
		}

		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		// The message comes first; the printed trace usually repeats it in its first line.
		return t.getMessage() + "\n" + writer.toString();
	}

	/**
	 * Returns a unique alphanumeric id starting with the given prefix and at
	 * most maxLen characters long.
	 * 
	 * @throws RuntimeException
	 *             if NoSuchAlgorithmException occurs.
	 * @return String the generated id
	 */
	public static String generateUniqueId(String prefix, int maxLen) {
		Assertion.checkNull(prefix, "prefix");
		// The prefix must be shorter than maxLen - 6. With maxLen 10, the prefix can be at most 3
		// characters.
		Assertion
				.check(prefix.length() < maxLen - 6,
						"prefix is too long for this maxLen, min maxLegth is 6");

		int randomLen = maxLen - prefix.length();
		byte[] myRandom = new byte[randomLen];
		random.nextBytes(myRandom);

		MessageDigest digest = null;

		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae);
		}

		// Whatever the number of random bytes, the MD5 digest leaves 16 bytes, so at most 32 hex
		// characters follow the prefix. Prefix "ID" with maxLen 50 gives only 34 characters.
		myRandom = digest.digest(myRandom);


		StringBuilder rnd = new StringBuilder();
		rnd.append(prefix);
		// Each byte gives its high nibble and then its low nibble. Stopping at maxLen lets odd
		// lengths end after a high nibble. Prefix "ID" with maxLen 7 gives 5 hex characters.
		for (int i = 0; i < 16 && rnd.length() < maxLen; i++) {

			byte hi = (byte) ((myRandom[i] & 0xF0) >> 4);
			byte low = (byte) (myRandom[i] & 0x0F);

			// Nibble to uppercase hex digit: 11 becomes 'B'.
			rnd.append((hi < 10 ? (char) ('0' + hi) : (char) ('A' + hi - 10)));
			if (rnd.length() < maxLen)
				rnd.append((low < 10 ? (char) ('0' + low) : (char) ('A' + low
						- 10)));

		}

		return rnd.toString();

	}
}
