package com.ixvozo.toolkit.license2;

/**
 * Both verdicts start null; info starts at LicenseInfo defaults.
 */
public class LicenseRecord {
	public LicenseCheckVerdict primary;
	public LicenseCheckVerdict secondary;
	public String text = "";
	public LicenseInfo info = new LicenseInfo();
}
