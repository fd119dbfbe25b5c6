/*
 * Robolectric tests that drive the course screens end to end against the data Host.startup()
 * loads. They cover the ranked lists with their sorting and state sections, the course detail
 * screen and its actions, adding courses to lists, and the favorites pages with swiping, sharing
 * and clearing. Screens are opened the way the app opens them: a click, then building the next
 * activity from the intent it started. Rows are read by asking the list's adapter for a fresh view
 * at a position, so assertions do not depend on which rows the ListView has laid out.
 */
package com.velteza.coursecritic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.velteza.coursecritic.provider.GolfDatabase;
import com.velteza.coursecritic.provider.GolfModel.GolfCourse;
import com.velteza.coursecritic.provider.GolfModel.Ranking;
import com.velteza.coursecritic.ui.CourseAdapter;
import com.velteza.coursecritic.ui.CourseCommentActivity;
import com.velteza.coursecritic.ui.CourseDetailActivity;
import com.velteza.coursecritic.ui.CourseListActivity;
import com.velteza.coursecritic.ui.CourseRatingActivity;
import com.velteza.coursecritic.ui.CoursesActivity;
import com.velteza.coursecritic.ui.FavoritesActivity;
import com.velteza.coursecritic.ui.widget.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowManagingActivity.class)
public class CoursesTest {

	@Test
	public void coursesTabOpensTheRankedListsSortedAndBestInStateByState() throws Exception {
		Host.startup();
		CoursesActivity courses = Robolectric.buildActivity(CoursesActivity.class).setup().get();
		CourseListActivity top = open(courses, R.id.btn_courses_100_greatest, R.drawable.title_100_greatest,
				R.string.courses_toast_best_100);
		Button sort = top.findViewById(R.id.btn_sort);
		assertEquals("Magnolia Creek Club", name(top.getListView(), 0));
		// Each pair is the first row and the button label after one more click; the fourth click
		// returns to the starting order and label.
		String[] cycle = { "Montauk Winds", "Sort: Rank", "Aspen Meadow Golf Club", "Sort: Name",
				"Timberline Reserve", "Sort: Name", "Magnolia Creek Club", "Sort: Rank" };
		for (int i = 0; i < cycle.length; i += 2) {
			sort.performClick();
			assertEquals(cycle[i], name(top.getListView(), 0));
			assertEquals(cycle[i + 1], sort.getText().toString());
		}

		CourseListActivity pub = open(courses, R.id.btn_courses_100_public, R.drawable.title_100_public,
				R.string.courses_toast_best_100);
		assertEquals("Fogline Dunes", name(pub.getListView(), 0));
		// The public list is sortable like the greatest list.
		assertEquals(View.VISIBLE, pub.findViewById(R.id.btn_sort).getVisibility());

		CourseListActivity state = open(courses, R.id.btn_courses_state, R.drawable.title_best_in_state,
				R.string.courses_toast_best_state);
		ListView lv = state.getListView();
		assertEquals(View.GONE, state.findViewById(R.id.btn_sort).getVisibility());
		// The state list has no sort button and uses fast scroll to jump between states.
		assertTrue(lv.isFastScrollEnabled());
		StringBuilder headers = new StringBuilder();
		for (int p = 0; p < lv.getCount(); p++) {
			TextView header = row(lv, p).findViewById(R.id.item_course_header);
			headers.append(header.getVisibility() == View.VISIBLE ? header.getText() : "-").append(' ');
		}
		// A header shows on the first row of each state, and "-" marks a row without one: 13 rows
		// across eight states.
		assertEquals("AZ - CA - CO FL - GA NC - NY TX - ", headers.toString());
	}

	@Test
	public void courseDetailShowsTheCourseDialsMapsAndOffersItsMenu() throws Exception {
		Host.startup();
		CourseListActivity list = open(Robolectric.buildActivity(CoursesActivity.class).setup().get(),
				R.id.btn_courses_100_greatest, R.drawable.title_100_greatest, R.string.courses_toast_best_100);
		CourseDetailActivity detail = detail(list, 0);
		String[] shown = { "Magnolia Creek Club", "Architect: Thomas Greer", "2604 Magnolia Creek Dr.\nAugusta, GA",
				"7,380", "72", "74.80", "Ranked #1", "Azaleas in bloom every April." };
		int[] ids = { R.id.course_detail_name, R.id.course_detail_architect, R.id.course_detail_location,
				R.id.course_detail_yards, R.id.course_detail_par, R.id.course_detail_points, R.id.course_detail_rank,
				R.id.course_detail_more_info };
		for (int i = 0; i < ids.length; i++) {
			// Values are compared trimmed; yards show with a thousands separator and points with
			// two decimals.
			assertEquals(shown[i], text(detail, ids[i]).trim());
		}
		assertEquals(View.VISIBLE, detail.findViewById(R.id.course_detail_label_more_info).getVisibility());

		detail.findViewById(R.id.btn_course_phone).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// ACTION_DIAL opens the dialer with the course's number in a tel URI without placing the
		// call.
		assertEquals("tel://(706) 555-0101", dial.getDataString());
		for (int button : new int[] { R.id.btn_course_map, R.id.btn_course_directions }) {
			detail.findViewById(button).performClick();
			Intent map = shadowOf(detail).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, map.getAction());
			// The map button and the directions button both open the same view query built from
			// the course name and address.
			assertEquals("0,0?q=Magnolia Creek Club 2604 Magnolia Creek Dr.\nAugusta, GA",
					map.getData().getSchemeSpecificPart());
		}

