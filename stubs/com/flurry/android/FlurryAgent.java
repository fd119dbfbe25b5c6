// Stand-in for Flurry's analytics library, which is not served here: only what the app calls
// (session start/end and named events), each written to the log instead of being sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		// apiKey is ignored, and no session is started with Flurry.
		Log.i(TAG, "Session started: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "Session ended: " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "Event: " + eventId);
	}
}
