package com.ixvozo.vault.avgserver;

/**
 * Model for a server response, having status and body.
 * 
 */
public class ServerResponse {
	public ServerResponse() {

	}

	/**
	 * Fields are public and mutable; nothing here checks them for null.
	 */
	public ServerResponse(String status, String body) {
		this.status = status;
		this.body = body;
	}

	public String status;
	public String body;
}
