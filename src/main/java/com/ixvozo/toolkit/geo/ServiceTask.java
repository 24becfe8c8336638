/*
 * Runnable base holding a service for subclasses to use in run().
 */
package com.ixvozo.toolkit.geo;

import android.app.Service;

abstract class ServiceTask implements Runnable {
	protected Service service;

	public ServiceTask(Service s) {
		service = s;
	}
}
