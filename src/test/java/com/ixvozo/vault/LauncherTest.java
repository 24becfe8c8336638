package com.ixvozo.vault;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherReachesFirstScreenWithManagersBuilt() throws Exception {
		AVGWalletApplication app = (AVGWalletApplication) RuntimeEnvironment.getApplication();
		// With no vault state, this follows the first-run route. The screen it ends on must be a
		// live AVGWalletActivity that shows its content.
		Activity screen = AppLauncher.launch();

		assertNotNull(app.getWalletManager());
		assertNotNull(app.getSettingsManager());
		assertNotNull(app.getAnalyticsTracker());
		assertTrue(screen instanceof AVGWalletActivity);
		assertFalse(screen.isFinishing());
		assertTrue(((AVGWalletActivity) screen).getContentView().isShown());
	}
}
