/*
 * Contract for processing an intent within a given context.
 */
package com.ixvozo.vault;

import android.content.Context;
import android.content.Intent;

public interface IntentHandler {
	void handleIntent(Context context, Intent intent);
}
