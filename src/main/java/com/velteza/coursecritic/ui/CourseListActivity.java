/*
 * Shows one named course list from the content provider. It queries by list name in onCreate, and
 * again after each sort change by swapping in a new cursor and adapter. The launching intent
 * supplies the list name, an optional logo resource, an optional toast message and a flags value
 * that picks either a sortable list or a state-grouped list. Tapping a row opens course detail. A
 * long press stores the row's name and rank as tags on the list, and the context menu built next
 * reads them to set its title and to drop the view entry for unranked rows.
 */
package com.velteza.coursecritic.ui;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;
import com.velteza.coursecritic.util.AdManager;
import com.velteza.coursecritic.util.CompatibilityHelper;
import com.flurry.android.FlurryAgent;

public class CourseListActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * These are compared with the whole intent flags value, not tested as bits, so only exactly 1
	 * or exactly 2 has an effect; a value of 3 gets neither the sort button nor state sections.
	 */
	public static final int FLAG_ALLOW_SORTING = 1;
	public static final int FLAG_ENABLE_STATE_SECTIONS = 2;

	public static final String EXTRA_LIST_NAME = "list_name";
	public static final String EXTRA_LIST_LOGO = "list_logo";
	public static final String EXTRA_TOAST_MSG = "toast_msg";

	/**
	 * Passed as the order clause of each query; cycleSort recognises only four values, so the
	 * state-grouped order is never cycled, matching the sort button being hidden in that mode.
	 */
	private String mSortOrder;
	private String mListName;

	private CursorAdapter mAdapter;

	private Button mSortBtn;

	private boolean mShowStateHeaders = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_course_list);

		ViewGroup adFrame = (ViewGroup)findViewById(R.id.ad_frame);
		adFrame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_COURSES));

		mListName = getIntent().getStringExtra(EXTRA_LIST_NAME);

		findViewById(R.id.action_home).setOnClickListener(this);
		findViewById(R.id.action_settings).setOnClickListener(this);


		// The message is optional; null or an empty string shows nothing.
		String toastMsg = getIntent().getStringExtra(EXTRA_TOAST_MSG);
		if (!TextUtils.isEmpty(toastMsg))
			Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();

		// Only these three exact list names log an analytics event; any other name, including
		// null, logs nothing.
		if ("100 Greatest".equals(mListName)) {
			FlurryAgent.onEvent("Course 100 Greatest");
		} else if ("100 Greatest Public".equals(mListName)) {
			FlurryAgent.onEvent("Course 100 Public");
		} else if ("Best in State".equals(mListName)) {
			FlurryAgent.onEvent("Course Best in State");
		}

		// A missing logo extra reads as 0, and any value not above 0 hides the logo view entirely.
		int logoResId = getIntent().getIntExtra(EXTRA_LIST_LOGO, 0);
		ImageView courseListLogo = (ImageView)findViewById(R.id.course_list_logo);
		if (logoResId > 0) {
			courseListLogo.setImageResource(logoResId);
		} else {
			courseListLogo.setVisibility(View.GONE);
		}

		mSortBtn = (Button)findViewById(R.id.btn_sort);
		int flags = getIntent().getFlags();
		if (flags == FLAG_ALLOW_SORTING) {
			mSortBtn.setOnClickListener(this);
		} else {
			mSortBtn.setVisibility(View.GONE);
		}
		// State sections put state first in the order, so rows group by state and then by rank and
		// name within each state.
		if (flags == FLAG_ENABLE_STATE_SECTIONS) {
			getListView().setFastScrollEnabled(true);
			mShowStateHeaders = true;
			mSortOrder = "state, rank, facility_name";
		} else {
			mSortOrder = "rank, facility_name";
		}

		getListView().setOnItemLongClickListener(this);

		runCourseQuery();
	}

	private void runCourseQuery() {
		// Each sort change builds a fresh managed cursor and adapter and replaces the old ones; the
		// old cursor is released, not kept and requeried on every restart.
		if (mAdapter != null) {
			stopManagingCursor(mAdapter.getCursor());
			mAdapter.getCursor().close();
		}
		// managedQuery ties the new cursor to the activity lifecycle until the next sort change
		// unmanages it.
		Cursor courseData = managedQuery(GolfModel.GolfCourse.createUri(mListName), null, null, null, mSortOrder);

		mAdapter = new CourseAdapter(this, courseData, mShowStateHeaders, false);
		setListAdapter(mAdapter);
	}

	/**
	 * Inserts one ranking row linking the course id to a user list name; the returned URI is
	 * ignored, so no confirmation is shown.
	 */
	private void addCourseToList(long courseId, String listName) {
		ContentValues values = new ContentValues();
		values.put("list_name", listName);
		values.put("fk_course_id", courseId);

		ContentResolver resolver = getContentResolver();
		resolver.insert(GolfModel.Ranking.CONTENT_URI, values);
	}

	@Override
	protected void onPause() {
		// Context menu registration is held only while the activity is in the foreground, paired
		// with onResume.
		unregisterForContextMenu(getListView());
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerForContextMenu(getListView());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_home:
				Intent home = new Intent(this, MainActivity.class);
				// CLEAR_TOP returns to an existing main screen by closing the activities above it
				// instead of stacking another copy.
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				CompatibilityHelper.overridePendingTransition(this, R.anim.home_enter, R.anim.home_exit);
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.btn_sort:
				cycleSort();
				break;
		}
	}

	/**
	 * Steps through four orders in a loop: rank ascending, rank descending, name ascending, name
	 * descending, then back to rank ascending. The label changes only where the key switches
	 * between rank and name, so it names the key, not the direction. An order outside the four is
	 * left unchanged but still requeried.
	 */
	private void cycleSort() {
		if (mSortOrder.equals("rank, facility_name")) {
			// sort by rank descending
			mSortOrder = "rank DESC, facility_name";
		} else if (mSortOrder.equals("rank DESC, facility_name")) {
			// sort by name ascending
			mSortOrder = "facility_name";
			mSortBtn.setText(getString(R.string.courses_sort_name));
		} else if (mSortOrder.equals("facility_name")) {
			// sort by name descending
			mSortOrder = mSortOrder + " DESC";
		} else if (mSortOrder.equals("facility_name DESC")) {
			// sort by rank ascending
			mSortOrder = "rank, facility_name";
			mSortBtn.setText(getString(R.string.courses_sort_rank));
		}
		runCourseQuery();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		viewCourseDetail(id);
	}

	private void viewCourseDetail(long id) {
		// Ids of 0 or below open nothing.
		if (id > 0) {
			Intent courseDetail = new Intent(this, CourseDetailActivity.class);
			courseDetail.setData(GolfModel.GolfCourse.createUri(mListName, id));
			startActivity(courseDetail);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Grab the name of the course to display it in the context menu
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);
		// The tags go on the list itself, the view registered for the context menu; returning
		// false lets the long press go on to open that menu, where onCreateContextMenu reads them.
		parent.setTag(R.id.item_course_name, cursor.getString(cursor.getColumnIndex("facility_name")));
		parent.setTag(R.id.item_course_rank, cursor.getInt(cursor.getColumnIndex("rank")));
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The row is read again from the adapter's current cursor by menu position, and its
		// course_id column supplies the id for every action below.
		Cursor c = mAdapter.getCursor();
		c.moveToPosition(info.position);
		long courseId = c.getLong(c.getColumnIndex("course_id"));
		switch (item.getItemId()) {
			case R.id.context_menu_course_view:
				viewCourseDetail(courseId);
				break;
			case R.id.context_menu_course_add_wish:
				addCourseToList(courseId, "My Wish List");
				break;
			case R.id.context_menu_course_add_pegboard:
				addCourseToList(courseId, "My Pegboard");
				break;
			case R.id.context_menu_course_add_faves:
				addCourseToList(courseId, "My Favorites");
				break;
			case R.id.context_menu_course_rate:
				Intent rate = new Intent(this, CourseRatingActivity.class);
				rate.setData(GolfModel.GolfCourse.createUri(mListName, courseId));
				startActivity(rate);
				break;
			case R.id.context_menu_course_comment:
				Intent comment = new Intent(this, CourseCommentActivity.class);
				comment.setData(GolfModel.GolfCourse.createUri(mListName, courseId));
				startActivity(comment);
				break;
			// Unknown items go to the base class, whose answer is returned instead of true.
			default:
				consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_course, menu);
		menu.setHeaderTitle((String)v.getTag(R.id.item_course_name));

		// Relies on onItemLongClick having stored the rank tag first. A row ranked below 1, e.g.
		// 0, loses only the view entry; add, rate and comment stay.
		if ((Integer)v.getTag(R.id.item_course_rank) < 1) {
			menu.removeItem(R.id.context_menu_course_view);
		}
	}

}
