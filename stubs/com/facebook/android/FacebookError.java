// Stand-in for the Facebook Android SDK, a sign-in service whose dialog and Graph calls need
// Facebook's servers: only what the app calls (an error answered by Facebook, with its message).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
