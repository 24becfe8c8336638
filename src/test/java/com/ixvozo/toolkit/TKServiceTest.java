package com.ixvozo.toolkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TKServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TKService> service;

	/**
	 * Queues the command, delivers that start intent to the same service instance, then runs the
	 * tasks it posted.
	 */
	private void send(int action, int subAction) {
		TKService.sendCommand(app, action, subAction, null);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean handled(int action) {
		// An action counts as handled when the service logged "action N" under the "toolkit" tag.
		return ShadowLog.getLogsForTag("toolkit").stream().anyMatch(l -> l.msg.equals("action " + action));
	}

	@Test
	public void actionsWaitForConnectAfterHandshake() {
		TKService.initialize(app);
		service = Robolectric.buildService(TKService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// the handshake scheduled the country check and nothing else
		assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		assertFalse(service.get().isReady());

		send(5000, 0);
		// Before the handshake the action is held, not handled.
		assertFalse(handled(5000));
		send(1000, 1002); // EULA accepted
		assertTrue(service.get().isReady());
		send(5000, 0);
		assertTrue(handled(5000));
	}

	@Test
	public void firstMessageOtherThanTheHandshakeStartsTheServiceOnce() {
		// a service started anew by the EULA's connect
		TKService.sendCommand(app, 1000, 1002, null);
		service = Robolectric.buildService(TKService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.get().isReady());
		send(5000, 0);
		send(5000, 0);
		// Two actions on a service started without the handshake log "wrong order" only once, and
		// the action is still handled.
		assertEquals(1, ShadowLog.getLogsForTag("toolkit").stream().filter(l -> l.msg.equals("wrong order")).count());
		assertTrue(handled(5000));
	}
}
