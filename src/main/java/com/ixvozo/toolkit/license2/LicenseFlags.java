package com.ixvozo.toolkit.license2;

public class LicenseFlags {
	public boolean checked;
	public boolean valid;
	public boolean expired;
	public boolean inUse;
	public boolean verified;
	
	/**
	 * Package-private, unlike the other flags.
	 */
	FeatureVersion source;
}
