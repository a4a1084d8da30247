/*
 * Lists the four ordering comparisons for range searches.
 */
package it.cup2000;

public enum RangeSearchEnum {
	/** >. */ GREATER_THAN,
    /** >=. */ GREATER_THAN_OR_EQUAL,
    /** <. */ LESS_THAN,
    /** <=. */ LESS_THAN_OR_EQUAL
}
