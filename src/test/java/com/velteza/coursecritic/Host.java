/*
 * Runs the app's network and service side inside Robolectric tests: a ContentServer started once
 * for the whole run, the system properties that point the app at it, and helpers that run
 * GolfService by hand and idle the main looper until background work ends. runService and waitFor
 * are what the other helpers build on, and every wait goes through waitFor's 60-second deadline.
 * The nested shadows replace platform parts that Robolectric lacks or models differently: sandbox
 * intent checks, the XML reader, ResultReceiver delivery and Activity's managed cursors.
 */
package com.velteza.coursecritic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.stub.ContentServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.xml.sax.XMLReader;

/**
 * The host's part under Robolectric: the server replacement, the services the app starts, the
 * main looper.
 */
public final class Host {
	/**
	 * Shared by every test in the run. Once started it stays up, so tests that check submissions
	 * count from the size they saw first.
	 */
	private static ContentServer sServer;

	/** The server replacement, started once on a free port, with the app's settings pointing at it. */
	public static synchronized ContentServer server() throws IOException {
		// Port 0 lets the server take any free port. The properties are set only on this first
		// start, so later calls return the same server and address.
		if (sServer == null) {
			sServer = ContentServer.start(0);
			pointAt(sServer.getBaseUrl());
		}
		return sServer;
	}

	/** Points the app at a server; TwitterHandler and FacebookHandler read theirs once. */
	public static void pointAt(String base) {
		System.setProperty("coursecritic.server", base);
		System.setProperty("twitter.search", base + "twitter/search.json?");
		System.setProperty("facebook.graph", base + "facebook/");
	}

	/** Runs a request while the server is down; it comes back on the same address after. */
	public static void serverDown(Runnable request) throws IOException {
		// server() makes sure a server exists and gives the port to restart on. Reusing that port
		// keeps the base URL already in the system properties valid, because pointAt is not called
		// again.
		int port = server().getPort();
		sServer.stop();
		try {
			request.run();
		} finally {
			// The restart sits in finally, so a request that throws still leaves the server up for
			// the tests after it.
			sServer = ContentServer.start(port);
		}
	}

	/** Runs the app's startup, as SplashActivity asks for it. */
	public static void startup() throws IOException {
		server();
		Context app = RuntimeEnvironment.getApplication();
		runService(new Intent(GolfService.ACTION_STARTUP, null, app, GolfService.class));
	}

	/** Runs every service the app started, as the system would, until none is left. */
	public static void runStartedServices() {
		Intent intent;
		// The queue is read again on each pass, so services started while another one runs are run
		// too.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(intent);
		}
	}

	public static void runService(Intent intent) {
		// startCommand(0, 1) passes no flags and start id 1. The service is destroyed only after
		// it has stopped itself, and the last idle delivers whatever it posted to the main looper.
		final ServiceController<GolfService> service = Robolectric.buildService(GolfService.class, intent)
				.create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		idle();
	}

	/** Idles the main looper until the condition holds (background work such as AsyncTasks). */
	public static void waitFor(BooleanSupplier done) {
		// The condition is checked after each idle and before the deadline test, so one that turns
		// true in the last round still passes. The 20 ms sleep gives background threads time
		// between rounds.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ActivityGroup start its embedded activities under Robolectric (see shared NOTES). */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Because no intent is ever treated as a sandbox activity, every start takes the
			// ordinary path.
			return false;
		}
	}

	/** android.util.Xml's native Expat reader is not in Robolectric: the JDK's SAX parser serves. */
	@Implements(android.util.Xml.class)
	public static class ShadowXml {
		@Implementation
		protected static XMLReader newXMLReader() throws Exception {
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			// The parser is namespace-aware, so content handlers receive namespace URIs and local
			// names.
			factory.setNamespaceAware(true);
			return factory.newSAXParser().getXMLReader();
		}
	}

	/**
	 * Android posts a ResultReceiver's results to its handler; Robolectric's own shadow calls the
	 * receiver at once, on the sender's thread.
	 */
	@Implements(ResultReceiver.class)
	public static class ShadowPostingResultReceiver {
		@RealObject
		private ResultReceiver mReal;

		@Implementation
		protected void send(final int resultCode, final Bundle resultData) {
			// This reads the handler the receiver was built with, so any receiver sent to must
			// have one, because post is called on it directly. onReceiveResult then runs later on
			// that handler's looper, and tests must idle that looper to see it.
			Handler handler = ReflectionHelpers.getField(mReal, "mHandler");
			handler.post(() -> ReflectionHelpers.callInstanceMethod(mReal, "onReceiveResult",
					ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData)));
		}
	}

	/**
	 * Lets android.app.Activity manage its cursors as on a device, deactivated on stop and
	 * requeried on restart; Robolectric's own shadow only keeps them in a list. Named in the
	 * @Config of the tests that need it.
	 */
	@Implements(Activity.class)
	public static class ShadowManagingActivity extends ShadowActivity {
		@Implementation
		protected void startManagingCursor(Cursor c) {
			super.startManagingCursor(c);
			// super keeps Robolectric's list. The direct reflector then runs Activity's own
			// method, which this shadow would otherwise intercept, so the cursor also joins the
			// list that stop and restart act on.
			Reflector.reflector(Direct.class, realActivity).startManagingCursor(c);
		}

		@Implementation
		protected void stopManagingCursor(Cursor c) {
			super.stopManagingCursor(c);
			Reflector.reflector(Direct.class, realActivity).stopManagingCursor(c);
		}

		@ForType(value = Activity.class, direct = true)
		interface Direct {
			void startManagingCursor(Cursor c);

			void stopManagingCursor(Cursor c);
		}
	}
}
