package com.ixvozo.vault.lock;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One failed unlock: when, where (location text) and the front camera's picture; location and
 * picture are null where the device gave none.
 */
public class BreachAttempt {
	public Date date;
	public String location;
	public Bitmap picture;
}
