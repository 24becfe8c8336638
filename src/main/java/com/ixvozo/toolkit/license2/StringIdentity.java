package com.ixvozo.toolkit.license2;

public class StringIdentity {
	/**
	 * Returns the input unchanged, null included.
	 */
	public static String passThrough(String input) {
		String result = input;
		
		return result;
	}
}
