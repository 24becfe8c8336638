package com.dropbox.client2.exception;

/** Stand-in for the retired Dropbox SDK 1.x: any failure of a call; a missing path says "404". */
public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
