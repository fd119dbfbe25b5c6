// Stand-in for the Facebook Android SDK, a sign-in service whose dialog and Graph calls need
// Facebook's servers: only what the app calls (login, session token and expiry, a Graph post,
// logout). authorize() plays a user who accepts the login dialog; request() keeps each post in
// memory, where a test reads it with getPosts().
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Facebook {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	private static final String TAG = "Facebook";
	/** A granted session lasts two hours. */
	private static final long SESSION_MS = 2 * 60 * 60 * 1000L;

	private static final List<Bundle> sPosts = Collections.synchronizedList(new ArrayList<Bundle>());

	private String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * The user accepts the dialog: a new session is granted and the listener called at once.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		// Ignores activity, permissions and activityCode and calls onComplete before returning,
		// where the SDK shows a login dialog and may answer later; onCancel, onError and
		// onFacebookError are never called here.
		mAccessToken = "stub-" + mAppId + "-" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + SESSION_MS;

		Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		values.putString(EXPIRES, Long.toString(SESSION_MS / 1000));
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Keeps the post and answers its new id. Without a valid session it throws IOException.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		// The SDK does not check the session here: it sends the request anyway and adds the token
		// only when the session is valid.
		if (!isSessionValid())
			throw new IOException("No valid Facebook session for " + graphPath);

		Bundle post = new Bundle(params);
		post.putString("graph_path", graphPath);
		post.putString("method", httpMethod);
		String id;
		synchronized (sPosts) {
			id = "stub_" + (sPosts.size() + 1);
			post.putString("id", id);
			sPosts.add(post);
		}
		Log.i(TAG, httpMethod + " " + graphPath + ": " + params);
		return "{\"id\":\"" + id + "\"}";
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	/** Every post made through the stand-in, oldest first (for tests). */
	public static List<Bundle> getPosts() {
		return sPosts;
	}
}
