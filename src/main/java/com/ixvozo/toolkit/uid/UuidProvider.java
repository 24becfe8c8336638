package com.ixvozo.toolkit.uid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id per installation: a random UUID made on first use and kept in the app's preferences.
 */
public class UuidProvider {
	private final SharedPreferences prefs;

	public UuidProvider(Context context) {
		prefs = context.getSharedPreferences("toolkit_uid", Context.MODE_PRIVATE);
	}

	public String getUuid() {
		// The lock is on the class, so two instances cannot both create a UUID for the same
		// preferences.
		synchronized (UuidProvider.class) {
			String uuid = prefs.getString("uuid", null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is returned.
				prefs.edit().putString("uuid", uuid).commit();
			}
			return uuid;
		}
	}
}