		shadowOf(detail).clickMenuItem(R.id.option_menu_course_detail_rate);
		assertStarted(detail, CourseRatingActivity.class, detail.getIntent().getData());
		shadowOf(detail).clickMenuItem(R.id.option_menu_course_detail_comment);
		assertStarted(detail, CourseCommentActivity.class, detail.getIntent().getData());
		shadowOf(detail).clickMenuItem(R.id.option_menu_course_detail_faves);
		AlertDialog addTo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Magnolia Creek Club", shadowOf(addTo).getTitle().toString());
		// The add-to dialog is titled with the course name and offers three lists.
		assertEquals(3, shadowOf(addTo).getItems().length);

		// a course that came without a comment has no more info
		ContentValues noComment = new ContentValues();
		noComment.putNull("comment");
		new GolfDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().update("golf_course", noComment,
				"course_id=?", new String[] { "1010" });
		// After course 1010's comment is set to null, the detail opened from row 9, which is
		// expected to be that course, hides the more-info label.
		assertEquals(View.GONE, detail(list, 9).findViewById(R.id.course_detail_label_more_info).getVisibility());
	}

	@Test
	public void addToListFromRowMenuMoreButtonAndDetailMenuFillsTheFavoritesPages() throws Exception {
		Host.startup();
		CourseListActivity list = open(Robolectric.buildActivity(CoursesActivity.class).setup().get(),
				R.id.btn_courses_100_greatest, R.drawable.title_100_greatest, R.string.courses_toast_best_100);
		ListView lv = list.getListView();
		lv.getChildAt(0).performLongClick();
		pick("Magnolia Creek Club", 1);
		lv.getChildAt(1).findViewById(R.id.btn_course_more).performClick();
		pick("Fogline Dunes", 2);
		CourseDetailActivity detail = detail(list, 2);
		shadowOf(detail).clickMenuItem(R.id.option_menu_course_detail_faves);
		pick("Cypress Bluff Golf Club", 2);

		// Each of the three paths added one course to a different list, so each of the first three
		// pages holds exactly that course, in the order added.
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		Workspace pages = favorites.findViewById(R.id.favorites_workspace);
		String[] added = { "Magnolia Creek Club", "Fogline Dunes", "Cypress Bluff Golf Club" };
		for (int i = 0; i < added.length; i++) {
			ListView page = pages.getChildAt(i).findViewById(android.R.id.list);
			assertEquals(1, page.getCount());
			assertEquals(added[i], ((TextView) row(page, 0).findViewById(R.id.item_simple_course_name)).getText());
		}
	}

	@Test
	public void favoritesPagesSwipeListOpenShareAndClear() throws Exception {
		Host.startup();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		add(resolver, "My Wish List", 1004);
		add(resolver, "My Wish List", 1001);
		add(resolver, "My Pegboard", 1005);
		ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
		FavoritesActivity favorites = controller.get();
		Workspace pages = favorites.findViewById(R.id.favorites_workspace);
		String[] names = { "My Wish List", "My Pegboard", "My Favorites", "My Ratings" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(pages.getChildAt(i), R.id.favorites_list_title));
		}
		View empty = pages.getChildAt(2).findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// The empty third page shows the empty view with its message instead of rows.
		assertEquals(favorites.getString(R.string.favorites_empty_faves), text(pages.getChildAt(2), android.R.id.empty));
		assertShownPage(favorites, 0, "My Wish List");

		// back from a course opened from the wish list, its rows are still shown
		ListActivity wish = (ListActivity) favorites.getLocalActivityManager().getActivity("My Wish List");
		assertEquals("Fogline Dunes", text(detail(wish, 0), R.id.course_detail_name));
		// Pausing through resuming the favorites activity acts as the return from the detail
		// screen; Host.idle lets pending work finish before the row count is read.
		controller.pause().stop().restart().resume();
		Host.idle();
		assertEquals(2, wish.getListView().getCount());

		wish.getListView().getChildAt(0).performLongClick();
		ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// The row menu holds five items with removal from the current list first; choosing removal
		// deletes the ranking from the shown list and from the provider.
		assertEquals(5, menu.getCount());
		assertEquals("Remove from My Wish List", menu.getItem(0).toString());
		pick("Fogline Dunes", 0);
		assertEquals(1, wish.getListView().getCount());
		assertEquals(1, resolver.query(GolfCourse.createUri("My Wish List"), null, null, null, null).getCount());
		wish.getListView().getChildAt(0).findViewById(R.id.btn_simple_course_more).performClick();
		// The more button opens the add-to dialog for the remaining course; item 2 adds it to My
		// Favorites, which the next line checks.
		pick("Saguaro Ridge Golf Club", 2);
		assertEquals(1, resolver.query(GolfCourse.createUri("My Favorites"), null, null, null, null).getCount());
		wish.getListView().getChildAt(0).performLongClick();
		pick("Saguaro Ridge Golf Club", 3);
		// Item 3 of the row menu opens the rating screen for the row's ranking URI, course 1001 in
		// My Wish List.
		assertStarted(wish, CourseRatingActivity.class, GolfCourse.createUri("My Wish List", 1001));

		int[] swipe = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < swipe.length; i++) {
			// A leftward swipe: x goes 300, 160, 20 at 0, 50 and 100 ms at a fixed y, so the move
			// passes the slop horizontally, and the release at roughly 2800 pixels per second
			// counts as a fling to the next page.
			pages.dispatchTouchEvent(MotionEvent.obtain(0, 50 * i, swipe[i], 300 - 140 * i, 100, 0));
		}
		assertShownPage(favorites, 1, "My Pegboard");

		ListActivity pegboard = (ListActivity) favorites.getLocalActivityManager().getActivity("My Pegboard");
		assertEquals("Cypress Bluff Golf Club", text(detail(pegboard, 0), R.id.course_detail_name));
		String shareText = "My CourseCritic list, My Pegboard:\nCypress Bluff Golf Club";
		pegboard.findViewById(R.id.btn_share_list).performClick();
		pick("Share List", 0);
		Intent mail = shadowOf(pegboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(shareText, mail.getStringExtra(Intent.EXTRA_TEXT));
		// The recorded posts are cleared so that the first entry afterwards is this share.
		Facebook.getPosts().clear();
		pegboard.findViewById(R.id.btn_share_list).performClick();
		pick("Share List", 1);
		// Confirms the share dialog without editing it, so the posted message equals the list's
		// share text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Posting completes asynchronously, so the test waits until the success toast appears.
		Host.waitFor(() -> pegboard.getString(R.string.favorites_facebook_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(shareText, Facebook.getPosts().get(0).getString("message"));

		wish.findViewById(R.id.btn_clear_list).performClick();
		// The clear button asks for confirmation first; the row remains until the dialog is
		// confirmed.
		assertEquals(1, wish.getListView().getCount());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(0, wish.getListView().getCount());
		assertEquals(View.VISIBLE, wish.findViewById(android.R.id.empty).getVisibility());
		// Clearing affects only the wish list; the pegboard entry remains.
		assertEquals(1, resolver.query(GolfCourse.createUri("My Pegboard"), null, null, null, null).getCount());

		// rotated, the page shown before is shown again
		FavoritesActivity rotated = controller.recreate().get();
		Host.idle();
		assertShownPage(rotated, 1, "My Pegboard");
		Workspace shown = rotated.findViewById(R.id.favorites_workspace);
		assertTrue(shown.getWidth() > 0);
		// The restored page is applied once the width is known, so the scroll offset for page 1 is
		// one page width.
		assertEquals(shown.getWidth(), shown.getScrollX());
	}

	/** The Workspace shows the page, its circle alone is lit and its list is the resumed page. */
	private static void assertShownPage(FavoritesActivity favorites, int page, String list) {
		assertEquals(page, ((Workspace) favorites.findViewById(R.id.favorites_workspace)).getCurrentScreen());
		ViewGroup circles = favorites.findViewById(R.id.favorites_circle_holder);
		for (int i = 0; i < circles.getChildCount(); i++) {
			assertEquals(i == page, circles.getChildAt(i).isSelected());
		}
		assertEquals(list, favorites.getLocalActivityManager().getCurrentId());
	}

	@Test
	public void listModesNeedTheirExactFlagAndTheLogoItsExtra() throws Exception {
		Host.startup();
		Intent both = new Intent(RuntimeEnvironment.getApplication(), CourseListActivity.class)
				.putExtra(CourseListActivity.EXTRA_LIST_NAME, "Best in State")
				.setFlags(CourseListActivity.FLAG_ALLOW_SORTING | CourseListActivity.FLAG_ENABLE_STATE_SECTIONS);
		CourseListActivity list = Robolectric.buildActivity(CourseListActivity.class, both).setup().get();
		// Both flags together enable neither mode: there is no sort button, no fast scroll and no
		// state header. With no logo extra, the logo is hidden.
		assertEquals(View.GONE, list.findViewById(R.id.btn_sort).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.course_list_logo).getVisibility());
		assertFalse(list.getListView().isFastScrollEnabled());
		assertEquals("Aspen Meadow Golf Club", name(list.getListView(), 0));
		assertEquals(View.GONE, row(list.getListView(), 0).findViewById(R.id.item_course_header).getVisibility());
	}

	@Test
	public void stateSectionsIndexTheRowsAndFollowTheCursor() throws Exception {
		Host.startup();
		Context app = RuntimeEnvironment.getApplication();
		CourseAdapter adapter = new CourseAdapter(app, byState(app, "Best in State"), true, false);
		assertArrayEquals(new Object[] { "AZ", "CA", "CO", "FL", "GA", "NC", "NY", "TX" }, adapter.getSections());
		// Section 3 is FL, which starts at row 5 after AZ and CA with two rows each and CO with
		// one. Row 6 is FL's second row, so it maps back to section 3, and a position past the end
		// falls back to section 0.
		assertEquals(5, adapter.getPositionForSection(3));
		assertEquals(3, adapter.getSectionForPosition(6));
		assertEquals(0, adapter.getSectionForPosition(99));

		adapter.changeCursor(byState(app, "100 Greatest Public"));
		assertArrayEquals(new Object[] { "AZ", "CA", "CO", "FL", "NC", "NY", "TX" }, adapter.getSections());
		// Changing the cursor rebuilds the sections, here without GA; mapping a section to its
		// first row and back returns the same section.
		assertEquals(4, adapter.getSectionForPosition(adapter.getPositionForSection(4)));

		adapter.changeCursor(byState(app, "My Wish List"));
		// A list with no rows has no sections, and both lookups return 0.
		assertEquals(0, adapter.getSections().length);
		assertEquals(0, adapter.getPositionForSection(0));
		assertEquals(0, adapter.getSectionForPosition(0));
	}

	private static Cursor byState(Context app, String list) {
		// Rows are sorted by state, then rank, because the section index needs them grouped by
		// state.
		return app.getContentResolver().query(GolfCourse.createUri(list), null, null, null, "state, rank");
	}

	private static CourseListActivity open(Activity courses, int button, int logo, int toast) {
		courses.findViewById(button).performClick();
		Intent intent = shadowOf(courses).getNextStartedActivity();
		CourseListActivity list = Robolectric.buildActivity(CourseListActivity.class, intent).setup().get();
		ImageView shownLogo = list.findViewById(R.id.course_list_logo);
		// Checks that the list screen shows the logo for the chosen button and that opening it
		// raised the expected toast.
		assertEquals(logo, shadowOf(shownLogo.getDrawable()).getCreatedFromResId());
		assertEquals(list.getString(toast), ShadowToast.getTextOfLatestToast());
		return list;
	}

	private static CourseDetailActivity detail(ListActivity list, int position) {
		ListView lv = list.getListView();
		// Clicks the row as the ListView would, then builds the detail screen from the intent the
		// list started.
		lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
	}

	private static void assertStarted(Activity from, Class<?> activity, Object data) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		assertEquals(data, intent.getData());
	}

	/** Picks an item of the latest list dialog (context menu, add-to-list, share), checking its title. */
	private static void pick(String title, int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(item);
		// Host.idle lets the work triggered by the choice finish before the caller asserts.
		Host.idle();
	}

	private static void add(ContentResolver resolver, String list, long courseId) {
		ContentValues values = new ContentValues();
		values.put("list_name", list);
		values.put("fk_course_id", courseId);
		// Inserts a ranking row through the provider, linking the course id to the list name.
		resolver.insert(Ranking.CONTENT_URI, values);
	}

	private static View row(ListView lv, int position) {
		// Builds a fresh row view through the adapter without a recycled view, independent of what
		// the ListView has laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String name(ListView lv, int position) {
		return text(row(lv, position), R.id.item_course_name);
	}

	private static String text(Object parent, int id) {
		// Accepts either an activity or a view as the place to look up the id.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
