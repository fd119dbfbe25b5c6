/*
 * Robolectric end-to-end tests of the submit flows, run with the Host.ShadowManagingActivity
 * shadow: searching from the Rate tab, rating and commenting on Fogline Dunes, sharing the result
 * by e-mail or on Facebook, and keeping a rating made while the server is down until the next
 * startup sends it. Most tests begin with Host.startup() for downloaded content. They drive views
 * by clicks, run started services through Host, then read the server's recorded submissions, the
 * next started intents and the FavoriteListActivity lists. The helpers search, restarted, started,
 * listActivity, rowText, menuItem and last keep those steps the same in every test.
 */
package com.velteza.coursecritic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.velteza.coursecritic.provider.GolfDatabase;
import com.velteza.coursecritic.provider.GolfModel.GolfCourse;
import com.velteza.coursecritic.ui.CourseCommentActivity;
import com.velteza.coursecritic.ui.CourseRatingActivity;
import com.velteza.coursecritic.ui.CourseSearchActivity;
import com.velteza.coursecritic.ui.FavoriteListActivity;
import com.velteza.coursecritic.ui.RateActivity;
import com.velteza.coursecritic.ui.SearchResultsActivity;
import com.velteza.coursecritic.ui.SuccessShareActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowManagingActivity.class)
public class SubmitTest {
	/**
	 * Course 1004 in the "100 Greatest" list; the rating and comment screens show it as Fogline
	 * Dunes.
	 */
	private static final Uri FOGLINE = GolfCourse.createUri("100 Greatest", 1004);

	@Test
	public void searchListsResultsByNameOrOffersANomination() throws Exception {
		Host.startup();
		RateActivity tab = Robolectric.buildActivity(RateActivity.class).setup().get();
		// The comment and rate buttons both open CourseSearchActivity; the first intent is only
		// checked, and the second builds the search screen.
		tab.findViewById(R.id.btn_comment).performClick();
		started(tab, CourseSearchActivity.class);
		tab.findViewById(R.id.btn_rate).performClick();
		CourseSearchActivity search = Robolectric.buildActivity(CourseSearchActivity.class,
				started(tab, CourseSearchActivity.class)).setup().get();

		// With city and facility blank, the padded lower-case state " az " still finds three
		// courses, so the search trims the state and ignores its case.
		search(search, "", " az ", "");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Searching...", shadowOf((ProgressDialog) progress).getMessage().toString());
		// The progress dialog carries "Searching..." and has been dismissed once the service run
		// is over.
		assertFalse(progress.isShowing());
		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class,
				started(search, SearchResultsActivity.class)).setup().get();
		ListView list = results.getListView();
		// Results are listed by course name from A to Z.
		assertEquals(3, list.getCount());
		assertEquals("Copper Mesa Country Club", rowText(list, 0));
		assertEquals("Desert Lantern Links", rowText(list, 1));
		assertEquals("Saguaro Ridge Golf Club", rowText(list, 2));

		// Context items are fed straight in as RoboMenuItems whose menu info points at a row;
		// adding row 0 makes it the first row of My Wish List.
		results.onContextItemSelected(menuItem(R.id.context_menu_course_add_wish, list, 0));
		assertEquals("Copper Mesa Country Club", rowText(listActivity("My Wish List").getListView(), 0));
		results.onContextItemSelected(menuItem(R.id.context_menu_course_rate, list, 1));
		// Rating and comment open the course under the "Search Results" list: row 1 is course 1003
		// and row 2 is course 1001.
		assertEquals(GolfCourse.createUri("Search Results", 1003), started(results, CourseRatingActivity.class).getData());
		results.onContextItemSelected(menuItem(R.id.context_menu_course_comment, list, 2));
		assertEquals(GolfCourse.createUri("Search Results", 1001), started(results, CourseCommentActivity.class).getData());
		results.findViewById(R.id.btn_nominate).performClick();
		// The nominate button starts an e-mail intent of type message/rfc822.
		assertEquals("message/rfc822", shadowOf(results).getNextStartedActivity().getType());

