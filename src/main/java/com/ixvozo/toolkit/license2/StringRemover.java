package com.ixvozo.toolkit.license2;

public class StringRemover {

	/**
	 * removes string range
	 * @param s string to remove range from
	 * @param i first char index to remove
	 * @param l length of range to remove
	 * @return string with range removed
	 */
	public static String removeRange(
			String s, final int i, final int l) 
	{
		// Throws StringIndexOutOfBoundsException if i is negative or past the end; a range running
		// past the end is cut at the end.
		return new StringBuffer(s).delete(i, i+l).toString();
	}
}
