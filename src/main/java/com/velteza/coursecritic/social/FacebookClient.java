/*
 * Connects the app to Facebook through the SDK's Facebook object and keeps its access token and
 * expiry in private SharedPreferences. The stored session is loaded when the client is built and
 * again before each authenticate call. A successful login writes it back, and logout erases it.
 * Wall posts and logout run on AsyncTask background threads, and their results reach listeners
 * through onPostExecute on the main thread.
 */
package com.velteza.coursecritic.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookClient extends SocialClient {
	public static final String FACEBOOK = "Facebook";
	public static final String PERMISSION_PUBLISH_STREAM = "publish_stream";

	/**
	 * Name of the preferences file; TOKEN and EXPIRES are its two keys.
	 */
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	
	private Facebook mFacebook;
	private Activity mActivity;
	private String mAppId;
	private String mAppSecret;
	private String[] mPermissions;
	
	public FacebookClient(Activity activity, String appId, String appSecret,
			String[] permissions) {
		this.mFacebook = new Facebook(appId);
		this.mActivity = activity;
		this.mAppId = appId;
		this.mAppSecret = appSecret;
		this.mPermissions = permissions;
		
        // Always restore our session at first opportunity
		restoreSession(activity.getBaseContext());
	}

    public Facebook getFacebook() {
        return mFacebook;
    }
	
	/**
	 * Posts to the current user's feed with the message and, only when non-empty, a link. The
	 * listener gets true when the request returned without an IOException.
	 */
	public void postOnWall(final String message, final String link, 
			final OnActionResultListener listener) { 
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean posted = false;
	
				Bundle params = new Bundle();
				params.putString("message", message);
			
				if (!TextUtils.isEmpty(link))
					params.putString("link", link);
				
				try {
					String postResult = mFacebook.request("me/feed", params, "POST");
					Log.i(FACEBOOK, postResult);
					
					posted = true;
				} catch (IOException ioe) {
					Log.i(FACEBOOK, "IOE on wall post: " + ioe.getMessage());
				}
				
				return posted;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (listener != null)
					listener.onActionResult(result);
			}
		}.execute();
	}
	
	@Override
	public void authenticate(final Context context, 
			int activityCode, 
			final OnAuthenticatedListener listener) {
		// Re-reads the stored session first, so a login saved by another instance is picked up.
		restoreSession(context);
		
		// The activity code is handed to authorize; per the SocialClient contract, it is used with
		// startActivityForResult when the user must act.
		if (!isAuthenticated()) {
			mFacebook.authorize(mActivity, mPermissions, activityCode, 
					new Facebook.DialogListener() {
		
				@Override
				public void onComplete(Bundle values) {
					// Checks the session validity rather than trusting the callback, and persists
					// only a valid session.
					boolean auth = isAuthenticated();
					if (auth)
						saveSession(context);
					
					if (listener != null)
						listener.onAuthenticated(FacebookClient.this, auth);
				}
		
				// A cancelled dialog calls no listener, so the caller hears nothing in that case.
				@Override
				public void onCancel() {
					// Don't do anything, since no failure here
				}
		
				@Override
				public void onError(DialogError e) {
					Log.e(FACEBOOK, e.getMessage());
					if (listener != null)
						listener.onAuthenticated(FacebookClient.this, false);
				}
		
				@Override
				public void onFacebookError(FacebookError e) {
					Log.e(FACEBOOK, e.getMessage());
					if (listener != null)
						listener.onAuthenticated(FacebookClient.this, false);
				}
			});
		} else {
			// Already valid: the listener is called right away, on the caller's thread, with no
			// dialog.
			if (listener != null)
				listener.onAuthenticated(FacebookClient.this, true);
		}
	}
	
	@Override
	public String getName() {
		return FACEBOOK;
	}
	
	@Override
	public boolean isAuthenticated() {
		return mFacebook.isSessionValid();
	}
	
	@Override
	public void logout(final Context context, final OnLogoutListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean logout = false;
				try {
					mFacebook.logout(context);
					// Stored prefs are cleared only after the SDK logout returns; if it throws,
					// the saved session remains.
					clearSession(context);
					logout = true;
				} catch (MalformedURLException e) {
					Log.e(FACEBOOK, "MalURL on logout: " + e.getMessage());
				} catch (IOException e) {
					Log.e(FACEBOOK, "IOE on logout: " + e.getMessage());
				}
				
				return logout;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (listener != null)
					listener.onLogout(FacebookClient.this, result);
			}
		}.execute();
	}
	
	private void restoreSession(Context context) {
		SharedPreferences session = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing saved, this sets a null token and an expiry of 0.
		mFacebook.setAccessToken(session.getString(TOKEN, null));
		mFacebook.setAccessExpires(session.getLong(EXPIRES, 0));
	}
	
	private void saveSession(Context context) {
		SharedPreferences session = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.putString(TOKEN, mFacebook.getAccessToken());
		editor.putLong(EXPIRES, mFacebook.getAccessExpires());
		// commit writes synchronously, so the session is on disk before the listener is told.
		editor.commit();
	}
	
	private void clearSession(Context context) {
		SharedPreferences session = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.clear().commit();
	}
}