		// A search with no match shows a dialog whose positive button reads OK and whose negative
		// button starts a nomination e-mail.
		search(search, "Nowhere", "AZ", "Dune Hollow");
		AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(search.getString(R.string.search_dialog_no_results_msg), shadowOf(none).getMessage().toString());
		assertEquals("OK", none.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		none.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		Intent mail = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Course nomination: Dune Hollow", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The subject names the facility, and the body ends with the typed city, state and course,
		// one per line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("City: Nowhere\nState: AZ\nCourse: Dune Hollow"));
	}

	@Test
	public void ratingIsSentAndListedOnMyRatings() throws Exception {
		Host.startup();
		// The rating screen is stopped and resumed again, and it must still show the course name
		// and six criteria rows, Shot Values first.
		CourseRatingActivity rate = restarted(CourseRatingActivity.class);
		assertEquals("Fogline Dunes", ((TextView) rate.findViewById(R.id.rating_facility_name)).getText().toString());
		ViewGroup rows = rate.findViewById(R.id.rating_criteria_holder);
		assertEquals(6, rows.getChildCount());
		assertEquals("Shot Values", ((TextView) rows.getChildAt(0).findViewById(R.id.item_rating_criterion)).getText().toString());

		Button first = rows.getChildAt(0).findViewById(R.id.btn_set_rating);
		first.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// One step down on the unit and one step up on the tenth must give 9.1; the title puts a
		// colon and a non-breaking space between the criterion and the value.
		picker.findViewById(R.id.dialog_ratingpicker_unit).findViewById(R.id.decrement).performClick();
		picker.findViewById(R.id.dialog_ratingpicker_tenth).findViewById(R.id.increment).performClick();
		assertEquals("Shot Values: \u00a09.1", shadowOf(picker).getTitle().toString());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Confirming writes the chosen value onto that criterion's button.
		assertEquals("9.1", first.getText().toString());

		((EditText) rate.findViewById(R.id.rating_edit_email)).setText("golfer@example.com");
		rate.findViewById(R.id.btn_rating_submit).performClick();
		Host.runStartedServices();
		Map<String, String> sent = last(Host.server().getSubmissions("rating"));
		assertEquals("1004", sent.get("course_id"));
		assertEquals("golfer@example.com", sent.get("email"));
		// Ratings go out as one comma-separated string in criterion order, each to one decimal
		// place; criteria left unset are sent as 0.0.
		assertEquals("9.1,0.0,0.0,0.0,0.0,0.0", sent.get("ratings"));
		assertTrue(started(rate, SuccessShareActivity.class).getStringExtra("share_text")
				.startsWith("I just rated a golf course on CourseCritic:\nFogline Dunes\n1. Shot Values - 9.1\n2. "));
		// The My Ratings row shows the mean of the six values sent, 9.1 / 6 = 1.5167, rounded to
		// two places.
		assertEquals("Fogline Dunes\n    My rating: 1.52", rowText(listActivity("My Ratings").getListView(), 0));
	}

	@Test
	public void commentIsSentAndOpensTheShareScreen() throws Exception {
		Host.startup();
		CourseCommentActivity comment = restarted(CourseCommentActivity.class);
		assertEquals("Fogline Dunes", ((TextView) comment.findViewById(R.id.comment_facility_name)).getText().toString());
		((EditText) comment.findViewById(R.id.comment_edit_message)).setText("Fast greens.");
		((EditText) comment.findViewById(R.id.comment_edit_email)).setText("golfer@example.com");
		comment.findViewById(R.id.btn_comment_submit).performClick();
		Host.runStartedServices();

		Map<String, String> sent = last(Host.server().getSubmissions("comment"));
		assertEquals("1004", sent.get("course_id"));
		assertEquals("Fast greens.", sent.get("message"));
		assertEquals("golfer@example.com", sent.get("email"));
		assertEquals("I just commented on a golf course on CourseCritic:\nFogline Dunes\nFast greens.",
				started(comment, SuccessShareActivity.class).getStringExtra("share_text"));
	}

