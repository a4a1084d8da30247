/*
 * Shared string constants; the private constructor prevents creating instances.
 */
package it.cup2000;

public class Constants {
	private Constants() {
		super();
	}

	/**
	 * Separator between fields.
	 */
	public static final String FIELD_SEPARATOR = "_";
	
	public static final String DEFAULT_ENCODING = "UTF-8";

}
