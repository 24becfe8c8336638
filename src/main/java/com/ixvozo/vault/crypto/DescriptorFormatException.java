/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.ixvozo.vault.crypto;

public class DescriptorFormatException extends Exception {
	
	public DescriptorFormatException() {
	}
	
	public DescriptorFormatException(String detailMessage) {
		super(detailMessage);
	}
}
