package com.ixvozo.toolkit;

import android.os.Binder;

/**
 * Holds a strong reference to the service for as long as the binder lives.
 */
public class ServiceBinder extends Binder implements BinderService {
	private ITKSvc service;

	public ServiceBinder(ITKSvc s) {
		service = s;
	}
}
