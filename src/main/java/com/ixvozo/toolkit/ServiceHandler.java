package com.ixvozo.toolkit;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvozo.toolkit.logging.ErrorLogger;

import java.lang.ref.WeakReference;

public class ServiceHandler extends Handler {
	/**
	 * Weak, so a pending message does not keep the service alive; messages arriving after it is
	 * collected are dropped.
	 */
	WeakReference serviceRef;
	boolean handshakeDone = false;

	public ServiceHandler(ITKSvc s, Looper looper) {
		super(looper);

		serviceRef = new WeakReference(s);
	}

	public void handleMessage(Message msg) {
		ITKSvc service = (ITKSvc) serviceRef.get();

		if (service != null) {
			Bundle b = null;
			// Stays -2 when the message is null or reading its bundle throws.
			int servAct = -2; // invalid;

			if (msg != null) {
				try {
					b = (Bundle) msg.obj;

					if (b == null)
						return;

					servAct = b.getInt("__SAC", -1);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}

			// Until the handshake is done, the first message gets this check.
			if (!handshakeDone) // the first message is expected to be the handshake
			{
				if (servAct == 1000
						&& b.getInt("__SAC2", -1) == 1001) {
					service.onFirstMessage();
					handshakeDone = true;
					return;
				} else {
					// A first message other than the handshake still starts the service, is
					// logged, and then goes on to normal dispatch.
					if (servAct != 1000
							|| b.getInt("__SAC2", -1) != 1001) {
						ErrorLogger.logError("wrong order");
						service.onFirstMessage();
						handshakeDone = true;
					}
				}
			}

			switch (servAct) {
			case 1000:
				service.onConnect(b);
				break;
			case -1: // bundle without an action key
				ErrorLogger.logError("bad message: " + ((msg == null) ? "null" : msg.toString()));
				break;
			// These two actions run even before the service reports ready.
			case 7000:
			case 19000:
				service.handleAction(b, servAct);
				break;
			// Other actions are dropped silently until isReady returns true.
			default:
				if (service.isReady())
					service.handleAction(b, servAct);
			}
		}
	}
}
