package it.cup2000;

/**
 * Base64 text of bytes and back, through java.util.Base64.
 */
public final class Base64 {
	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s.replaceAll("[^A-Za-z0-9+/=]", ""));
	}
}
