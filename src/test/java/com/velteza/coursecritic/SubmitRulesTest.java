/*
 * Robolectric tests of the rules around submitting. Each form refuses blank or partial input with
 * a toast and starts no service, and a search against a down server ends in an error toast with
 * its progress dialog dismissed. RatingPickerDialog splits a rating into unit and tenth with
 * rounding, and a screen destroyed while its request runs gets no results. HttpRequest chooses GET
 * or POST, and GolfService reports running, then finished or error, to a DetachableResultReceiver.
 * The helpers type, refuses and submitted fill fields and click buttons the same way in every
 * test, and FOGLINE is the course intent the rating and comment screens share.
 */
package com.velteza.coursecritic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.velteza.coursecritic.provider.GolfDatabase;
import com.velteza.coursecritic.provider.GolfModel.GolfCourse;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.ui.CourseCommentActivity;
import com.velteza.coursecritic.ui.CourseRatingActivity;
import com.velteza.coursecritic.ui.CourseSearchActivity;
import com.velteza.coursecritic.ui.FeedbackActivity;
import com.velteza.coursecritic.ui.PanelistActivity;
import com.velteza.coursecritic.ui.SocialActivity;
import com.velteza.coursecritic.ui.SplashActivity;
import com.velteza.coursecritic.ui.widget.RatingPickerDialog;
import com.velteza.coursecritic.util.DetachableResultReceiver;
import com.velteza.coursecritic.util.HttpRequest;
import com.velteza.coursecritic.util.HttpRequestGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitRulesTest {
	/**
	 * Points the rating and comment screens at course 1004 in the "100 Greatest" list; its data
	 * URI is also the target of the GolfService comment request below.
	 */
	private static final Intent FOGLINE = new Intent().setData(GolfCourse.createUri("100 Greatest", 1004));

	@Test
	public void formsRefuseMissingFieldsAndSendNothing() {
		CourseSearchActivity search = Robolectric.buildActivity(CourseSearchActivity.class).setup().get();
		// A city made only of a space counts as missing; refuses then checks the error toast and
		// that no service was started.
		type(search, R.id.search_edit_city, " ");
		refuses(search, R.id.btn_search_submit, R.string.search_error_input);

		CourseRatingActivity rate = Robolectric.buildActivity(CourseRatingActivity.class, FOGLINE).setup().get();
		type(rate, R.id.rating_edit_email, "  ");
		refuses(rate, R.id.btn_rating_submit, R.string.rating_error_input);

		CourseCommentActivity comment = Robolectric.buildActivity(CourseCommentActivity.class, FOGLINE).setup().get();
		// The comment form needs both message and e-mail: a message without an e-mail is refused,
		// and so is an e-mail with a blank message.
		type(comment, R.id.comment_edit_message, "Fast greens.");
		refuses(comment, R.id.btn_comment_submit, R.string.comment_error_input);
		type(comment, R.id.comment_edit_message, " ");
		type(comment, R.id.comment_edit_email, "golfer@example.com");
		refuses(comment, R.id.btn_comment_submit, R.string.comment_error_input);
	}

	@Test
	public void searchWithTheServerDownShowsTheError() throws Exception {
		CourseSearchActivity search = Robolectric.buildActivity(CourseSearchActivity.class).setup().get();
		type(search, R.id.search_edit_state, "CO");
		// Only the click and the service run happen while the server is down; the toast and dialog
		// checks run after Host.serverDown returns.
		Host.serverDown(() -> {
			search.findViewById(R.id.btn_search_submit).performClick();
			Host.runStartedServices();
			Host.idle();
		});
		assertEquals(search.getString(R.string.search_error), ShadowToast.getTextOfLatestToast());
		// The progress dialog is the latest dialog and must be dismissed, and no results screen
		// may be started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void ratingPickerSplitsARatingAndRebuildsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RatingPickerDialog picker = new RatingPickerDialog(activity);
		// A one-element array lets the lambda record the chosen rating; -1 means no choice has
		// arrived yet.
		float[] chosen = { -1 };
		picker.setOnRatingChosenListener(rating -> chosen[0] = rating);
		// The title is a format whose %s is filled with the current rating to one decimal place.
		picker.setTitle("Greens %s");
		// 7.25 shows as 7.3 in the title and splits into unit 7 and tenth 3, so the rating is
		// rounded to tenths before it is split.
		picker.setCurrentRating(7.25f);
		picker.show();
		assertEquals("Greens 7.3", shadowOf(picker).getTitle().toString());
		assertEquals("7", pickerText(picker, R.id.dialog_ratingpicker_unit));
		assertEquals("3", pickerText(picker, R.id.dialog_ratingpicker_tenth));

		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The rating handed back is rebuilt from the pickers, 7 + 3/10 = 7.3, not the 7.25 that
		// was set; the delta of 0 demands the exact float.
		assertEquals(7.3f, chosen[0], 0f);

		// a tenth that rounds up carries into the unit
		picker.setCurrentRating(4.97f);
		// 4.97 rounds to 5.0, so the unit becomes 5 and the tenth 0 instead of a tenth of 10.
		assertEquals("Greens 5.0", shadowOf(picker).getTitle().toString());
		assertEquals("5", pickerText(picker, R.id.dialog_ratingpicker_unit));
		assertEquals("0", pickerText(picker, R.id.dialog_ratingpicker_tenth));
	}

	@Test
	public void aScreenLeftWhileItsRequestRunsGetsNoneOfItsResults() throws Exception {
		Host.server();
		// Each screen that sends a request is built; the form screens are also filled and
		// submitted, while the splash and social screens are only set up.
		List<ActivityController<?>> screens = Arrays.asList(Robolectric.buildActivity(SplashActivity.class).setup(),
				Robolectric.buildActivity(SocialActivity.class).setup(),
				submitted(Robolectric.buildActivity(CourseSearchActivity.class), R.id.btn_search_submit,
						R.id.search_edit_state, "CO"),
				submitted(Robolectric.buildActivity(CourseRatingActivity.class, FOGLINE), R.id.btn_rating_submit,
						R.id.rating_edit_email, "golfer@example.com"),
				submitted(Robolectric.buildActivity(CourseCommentActivity.class, FOGLINE), R.id.btn_comment_submit,
						R.id.comment_edit_message, "Fast greens.", R.id.comment_edit_email, "golfer@example.com"),
				submitted(Robolectric.buildActivity(FeedbackActivity.class), R.id.btn_feedback_submit,
						R.id.feedback_edit_zipcode, "30301"),
				submitted(Robolectric.buildActivity(PanelistActivity.class), R.id.btn_panelist_submit,
						R.id.panelist_edit_first, "Jane", R.id.panelist_edit_last, "Doe", R.id.panelist_edit_email,
						"jane@example.com"));
		// Every screen is destroyed before any started service runs, so each result can only
		// arrive after its screen is gone.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
		Host.runStartedServices();

		// No destroyed screen may start another screen, and no late result may show a dialog or a
		// toast.
		for (ActivityController<?> screen : screens) {
			assertNull(shadowOf(screen.get()).getNextStartedActivity());
		}
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void httpRequestPostsOnlyWhenItHasDataAndAGroupRunsItsRequests() throws Exception {
		// A request without POST data is a GET; with data "b=c" it is a POST whose body is exactly
		// that string.
		assertEquals("GET", new HttpRequest("http://localhost/a", null).getHttpUriRequest().getMethod());
		HttpUriRequest post = new HttpRequest("http://localhost/a", "b=c", null).getHttpUriRequest();
		assertEquals("POST", post.getMethod());
		assertEquals("b=c", EntityUtils.toString(((HttpPost) post).getEntity()));
		// An empty URL and a URL with a space in its host both give no request at all, and nothing
		// is thrown.
		assertNull(new HttpRequest("", null).getHttpUriRequest());
		assertNull(new HttpRequest("http://bad host/", null).getHttpUriRequest());

		List<Integer> codes = new ArrayList<Integer>();
		// A group built with two nulls still runs its requests on the given client; the callback
		// records each status code, and exactly one 200 from content/version is expected.
		HttpRequestGroup group = new HttpRequestGroup(null, null);
		group.addRequest(new HttpRequest(Host.server().getBaseUrl() + "content/version",
				response -> codes.add(response.getStatusLine().getStatusCode())));
		group.execute(new DefaultHttpClient());
		assertEquals(Arrays.asList(200), codes);
	}

	@Test
	public void golfServiceReportsRunningThenFinishedOrTheError() throws Exception {
		Host.server();
		Context app = RuntimeEnvironment.getApplication();
		List<Object> got = new ArrayList<Object>();
		// The receiver's handler is on the main looper, so results reach the lambda only when
		// Host.idle() runs that looper.
		DetachableResultReceiver receiver = new DetachableResultReceiver(new Handler(Looper.getMainLooper()));
		receiver.setReceiver((code, data) -> {
			got.add(code);
			// On error the exception from EXTRA_EXCEPTION is appended after the code, so the list
			// reads code, then exception.
			if (code == GolfService.STATUS_ERROR)
				got.add(data.getSerializable(GolfService.EXTRA_EXCEPTION));
		});

		Host.runService(new Intent(GolfService.ACTION_SEARCH, null, app, GolfService.class)
				.putExtra(GolfService.EXTRA_STATE, "CO").putExtra(GolfService.EXTRA_STATUS_RECEIVER, receiver));
		Host.idle();
		// A search for state CO must report exactly two statuses, running and then finished.
		assertEquals(Arrays.asList(GolfService.STATUS_RUNNING, GolfService.STATUS_FINISHED), got);

		got.clear();
		// the server refuses a comment without a valid e-mail: an error, not a pending request
		Host.runService(new Intent(GolfService.ACTION_COMMENT, FOGLINE.getData(), app, GolfService.class)
				.putExtra(GolfService.EXTRA_MESSAGE, "Fast greens.").putExtra(GolfService.EXTRA_EMAIL, "nobody")
				.putExtra(GolfService.EXTRA_STATUS_RECEIVER, receiver));
		Host.idle();
		// Only the first two entries are status codes; the third is the exception the receiver
		// appended.
		assertEquals(Arrays.asList(GolfService.STATUS_RUNNING, GolfService.STATUS_ERROR), got.subList(0, 2));
		assertTrue(got.get(2) instanceof Exception);
		assertEquals(0, DatabaseUtils.queryNumEntries(new GolfDatabase(app).getReadableDatabase(), "pending_request"));
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Earlier toasts are cleared first, so the text checked comes from this click; the form's
	 * error string must show and no service may start.
	 */
	private static void refuses(Activity activity, int button, int message) {
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** The screen with its fields typed (id, text, ...) and its submit button clicked. */
	private static ActivityController<?> submitted(ActivityController<?> screen, int button, Object... fields) {
		// setup() brings the screen to resumed before typing. Fields are read in pairs, an Integer
		// view id and then its String text, so an odd count runs past the array.
		Activity activity = screen.setup().get();
		for (int i = 0; i < fields.length; i += 2) {
			type(activity, (Integer) fields[i], (String) fields[i + 1]);
		}
		activity.findViewById(button).performClick();
		return screen;
	}

	private static String pickerText(RatingPickerDialog picker, int id) {
		// Each picker part is a compound view; its text sits in the inner numberpicker_input
		// EditText found under the part's id.
		return ((EditText) picker.findViewById(id).findViewById(R.id.numberpicker_input)).getText().toString();
	}
}
