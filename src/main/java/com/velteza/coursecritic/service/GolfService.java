/*
 * Runs queued background work for the app: each intent names one action, whose extras are read
 * here and passed to a shared CourseCritic object that talks to the server and the local database.
 * onCreate builds the HTTP client, the database helper and that CourseCritic once, and onDestroy
 * releases them. onHandleIntent wraps every action in the same status protocol for an optional
 * ResultReceiver: RUNNING first, then FINISHED or ERROR. The startup action compares local and
 * server content versions and downloads everything when the server is newer or the local tables
 * are empty.
 */
package com.velteza.coursecritic.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.golf.CourseCritic;
import com.velteza.coursecritic.provider.GolfDatabase;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Callers start it with an ACTION_* intent and may attach a ResultReceiver under
 * EXTRA_STATUS_RECEIVER to learn the outcome.
 */
public class GolfService extends IntentService {
	/**
	 * Result codes sent to the ResultReceiver; ERROR carries the thrown exception under
	 * EXTRA_EXCEPTION.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISHED = 3;

	public static final String ACTION_STARTUP = "com.velteza.coursecritic.action.STARTUP";
	public static final String ACTION_SEARCH = "com.velteza.coursecritic.action.SEARCH";
	public static final String ACTION_RATE = "com.velteza.coursecritic.action.RATE";
	public static final String ACTION_COMMENT = "com.velteza.coursecritic.action.COMMENT";
	public static final String ACTION_SYNC_SOCIAL = "com.velteza.coursecritic.action.SYNC_SOCIAL";
	public static final String ACTION_PANELIST_REQUEST = "com.velteza.coursecritic.action.PANELIST_REQUEST";
	public static final String ACTION_FEEDBACK = "com.velteza.coursecritic.action.FEEDBACK";

	public static final String EXTRA_CITY = "com.velteza.coursecritic.extra.CITY";
	public static final String EXTRA_STATE = "com.velteza.coursecritic.extra.STATE";
	public static final String EXTRA_ZIPCODE = "com.velteza.coursecritic.extra.ZIPCODE";
	public static final String EXTRA_FACILITY = "com.velteza.coursecritic.extra.NAME";
	public static final String EXTRA_EMAIL = "com.velteza.coursecritic.extra.EMAIL";
	public static final String EXTRA_FIRST_NAME = "com.velteza.coursecritic.extra.FIRST_NAME";
	public static final String EXTRA_LAST_NAME = "com.velteza.coursecritic.extra.LAST_NAME";
	public static final String EXTRA_SUBSCRIBER = "com.velteza.coursecritic.extra.SUBSCRIBER";
	public static final String EXTRA_RATING = "com.velteza.coursecritic.extra.RATING";
	public static final String EXTRA_MESSAGE = "com.velteza.coursecritic.extra.MESSAGE";
	public static final String EXTRA_EXCEPTION = "com.velteza.coursecritic.extra.EXCEPTION";
	public static final String EXTRA_STATUS_RECEIVER = "com.velteza.coursecritic.extra.STATUS_RECEIVER";
	
	private static final String TAG = "GolfService";
	private static final String USER_AGENT_STRING = "android/coursecritic";
	
	/**
	 * Shared by every intent handled while the service lives; IntentService handles intents one at
	 * a time on a single worker thread.
	 */
	private HttpClient mHttpClient;
	private GolfDatabase mDatabase;
	private CourseCritic mCourseCritic;
	
