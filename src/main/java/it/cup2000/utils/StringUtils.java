package it.cup2000.utils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Static helpers on strings and on their collections.
 */
public final class StringUtils
{
	private StringUtils()
	{ // per utility statiche
	}

	/**
	 * True when the string is not null and holds a non-whitespace character.
	 */
	public static boolean hasText(String str)
	{
		return str != null && str.trim().length() > 0;
	}

	/**
	 * True when the string is not null and not empty.
	 */
	public static boolean hasLength(String str)
	{
		return str != null && str.length() > 0;
	}

	/**
	 * The elements joined with ","; "" for a null or empty array.
	 */
	public static String arrayToCommaDelimitedString(Object[] arr)
	{
		StringBuilder sb = new StringBuilder();
		if (arr != null)
		{
			for (int i = 0; i < arr.length; i++)
			{
				if (i > 0)
					sb.append(',');
				sb.append(arr[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Each element as prefix+element+suffix, joined by delim.
	 */
	public static String collectionToDelimitedString(Collection<?> coll, String delim, String prefix, String suffix)
	{
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = coll.iterator(); it.hasNext();)
		{
			sb.append(prefix).append(it.next()).append(suffix);
			if (it.hasNext())
				sb.append(delim);
		}
		return sb.toString();
	}
}
