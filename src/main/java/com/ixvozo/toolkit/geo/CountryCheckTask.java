/*
 * Runnable that, when run, performs the restricted-country check against its service.
 */
package com.ixvozo.toolkit.geo;

import android.app.Service;

final class CountryCheckTask extends ServiceTask {

	CountryCheckTask(Service s) {
		super(s);	
	}

	@Override
	public void run() {
		CountryGuard.blockRestrictedCountry(service);
	}
}
