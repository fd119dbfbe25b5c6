/*
 * Builds the settings screen from the preference XML and manages the Facebook and Twitter account
 * rows. The other rows get fixed intents that open the feedback page, the panelist page or local
 * web pages. Each resume refreshes both account rows: the title and summary show whether the user
 * is logged in, and a click either opens a logout confirmation dialog or starts authentication.
 * Results return through onAuthenticated and onLogout, which show a toast and refresh the matching
 * row. Twitter sign-in also returns through onActivityResult, which runs authenticate again after
 * a successful sign-in.
 */
package com.velteza.coursecritic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.social.FacebookClient;
import com.velteza.coursecritic.social.SocialClient;
import com.velteza.coursecritic.social.TwitterClient;
import com.flurry.android.FlurryAgent;

public class SettingsActivity extends PreferenceActivity implements SocialClient.OnLogoutListener,
		SocialClient.OnAuthenticatedListener {
	/**
	 * File names passed to WebActivity as the "filename" extra for the terms, privacy and help
	 * rows.
	 */
	private static final String PRIVACY_FILENAME = "use_and_privacy.html";
	private static final String TERMS_FILENAME = "terms_and_conditions.html";
	private static final String HELP_FILENAME = "help.html";

	/**
	 * Request code for the Twitter sign-in screen. onActivityResult runs authentication again only
	 * when the sign-in screen reports success.
	 */
	private static final int RESULT_TWITTER = 1;

	/**
	 * Dialog ids for showDialog and onCreateDialog. They are a separate namespace from activity
	 * request codes, so sharing the value 1 with RESULT_TWITTER causes no clash.
	 */
	private static final int DIALOG_TWITTER_LOGOUT = 1;
	private static final int DIALOG_FACEBOOK_LOGOUT = 2;

	/**
	 * Both clients are created once in onCreate and reused by every click and callback. onLogout
	 * matches the reported network against these two references by identity.
	 */
	private FacebookClient mFacebook;
	private TwitterClient mTwitter;
	/**
	 * The account rows are found using their display-name strings as preference keys.
	 */
	private Preference mFacebookAcct;
	private Preference mTwitterAcct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		FlurryAgent.onEvent("Settings Page");

		// The same string resource is the Facebook row's preference key and the network name put
		// into its title and summary.
		mFacebookAcct = findPreference(getString(R.string.settings_facebook));
		// TODO add appid and secret key
		mFacebook = new FacebookClient(this, "YOUR_FACEBOOK_APP_ID",
				"YOUR_FACEBOOK_APP_SECRET",
				new String[] { "publish_stream" });

		mTwitterAcct = findPreference(getString(R.string.settings_twitter));
		// TODO add consumer key and secret
		mTwitter = new TwitterClient(this, "coursecritic",
				"YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");

		// An intent on a preference is started by the preference framework when the row is
		// clicked, so these rows need no click listener.
		Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
		findPreference(getString(R.string.settings_pref_feedback)).setIntent(feedbackIntent);

		Intent panelistIntent = new Intent(this, PanelistActivity.class);
		findPreference(getString(R.string.settings_pref_panelist)).setIntent(panelistIntent);

		// The three WebActivity intents differ only in their filename extra.
		Intent termsIntent = new Intent(this, WebActivity.class);
		termsIntent.putExtra("filename", TERMS_FILENAME);
		findPreference(getString(R.string.settings_pref_terms)).setIntent(termsIntent);

		Intent privacyIntent = new Intent(this, WebActivity.class);
		privacyIntent.putExtra("filename", PRIVACY_FILENAME);
		findPreference(getString(R.string.settings_pref_privacy)).setIntent(privacyIntent);

		Intent helpIntent = new Intent(this, WebActivity.class);
		helpIntent.putExtra("filename", HELP_FILENAME);
		findPreference(getString(R.string.settings_pref_help)).setIntent(helpIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both rows are rebuilt on each resume, so their text and click behaviour match the login
		// state whenever the screen comes back to the foreground.
		initTwitterPreference();
		initFacebookPreference();
	}

	/**
	 * The title and summary are set only when checkAuthentication reports back. The click listener
	 * is installed at once and calls isAuthenticated at click time, not the checked result. The
	 * string resources are format patterns that take the network name.
	 */
	private void initTwitterPreference() {
		final String twitter = getString(R.string.settings_twitter);

		mTwitter.checkAuthentication(new TwitterClient.OnAuthCheckListener() {
			@Override
			public void onCheckComplete(boolean authenticated) {
				if (authenticated) {
					mTwitterAcct.setTitle(String.format(
							getString(R.string.settings_logout), twitter));
					mTwitterAcct
							.setSummary(String
									.format(getString(R.string.settings_summary_logged_in),
											twitter));
				} else {
					mTwitterAcct.setTitle(String.format(
							getString(R.string.settings_login), twitter));
					mTwitterAcct
							.setSummary(String
									.format(getString(R.string.settings_summary_authenticate),
											twitter));
				}
			}
		});

		// Setting the listener replaces any earlier one, so repeated refreshes do not stack
		// handlers.
		mTwitterAcct
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (mTwitter.isAuthenticated()) {
							showDialog(DIALOG_TWITTER_LOGOUT);
						} else {
							// Passing RESULT_TWITTER sends the sign-in screen's result to
							// onActivityResult in this activity.
							mTwitter.authenticate(SettingsActivity.this,
									RESULT_TWITTER, SettingsActivity.this);
						}
						return true;
					}
				});
	}

	/**
	 * Unlike Twitter, the Facebook login state is read synchronously, so the row text is correct
	 * as soon as this returns.
	 */
	private void initFacebookPreference() {
		final String facebook = getString(R.string.settings_facebook);
		if (mFacebook.isAuthenticated()) {
			mFacebookAcct.setTitle(String.format(
					getString(R.string.settings_logout), facebook));
			mFacebookAcct
					.setSummary(String.format(
							getString(R.string.settings_summary_logged_in),
							facebook));
		} else {
			mFacebookAcct.setTitle(String.format(
					getString(R.string.settings_login), facebook));
			mFacebookAcct
					.setSummary(String.format(
							getString(R.string.settings_summary_authenticate),
							facebook));
		}
		mFacebookAcct
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (mFacebook.isAuthenticated()) {
							showDialog(DIALOG_FACEBOOK_LOGOUT);
						} else {
							// Uses -1 instead of a request code. onActivityResult handles only
							// RESULT_TWITTER, and any other code goes to the superclass.
							mFacebook.authenticate(SettingsActivity.this,
									-1,
									SettingsActivity.this);
						}
						return true;
					}
				});
	}

	/**
	 * Shared builder for both logout dialogs. Confirming calls logout on the given client with
	 * this activity as the listener, which leads to onLogout. Cancel only dismisses the dialog.
	 */
	private Dialog buildLogoutDialog(final SocialClient network, int title,
			int icon) {
		return new AlertDialog.Builder(this)
				.setTitle(getString(title))
				.setIcon(icon)
				.setMessage(getString(R.string.settings_dialog_msg_logout))
				.setPositiveButton(getString(R.string.settings_dialog_btn_logout),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								network.logout(SettingsActivity.this,
										SettingsActivity.this);
							}
						})
				.setNegativeButton(getString(R.string.settings_dialog_btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create();
	}

	/**
	 * With showDialog, Android calls this only the first time an id is shown and reuses the result
	 * afterwards, so each logout dialog is built once per activity instance. Unknown ids return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TWITTER_LOGOUT:
			dialog = buildLogoutDialog(mTwitter, R.string.settings_twitter,
					R.drawable.ic_dialog_twitter);
			break;
		case DIALOG_FACEBOOK_LOGOUT:
			dialog = buildLogoutDialog(mFacebook, R.string.settings_facebook,
					R.drawable.ic_dialog_facebook);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onLogout(SocialClient network, boolean result) {
		// Only a logout that worked is reported; after a failed one the row still offers to log out.
		if (result) {
			Toast.makeText(this, R.string.settings_logout_success,
					Toast.LENGTH_SHORT).show();
		}
		// An identity check against the held clients picks which row to refresh. Any other network
		// refreshes no row.
		if (network == mFacebook) {
			initFacebookPreference();
		} else if (network == mTwitter) {
			initTwitterPreference();
		}
	}

	@Override
	public void onAuthenticated(SocialClient network, boolean result) {
		final String msg;
		if (result) {
			msg = getString(R.string.social_auth_success);
		} else {
			msg = getString(R.string.social_auth_failure);
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

		// Unlike onLogout, this matches on the client's getName() text, so a client reporting any
		// other name gets the toast but refreshes no row.
		if (network.getName().equals("Facebook")) {
			initFacebookPreference();
		} else if (network.getName().equals("Twitter")) {
			initTwitterPreference();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case RESULT_TWITTER:
			// Only a successful sign-in runs authenticate again. Any other result code leaves the
			// row unchanged until the next resume.
			if (resultCode == TwitterClient.OAuthActivity.RESULT_SUCCESS) {
				mTwitter.authenticate(SettingsActivity.this, RESULT_TWITTER,
						SettingsActivity.this);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
