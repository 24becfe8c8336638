package com.ixvozo.toolkit;

import android.os.Bundle;

/**
 * The service side of the command protocol that ServiceHandler dispatches to.
 */
public interface ITKSvc {
	void onFirstMessage();

	void onConnect(Bundle b);

	void handleAction(Bundle b, int action);

	/**
	 * In TKService this stays false until onConnect has run.
	 */
	boolean isReady();
}
