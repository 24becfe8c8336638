package com.ixvozo.vault.item2;

/**
 * ItemDataType represents different types of item data type handled by Vault.
 * 
 * Each new data type must be inserted here.
 *
 */
public enum ItemDataType {
	
	/**
	 * Representation of credit-card data type.
	 */
	CREDITCARD,
	
	/**
	 * Representation of note data type.
	 */
	NOTE,

	/**
	 * Representation of picture data type.
	 */
	PICTURE,
	
	/**
	 * Representation of login data type.
	 */
	LOGIN,
	
	/**
	 * Representation of item data type used as fallback when we hit unknown data type.
	 */
	OTHER,
	
	/**
	 * Representation of ID data type.
	 */
	ID
}
