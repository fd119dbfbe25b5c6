package com.velteza.coursecritic.social;

import android.content.Context;

/**
 * Each listener receives the client itself, so one callback can tell which network answered.
 */
public abstract class SocialClient {
	public interface OnAuthenticatedListener {
		public void onAuthenticated(SocialClient s, boolean authenticated);
	}
	
	public interface OnActionResultListener {
		public void onActionResult(boolean success);
	}
	
	public interface OnLogoutListener {
		public void onLogout(SocialClient s, boolean success);
	}
	
	// Requests a login to this social network; assumption is that if "success", user is
	// guaranteed to have granted the requested permission; code is user-defined value to
	// call startActivityForResult with in case of user intervention required
	public abstract void authenticate(final Context context, int activityCode, 
			final OnAuthenticatedListener listener);
	
	// Returns the name of the social network supported by this client
	public abstract String getName();
	
	// Tells whether or not the user is currently authenticated
	public abstract boolean isAuthenticated();
	
	// Triggers a logout for currently associated user
	public abstract void logout(final Context context, final OnLogoutListener listener);
}
