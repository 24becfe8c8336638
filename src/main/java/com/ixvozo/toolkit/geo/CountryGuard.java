/*
 * Reads the lowercased network country code from the telephony service. isInChina only tests it
 * against "cn". scheduleCountryCheck posts a CountryCheckTask to the main looper, which then calls
 * blockRestrictedCountry with the same service to show a toast and end the process on a listed
 * country.
 */
package com.ixvozo.toolkit.geo;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.ixvozo.toolkit.logging.ErrorLogger;

public class CountryGuard {
	
	public static boolean isInChina(Context context){
		boolean result = false;
		try {
			// Any exception in the lookup is logged and leaves result false.
			String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toLowerCase();
			if (TextUtils.isEmpty(iso) == false) {
				// 1: China - CN
				result = "cn".equals(iso);
			}
		}
		catch (Exception e) { 
			ErrorLogger.logException(e);
		}
		return result;
	}
	
	public static void scheduleCountryCheck(Service s) {
		try {
			// Run the country check on the main thread after five seconds
			new Handler(Looper.getMainLooper()).postDelayed(new CountryCheckTask(s), 5000);
		}
		catch (Exception ex){
			ErrorLogger.logException(ex);
		}		
	}

	static void blockRestrictedCountry(Service s) {
		// Countries, two-Letter ISO 3166-1
		// 1: Cuba - CU
		// 2: Iran - IR
		// 3: North Korea - KP
		// 4: Sudan - SD
		// 5: Syria - SY
		String[] ccListToCheck = { "cu", "ir", "kp", "sy", "sd" };
		
		String iso = null;
		try {
			// If this throws, iso stays null and the check below skips all comparisons.
			iso = ((TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toLowerCase();
		}
		catch (Exception e) { 
			ErrorLogger.logMessage("Fail on starting TelephonyManager. Error: " + e.getMessage());
		}
		
		if (TextUtils.isEmpty(iso) == false) {
			for (int i = 0; i < ccListToCheck.length; i++) {
				if (iso.equals(ccListToCheck[i])) {
					Toast.makeText(s.getApplicationContext(), "AVG Mobilation AntiVirus is not supported in the following countries:\nCuba, Iran, North Korea, Sudan, and Syria.", Toast.LENGTH_LONG).show();
					try {
						Thread.sleep(1000);
						
						// After the one-second pause the service stops and its own process is
						// killed, so the break is reached only if this fails.
						s.stopSelf();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					catch (Exception ex){
						ErrorLogger.logException(ex);
					}		
					break;
				}
			}
		}
	}
		
}
