/*
 * Static argument guards: each check method throws IllegalArgumentException with the caller's
 * message when its condition fails, and checkEmpty is built on check and isEmpty, which treat null
 * and zero-length strings alike.
 */
package it.cup2000;

/**
 * Argument checks that throw IllegalArgumentException with the given message.
 */
public final class Assertion {
	private Assertion() {
	}

	public static void checkNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void check(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkEmpty(String value, String message) {
		check(!isEmpty(value), message);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
