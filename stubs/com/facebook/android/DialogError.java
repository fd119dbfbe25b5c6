// Stand-in for the Facebook Android SDK, a sign-in service whose dialog and Graph calls need
// Facebook's servers: only what the app calls (an error of the login dialog, with its message).
package com.facebook.android;

public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