	public GolfService() {
		super("GolfService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

        // Get our database & http client connections ready
		mHttpClient = getHttpClient(this);
		mDatabase = new GolfDatabase(this);
		// One HTTP client and one writable database serve every intent for the service's lifetime;
		// onDestroy shuts down the client's connections and closes the database.
		mCourseCritic = new CourseCritic(mHttpClient, mDatabase.getWritableDatabase());
		
		Log.i(TAG, "Service created");
	}
	
	@Override
	public void onDestroy() {
		// Releases pooled connections before the database closes and the base class finishes.
		mHttpClient.getConnectionManager().shutdown();
		mDatabase.close();
		
		Log.i(TAG, "Service destroyed");
		
		super.onDestroy();
	}

	/**
	 * Sends RUNNING, runs the action, and then sends FINISHED; a false result is turned into an
	 * exception so it takes the same error path. For example, an intent with an unknown action
	 * leaves executeIntent returning false, so the receiver gets STATUS_ERROR. Without a receiver,
	 * failures are only logged.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Pull out intent extras for status-reporting
		ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);

		try {
			// Report to receiver that execution is starting
			if (receiver != null)
				receiver.send(STATUS_RUNNING, Bundle.EMPTY);
			
			// Execute actual action
			if (!executeIntent(intent, receiver))
				throw new Exception("CC Failure on " + intent);
			
			// Notify caller that operation is successfully finished
			if (receiver != null)
				receiver.send(STATUS_FINISHED, Bundle.EMPTY);
			
		} catch (Exception e) {
			Log.e(TAG, "Failed: " + intent, e);
			// Notify caller that update has failed
			if (receiver != null) {
				Bundle data = new Bundle();
				// The exception travels inside the Bundle, so the caller can inspect the cause on
				// its side.
				data.putSerializable(EXTRA_EXCEPTION, e);
				receiver.send(STATUS_ERROR, data);
			}
		}
	}
	
	/**
	 * True only when both golf_course and ranking hold at least one row. Each query is limited to
	 * "1", so at most one row is read per table. A null cursor counts as no data.
	 */
	private boolean hasData() {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor c;
		boolean courseData = false;
		boolean rankData = false;
		
		c = db.query("golf_course", new String[] { "course_id" },
				null, null, null, null, null, "1");
		if (c != null) { 
			courseData = c.getCount() > 0;
			c.close();
		}
		
		c = db.query("ranking", new String[] { "ranking_id" },
				null, null, null, null, null, "1");
		if (c != null) { 
			rankData = c.getCount() > 0;
			c.close();
		}

		return courseData && rankData;
	}
	
	/**
	 * Maps the intent action to one CourseCritic call and returns its success flag. Any action not
	 * listed here leaves success false.
	 */
	private boolean executeIntent(Intent intent, ResultReceiver receiver) {
		String action = intent.getAction();
		boolean success = false;
		
		// Our basic "STARTUP" routine will kick off whatever is missing / needed,
		// and trigger the other routines prior to real use.
		if (ACTION_STARTUP.equals(action)) {
			// Check online version to see if "new stuff" is available and we need to reload
			if (mCourseCritic.updateContentVersion(this)) {
				// Read after updateContentVersion, which this code expects to have refreshed the
				// server version. If that call returns false, success stays false and the caller
				// receives STATUS_ERROR.
				int myVersion = CourseCritic.getLocalContentVersion(this);
				int endVersion = CourseCritic.getServerContentVersion(this);
				Log.i(TAG, "Local content v" + myVersion + ", Server content v" + endVersion);
				
				boolean hasData = hasData();
				if (!hasData)
					Log.i(TAG, "Data is missing");
				
				// For example, local v3 and server v4 fetch; local v4 and server v4 fetch only
				// when a table is empty.
				if ((endVersion > myVersion) || !hasData) {
					Log.i(TAG, "Fetching new content");
					
					// Update UI with text
					Bundle extras = new Bundle();
					// Second RUNNING message, this time carrying text the splash screen can show
					// during the long download.
					extras.putString(Intent.EXTRA_TEXT, getString(R.string.splash_progress_msg));
					if (receiver != null)
						receiver.send(STATUS_RUNNING, extras);

					// Download updates and apply latest local values once complete
					success = mCourseCritic.fetchAllCourses() && mCourseCritic.downloadAdContent(this);
					
					// The local version advances only after a full success, so a failed download
					// is retried on the next startup.
					if (success)
						CourseCritic.setLocalContentVersion(this, endVersion);
				}
				
				// Always try to send the pending requests
				mCourseCritic.executePendingRequests();
				// Once the version check passed, startup reports success even when the download
				// above failed.
				success = true;
			}
			
		} else if (ACTION_SEARCH.equals(action)) {
			String city = intent.getStringExtra(EXTRA_CITY);
			String state = intent.getStringExtra(EXTRA_STATE);
			String name = intent.getStringExtra(EXTRA_FACILITY);
			
			success = mCourseCritic.searchCourses(city, state, name);

		} else if (ACTION_RATE.equals(action)) {
			// The intent data must be a URI ending in a numeric id; for example, a URI ending in
			// /42 yields 42. A non-numeric segment throws, and onHandleIntent reports it as
			// STATUS_ERROR.
			long rateFac = ContentUris.parseId(intent.getData());
			float[] rating = intent.getFloatArrayExtra(EXTRA_RATING);
			String userName = intent.getStringExtra(EXTRA_EMAIL);

			success = mCourseCritic.submitRating(this, rateFac, rating, userName);
			
		} else if (ACTION_COMMENT.equals(action)) {
			long commentFac = ContentUris.parseId(intent.getData());
			String comment = intent.getStringExtra(EXTRA_MESSAGE);
			String userName = intent.getStringExtra(EXTRA_EMAIL);

			success = mCourseCritic.submitComment(this, commentFac, comment, userName);
			
		} else if (ACTION_SYNC_SOCIAL.equals(action)) {
			success = mCourseCritic.syncSocialFeeds(this);

		} else if (ACTION_PANELIST_REQUEST.equals(action)) {
			String firstName = intent.getStringExtra(EXTRA_FIRST_NAME);
			String lastName = intent.getStringExtra(EXTRA_LAST_NAME);
			String userName = intent.getStringExtra(EXTRA_EMAIL);

			success = mCourseCritic.submitPanelistRequest(this, firstName, lastName, userName);
			
		} else if (ACTION_FEEDBACK.equals(action)) {
			String feedback = intent.getStringExtra(EXTRA_MESSAGE);
			// Missing extra counts as not a subscriber.
			boolean isSubscriber = intent.getBooleanExtra(EXTRA_SUBSCRIBER, false);
			String zipCode = intent.getStringExtra(EXTRA_ZIPCODE);
			
			success = mCourseCritic.submitFeedback(this, isSubscriber, zipCode, feedback);
		}

		return success;	
	}
	
	/**
	 * Builds a client with 20-second connect and read timeouts, an 8192-byte socket buffer and the
	 * app's user agent. It supports plain http on port 80 and https on port 443. The thread-safe
	 * connection manager lets several threads share the one client.
	 */
	public static HttpClient getHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
	
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setUserAgent(params, USER_AGENT_STRING);
	
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(manager, params);
	}
}