	@Test
	public void shareScreenSendsTheTextByEmailOrOnFacebook() {
		// getPosts() is static, so it is cleared first and the count below belongs to this test
		// alone.
		Facebook.getPosts().clear();
		SuccessShareActivity share = Robolectric.buildActivity(SuccessShareActivity.class,
				new Intent().putExtra("share_text", "Rated Fogline Dunes")).setup().get();
		share.findViewById(R.id.success_share_btn_email).performClick();
		Intent mail = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Rated Fogline Dunes", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The Facebook dialog opens with the share text filled in, and the edited text is what
		// gets posted.
		share.findViewById(R.id.success_share_btn_facebook).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(R.id.dialog_facebook_share_edit);
		assertEquals("Rated Fogline Dunes", edit.getText().toString());
		edit.setText("Rated Fogline Dunes: superb");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits for the success toast before reading the posts, because the post does not
		// finish within the click.
		Host.waitFor(() -> "Posted to Facebook.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, Facebook.getPosts().size());
		assertEquals("Rated Fogline Dunes: superb", Facebook.getPosts().get(0).getString("message"));
	}

	@Test
	public void ratingMadeWhileTheServerIsDownIsSentAtTheNextStart() throws Exception {
		Host.startup();
		CourseRatingActivity rate = Robolectric.buildActivity(CourseRatingActivity.class,
				new Intent().setData(FOGLINE)).setup().get();
		((EditText) rate.findViewById(R.id.rating_edit_email)).setText("later@example.com");
		// HttpRequest gives up with an IOException after its retries: only then is the request kept
		Host.serverDown(() -> {
			rate.findViewById(R.id.btn_rating_submit).performClick();
			Host.runStartedServices();
		});
		// The failure toast shows, and the rating is kept as one row in pending_request.
		assertEquals(rate.getString(R.string.rating_failure), ShadowToast.getTextOfLatestToast());
		SQLiteDatabase db = new GolfDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "pending_request"));

		// A second startup, with the server up, sends the kept rating and empties pending_request.
		Host.startup();
		assertEquals("later@example.com", last(Host.server().getSubmissions("rating")).get("email"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "pending_request"));
	}

	/**
	 * Fills all three fields and submits, then runs the started services so the search has
	 * finished when this returns.
	 */
	private static void search(CourseSearchActivity search, String city, String state, String facility) {
		((EditText) search.findViewById(R.id.search_edit_city)).setText(city);
		((EditText) search.findViewById(R.id.search_edit_state)).setText(state);
		((EditText) search.findViewById(R.id.search_edit_facility)).setText(facility);
		search.findViewById(R.id.btn_search_submit).performClick();
		Host.runStartedServices();
	}

	/** The screen for Fogline Dunes, stopped and restarted as when the user comes back to it. */
	private static <T extends Activity> T restarted(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent().setData(FOGLINE)).setup()
				.pause().stop().restart().resume().get();
	}

	private static Intent started(Activity from, Class<?> screen) {
		// Takes the next started intent, checks that it targets the given class and returns it so
		// the caller can build that screen; if no intent was started, this throws before the
		// assertion.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static FavoriteListActivity listActivity(String name) {
		return Robolectric.buildActivity(FavoriteListActivity.class,
				new Intent().putExtra("list_name", name)).setup().get();
	}

	private static String rowText(ListView list, int position) {
		// Builds the row view straight from the adapter, without any layout pass, and reads the
		// course name from it.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.item_simple_course_name)).getText().toString();
	}

	private static RoboMenuItem menuItem(int id, ListView list, int position) {
		// getMenuInfo is overridden so onContextItemSelected sees the row's position and id, as a
		// long press on that row would give.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, position, list.getItemIdAtPosition(position));
			}
		};
	}

	private static Map<String, String> last(List<Map<String, String>> submissions) {
		// Returns the latest submission; an empty list throws.
		return submissions.get(submissions.size() - 1);
	}
}
