package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.example.host.AppActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AdServer;

/** What every test shares: the ad-server stand-in, and waiting while the SDK's threads work. */
public abstract class Host {
	protected AdServer server;
	protected ActivityController<AppActivity> app;
	protected AppActivity activity;

	/**
	 * Each test gets a fresh server and a host activity that has already been through setup.
	 */
	@Before
	public void startServer() throws Exception {
		server = AdServer.start();
		app = Robolectric.buildActivity(AppActivity.class).setup();
		activity = app.get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper (where the SDK posts its callbacks) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Every wait gives up after 20 s. The condition is polled every 20 ms, with the main
		// looper drained between polls so results posted from background threads run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more drain after the condition holds, so callbacks queued alongside the one that
		// satisfied it have run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on, for the SDK's delayed work. */
	public static void advance(long millis) {
		// Unlike waitFor, this moves the looper's clock rather than wall time. Tasks delayed up to
		// millis run; background threads are not waited on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void waitForRequest(String call) {
		waitFor(call + " request", () -> !server.received(call).isEmpty());
	}

	protected AdServer.Request last(String call) {
		// Waiting first means a missing request fails with a timeout message rather than an index
		// error on an empty list.
		waitForRequest(call);
		java.util.List<AdServer.Request> requests = server.received(call);
		return requests.get(requests.size() - 1);
	}

	protected void initLorraVio(AdType preload) {
		Outcome outcome = new Outcome();
		LorraVio.getInstance(activity).init(outcome, preload);
		// Each helper uses its own Outcome, so a count of 1 belongs to this call. A failed init
		// leaves it waiting until the 20 s timeout.
		waitFor("LorraVio init", () -> outcome.successes == 1);
	}

	protected void initLorraVioSDK() {
		Outcome outcome = new Outcome();
		LorraVioSDK.getInstance(activity).init(outcome);
		waitFor("LorraVioSDK init", () -> outcome.successes == 1);
	}

	/** The next screen that the app was asked to start, or null. */
	public static Intent nextStarted() {
		// The looper is drained first so startActivity calls posted to it are recorded. Each
		// intent is returned only once.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the next screen that the app is asked to start. */
	public static Intent awaitStarted() {
		// A one-element array lets the lambda keep the intent it took, since nextStarted consumes
		// it.
		Intent[] started = new Intent[1];
		waitFor("a started screen", () -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	/** The first view of that type in the tree, depth first. */
	public static <T extends View> T find(View root, Class<T> type) {
		// The root itself is checked before its children.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Records which of a listener's outcomes came. */
	public static class Outcome implements LorraVio.initFinishListener, LorraVioSDK.initFinishListener {
		/**
		 * These are volatile because the listener may be called off the test thread while waitFor
		 * reads the counts.
		 */
		public volatile int successes;
		public volatile int failures;

		public void onSuccess() {
			successes++;
		}

		public void onFail() {
			failures++;
		}
	}
}
