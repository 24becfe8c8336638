package com.ixvozo.toolkit.license2;

/**
 * Checked exception carrying a numeric failure code; the parser uses 0x3 for a prefix that cannot
 * be cut.
 */
public class LicenseException extends Exception {
	final long code;
	
	public LicenseException(long code) {
		this.code = code;
	}
}
