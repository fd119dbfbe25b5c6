/*
 * Drives the app's screens end to end under Robolectric against Host's content server. It covers
 * the social tab syncing its feed through GolfService, Twitter reply and retweet behind an OAuth
 * sign-in, settings login and logout, the feedback and panelist forms posting to the server, asset
 * pages, and the tab ads. Started services are not run by the system here, so tests take the
 * started intents and run them through Host. Activities the code starts are rebuilt from their
 * intents by helpers such as signIn and loadedUrl. Because the server outlives each test,
 * submission checks count from the size seen at the start.
 */
package com.velteza.coursecritic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.social.TwitterClient.OAuthActivity;
import com.velteza.coursecritic.ui.CoursesActivity;
import com.velteza.coursecritic.ui.FavoritesActivity;
import com.velteza.coursecritic.ui.FeedbackActivity;
import com.velteza.coursecritic.ui.HomeActivity;
import com.velteza.coursecritic.ui.MainActivity;
import com.velteza.coursecritic.ui.PanelistActivity;
import com.velteza.coursecritic.ui.RateActivity;
import com.velteza.coursecritic.ui.SettingsActivity;
import com.velteza.coursecritic.ui.SocialActivity;
import com.velteza.coursecritic.ui.WebActivity;
import com.velteza.coursecritic.util.AdManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import winterwell.jtwitter.Status;
import winterwell.jtwitter.Twitter;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@Test
	public void socialTabSyncsTheFeedsNewestFirstWithProgress() throws Exception {
		// Runs GolfService's startup through Host before any screen, which also starts the server
		// and points the app at it.
		Host.startup();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The social tab is built as a child of MainActivity, whose layout holds the progress bar
		// checked below.
		SocialActivity social = social(main).get();
		// Before any sync has run, the list is empty but its cursor is already loaded.
		Host.waitFor(() -> social.getListAdapter().getCount() == 0 && cursorLoaded(social));

		// The tab asked for a social sync. It is run by hand here rather than through
		// Host.runService, so the progress bar can be seen between results.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GolfService.ACTION_SYNC_SOCIAL, sync.getAction());
		ServiceController<GolfService> service = Robolectric.buildService(GolfService.class, sync).create()
				.startCommand(0, 1);
		// the sync runs to its end; its results wait on the main looper, the first shows the progress bar
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		View progress = main.findViewById(R.id.progress);
		// Running only the first posted result shows the bar before the later ones hide it again.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, progress.getVisibility());
		service.destroy();

		// Once every result has been delivered, the list holds 20 rows and the bar is gone.
		Host.waitFor(() -> social.getListAdapter().getCount() == 20);
		assertEquals(View.GONE, progress.getVisibility());
		View first = row(social, 0);
		assertEquals("CourseCriticGolf", text(first, R.id.item_social_from));
		assertTrue(text(first, R.id.item_social_text).startsWith("Course of the week"));
		// Newest first: row 0 is a tweet with its reply button showing. Row 1 has another sender
		// name and no reply button.
		assertEquals(View.VISIBLE, first.findViewById(R.id.item_social_twitter_reply).getVisibility());
		View second = row(social, 1);
		assertEquals("Course Critic Golf", text(second, R.id.item_social_from));
		assertEquals(View.GONE, second.findViewById(R.id.item_social_twitter_reply).getVisibility());
	}

	@Test
	public void twitterReplyAndRetweetSignInFirst() throws Exception {
		Host.startup();
		ActivityController<SocialActivity> controller = social(Robolectric.buildActivity(MainActivity.class)
				.setup().get());
		SocialActivity social = controller.get();
		Host.runStartedServices();
		Host.waitFor(() -> social.getListAdapter().getCount() == 20);
		// The static timeline is cleared, so the sizes checked below count only this test's posts.
		List<Status> timeline = Twitter.getTimeline();
		timeline.clear();

		// Replying without a session starts sign-in first, and the dialog appears only after it.
		row(social, 0).findViewById(R.id.item_social_twitter_reply).performClick();
		signIn(social);
		AlertDialog reply = dialog();
		EditText edit = reply.findViewById(R.id.dialog_twitter_reply_edit);
		assertEquals("@CourseCriticGolf ", edit.getText().toString());
		// 122 is 140 minus the 18 characters of the prefilled "@CourseCriticGolf ".
		assertEquals(social.getString(R.string.social_twitter_reply_direction, 122),
				((TextView) reply.findViewById(R.id.dialog_twitter_reply_direction)).getText().toString());
		edit.append("Great pick");
		reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> timeline.size() == 1);
		assertEquals("@CourseCriticGolf Great pick", timeline.get(0).text);
		// The reply must point at row 0's status id.
		assertEquals(81234567890120012L, timeline.get(0).inReplyToStatusId.longValue());

		// Clearing the session preferences and cycling pause and resume makes the next Twitter
		// action sign in again.
		social.getSharedPreferences("twitter-session", 0).edit().clear().commit();
		controller.pause().resume();
		row(social, 2).findViewById(R.id.item_social_twitter_retweet).performClick();
		signIn(social);
		AlertDialog retweet = dialog();
		assertEquals("CourseCriticGolf", ((TextView) retweet.findViewById(R.id.from)).getText().toString());
		retweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> timeline.size() == 2);
		// The second timeline entry is the retweet, and it wraps row 2's status.
		assertEquals(81234567890120011L, timeline.get(1).retweeted.id.longValue());
	}

	@Test
	public void settingsLogInAndOutOfTwitterAndFacebook() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String[] names = { settings.getString(R.string.settings_facebook), settings.getString(R.string.settings_twitter) };
		for (String name : names) {
			// Both entries start logged out. Each title is compared with the formatted login
			// string for that account's name.
			Host.waitFor(() -> title(settings, name).equals(settings.getString(R.string.settings_login, name)));
		}

		click(settings, names[0]);
		click(settings, names[1]);
		// A single signIn follows both clicks; it completes the activity that was started for a
		// result.
		signIn(settings);
		for (String name : names) {
			Host.waitFor(() -> title(settings, name).equals(settings.getString(R.string.settings_logout, name)));
			click(settings, name);
			// Logging out asks for confirmation, and the positive button gives it.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.waitFor(() -> title(settings, name).equals(settings.getString(R.string.settings_login, name)));
		}
	}

	@Test
	public void feedbackNeedsAZipCodeAndReachesTheServer() throws Exception {
		// Counted first, because the shared server still holds submissions from other tests.
		int before = Host.server().getSubmissions("feedback").size();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_edit_message)).setText("More courses please");
		((EditText) feedback.findViewById(R.id.feedback_edit_zipcode)).setText("  ");
		// A zip code of spaces only is refused with a toast, and no service starts.
		feedback.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals(feedback.getString(R.string.feedback_error_input), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		((EditText) feedback.findViewById(R.id.feedback_edit_zipcode)).setText("30301");
		feedback.findViewById(R.id.btn_feedback_submit).performClick();
		// The submission is sent by GolfService. Running it here delivers it to the server and
		// produces the success toast.
		Host.runStartedServices();
		Map<String, String> last = last(Host.server().getSubmissions("feedback"), before);
		assertEquals("30301", last.get("zip"));
		assertEquals("More courses please", last.get("message"));
		assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		// The screen closes after a successful submit.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void panelistRequestNeedsEveryFieldAndReachesTheServer() throws Exception {
		int before = Host.server().getSubmissions("panelist").size();
		PanelistActivity panelist = Robolectric.buildActivity(PanelistActivity.class).setup().get();
		panelist.findViewById(R.id.btn_panelist_requirements).performClick();
		// The requirements button opens the bundled asset page in WebActivity.
		assertEquals("file:///android_asset/panelist_requirements.html", loadedUrl(panelist));

		int[] fields = { R.id.panelist_edit_first, R.id.panelist_edit_last, R.id.panelist_edit_email };
		String[] values = { "Jane", "Doe", "jane@example.com" };
		// Each pass blanks one field with spaces and fills the others, and every pass must be
		// refused. After the last pass only the email, index 2, is blank.
		for (int blank = 0; blank < fields.length; blank++) {
			for (int i = 0; i < fields.length; i++) {
				((EditText) panelist.findViewById(fields[i])).setText(i == blank ? "   " : values[i]);
			}
			panelist.findViewById(R.id.btn_panelist_submit).performClick();
			assertEquals(panelist.getString(R.string.panelist_error_input), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		}

		((EditText) panelist.findViewById(fields[2])).setText(values[2]);
		// With the email restored every field is filled, so this submit is accepted.
		panelist.findViewById(R.id.btn_panelist_submit).performClick();
		Host.runStartedServices();
		Map<String, String> last = last(Host.server().getSubmissions("panelist"), before);
		assertEquals("Jane", last.get("first"));
		assertEquals("Doe", last.get("last"));
		assertEquals("jane@example.com", last.get("email"));
		assertEquals(panelist.getString(R.string.panelist_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsPrivacyAndHelpOpenTheirPages() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		int[] rows = { R.string.settings_pref_terms, R.string.settings_pref_privacy, R.string.settings_pref_help };
		String[] pages = { "terms_and_conditions.html", "use_and_privacy.html", "help.html" };
		for (int i = 0; i < rows.length; i++) {
			click(settings, settings.getString(rows[i]));
			assertEquals("file:///android_asset/" + pages[i], loadedUrl(settings));
			// Opening the asset proves the page really ships in the app's assets, not just that
			// its URL was built.
			settings.getAssets().open(pages[i]).close();
		}
	}

	@Test
	public void eachTabShowsItsAdAndAnAdWithAUrlOpensIt() throws Exception {
		// Ensures no AdManager instance is carried over from another test.
		ReflectionHelpers.setStaticField(AdManager.class, "sInstance", null);
		Host.startup();
		Class<?>[] tabs = { HomeActivity.class, CoursesActivity.class, FavoritesActivity.class, RateActivity.class,
				SocialActivity.class };
		String[] ads = { "home", "courses", "favorites", "rate", "social" };
		for (int i = 0; i < tabs.length; i++) {
			Activity tab = Robolectric.buildActivity(tabs[i].asSubclass(Activity.class)).setup().get();
			ImageView ad = (ImageView) ((ViewGroup) tab.findViewById(R.id.ad_frame)).getChildAt(0);
			String from = shadowOf(((BitmapDrawable) ad.getDrawable()).getBitmap()).getCreatedFromPath();
			// Each tab's bitmap must be decoded from its own file under app_ads/ads.
			assertTrue(from, from.endsWith("/app_ads/ads/" + ads[i] + ".png"));
			ad.performClick();
			// Only the home and social ads carry a URL. Clicks on the others start nothing, so
			// loadedUrl gives null.
			String url = i == 0 || i == 4 ? Host.server().getBaseUrl() + "static/promo.html?ad=" + ads[i] : null;
			assertEquals(url, loadedUrl(tab));
			if (i == 0) {
				// The home tab also starts exactly one animation each on its logo and subtitle.
				assertEquals(1, shadowOf((View) tab.findViewById(R.id.home_logo)).getAnimations().size());
				assertEquals(1, shadowOf((View) tab.findViewById(R.id.home_subtitle)).getAnimations().size());
			}
		}
	}

	private static ActivityController<SocialActivity> social(MainActivity main) {
		// The tab is created alone, then given MainActivity as its parent before start and resume.
		ActivityController<SocialActivity> controller = Robolectric.buildActivity(SocialActivity.class).create();
		shadowOf(controller.get()).setParent(main);
		return controller.start().resume();
	}

	private static boolean cursorLoaded(SocialActivity social) {
		return ((CursorAdapter) social.getListAdapter()).getCursor() != null;
	}

	private static View row(SocialActivity social, int position) {
		ListView list = social.getListView();
		// Asks the adapter for a fresh view directly, so the ListView needs no layout pass.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String title(PreferenceActivity settings, String key) {
		return settings.findPreference(key).getTitle().toString();
	}

	private static void click(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Preferences are matched by identity to find the row. The click then goes through the
			// list the way a tap would, and the idle lets its handlers run.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		Host.idle();
	}

	/** Signs in to Twitter through OAuthActivity as the caller starts it, and hands its result back. */
	private static void signIn(Activity caller) {
		// Peeks first so the intent stays queued until the start has happened, then takes it.
		Host.waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
		WebView web = ReflectionHelpers.getField(oauth, "mWebView");
		Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The last URL the web view loaded is handed back to OAuthActivity as a VIEW intent. That
		// completes the sign-in, as the success code checked below shows.
		oauth.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shadowOf(web).getLastLoadedUrl())));
		Host.waitFor(oauth::isFinishing);
		assertEquals(OAuthActivity.RESULT_SUCCESS, shadowOf(oauth).getResultCode());
		// The caller receives the same result code and data it would get back from the started
		// activity.
		shadowOf(caller).receiveResult(started.intent, shadowOf(oauth).getResultCode(),
				shadowOf(oauth).getResultIntent());
	}

	private static AlertDialog dialog() {
		// Waits until the latest dialog is showing, because it appears only after background work.
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The page WebActivity loads for the activity the caller started last; null when none. */
	private static String loadedUrl(Activity caller) {
		// Takes the next started activity off the queue, so each call uses up one.
		Intent next = shadowOf(caller).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
		return shadowOf((WebView) web.findViewById(R.id.web_webview)).getLastLoadedUrl();
	}

	private static Map<String, String> last(List<Map<String, String>> sent, int before) {
		// Exactly one new submission must have arrived, and it sits at index before.
		assertEquals(before + 1, sent.size());
		return sent.get(before);
	}
}
