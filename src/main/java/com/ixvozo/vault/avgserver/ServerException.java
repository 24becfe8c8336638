package com.ixvozo.vault.avgserver;

/**
 * Exception class identifying exceptional responses from the account server.
 * Contains a ServerResponse object, with its status and body serving as the
 * exception message.
 * 
 */
public class ServerException extends Exception {
	private final ServerResponse response;

	public ServerException(ServerResponse response) {
		// The message joins status and body with a colon, e.g. "Failure:reason".
		super(response.status + ":" + response.body);
		this.response = response;
	}

	public String getStatus() {
		return this.response.status;
	}
}
