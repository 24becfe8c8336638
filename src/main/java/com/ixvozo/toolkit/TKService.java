package com.ixvozo.toolkit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.ixvozo.toolkit.geo.CountryGuard;
import com.ixvozo.toolkit.logging.ErrorLogger;

/**
 * The toolkit's service. Commands arrive as start intents whose extras ("__SAC" action, "__SAC2"
 * sub-action and the caller's extras) are handed to a ServiceHandler on the service's looper.
 */
public class TKService extends Service implements ITKSvc {
	private ServiceHandler handler;
	private boolean ready = false;

	/**
	 * Starts the service with the 1000/1001 handshake.
	 */
	public static void initialize(Context context) {
		// Sub-action 1001 is the handshake, so this start alone does not make isReady true.
		sendCommand(context, 1000, 1001, null);
	}

	public static void sendCommand(Context context, int action, int subAction, Bundle extras) {
		Intent intent = new Intent(context, TKService.class);
		// Extras go in first, so any "__SAC" or "__SAC2" key the caller passes is overwritten by
		// action and subAction.
		if (extras != null)
			intent.putExtras(extras);
		intent.putExtra("__SAC", action);
		intent.putExtra("__SAC2", subAction);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new ServiceHandler(this, getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Commands run one at a time on the main looper, in arrival order. START_NOT_STICKY means
		// a killed service is not restarted with a null intent.
		handler.obtainMessage(0, intent.getExtras()).sendToTarget();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	public void onFirstMessage() {
		CountryGuard.scheduleCountryCheck(this);
	}

	/**
	 * A client connected (1000 with a sub-action other than the handshake, e.g. 1002 once the
	 * EULA is accepted): from now on all actions are dispatched.
	 */
	public void onConnect(Bundle b) {
		// Nothing here sets it back to false, so readiness lasts as long as this service instance.
		ready = true;
	}

	public void handleAction(Bundle b, int action) {
		ErrorLogger.logMessage("action " + action);
	}

	public boolean isReady() {
		return ready;
	}
}
