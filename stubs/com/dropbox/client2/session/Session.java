package com.dropbox.client2.session;

/** Stand-in for the retired Dropbox SDK 1.x (see com.dropbox.client2.DropboxAPI): a session and its access types. */
public interface Session {
    enum AccessType { DROPBOX, APP_FOLDER }
}
