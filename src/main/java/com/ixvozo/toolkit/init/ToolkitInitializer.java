package com.ixvozo.toolkit.init;

import android.content.Context;

/**
 * One-time toolkit setup at process start. The toolkit's service is started by
 * TKService.initialize; nothing else needs setting up.
 */
public class ToolkitInitializer {
	/**
	 * This does nothing, so repeated calls have no effect.
	 */
	public static void initialize(Context context) {
	}
}
