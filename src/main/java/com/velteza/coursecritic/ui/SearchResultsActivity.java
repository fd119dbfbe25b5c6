/*
 * Lists stored search results from the content provider, sorted by facility name, under an ad and
 * an action bar. A tap is turned into a long press: onItemLongClick saves the row's course name as
 * a tag on the list and returns false, so the context menu registered in onResume opens with that
 * name as its header. Menu choices either insert a row linking the course id to a named list or
 * open the rating or comment screen with a per-course URI.
 */
package com.velteza.coursecritic.ui;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;
import com.velteza.coursecritic.util.AdManager;
import com.velteza.coursecritic.util.CompatibilityHelper;
import com.flurry.android.FlurryAgent;

public class SearchResultsActivity extends ListActivity implements
        View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Kept so onContextItemSelected can reach the cursor behind the list.
     */
    private SimpleCourseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_search_results);

        ViewGroup adFrame = (ViewGroup) findViewById(R.id.ad_frame);
        adFrame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_COURSES));

        // Logged once per creation, not on each resume.
        FlurryAgent.onEvent("Course All");

        // Setup Action Bar
        findViewById(R.id.action_home).setOnClickListener(this);
        findViewById(R.id.btn_nominate).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);

        // Setup ListView
        ListView list = getListView();
        list.setOnItemLongClickListener(this);
        // NOTE: cannot setDivider(int color), the color must be packaged as a
        // Drawable
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.golf_green)));
        // NOTE: the int given as the divider height is in pixels, so convert
        // 1dip to pixels here.
        list.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));

        // managedQuery ties the cursor to this activity's lifecycle. The same "Search Results"
        // name builds the per-course URIs passed to the rating and comment screens.
        Cursor searchResults = managedQuery(GolfModel.GolfCourse.createUri("Search Results"), null, null, null, "facility_name ASC");
        mAdapter = new SimpleCourseAdapter(this, searchResults);
        setListAdapter(mAdapter);

        // Show the search result hint now and again after a delay
        Toast.makeText(this, R.string.search_result_toast, Toast.LENGTH_LONG)
                .show();
        // Posted to a Handler on the main thread, so 3500 ms after creation the same hint is shown
        // a second time.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(SearchResultsActivity.this,
                        R.string.search_result_toast, Toast.LENGTH_LONG).show();
            }
        }, 3500);
    }
    
    /**
     * Inserts a Ranking row pairing a list name with a course id; the names passed in match the
     * page names used on the favorites screen.
     */
    private void addCourseToList(long courseId, String listName) {
        ContentValues values = new ContentValues();
        values.put("list_name", listName);
        values.put("fk_course_id", courseId);
        getContentResolver().insert(GolfModel.Ranking.CONTENT_URI, values);
    }

    @Override
    protected void onPause() {
        // Paired with registration in onResume, so the list offers its context menu only while
        // this screen is in the foreground.
        unregisterForContextMenu(getListView());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerForContextMenu(getListView());        
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.action_home:
            Intent home = new Intent(this, MainActivity.class);
            // If MainActivity is already in the task, the activities above it are finished and it
            // is brought back instead of a new copy being stacked.
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
            CompatibilityHelper.overridePendingTransition(this, R.anim.home_enter,
                    R.anim.home_exit);
            break;
        case R.id.btn_nominate:
            CourseSearchActivity.launchNominationIntent(this, "", "", "");
            break;
        case R.id.action_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap becomes a long click, so it also sets the header tag and opens the context menu.
        v.performLongClick();
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
            int position, long id) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        // The name is stored on the list view itself, not the row, and onCreateContextMenu reads
        // it back as the menu header.
        adapterView.setTag(R.id.item_course_name, cursor.getString(cursor.getColumnIndex("facility_name")));
        // Returning false leaves the long click unconsumed, so the framework goes on to show the
        // context menu.
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Cursor cursor = mAdapter.getCursor();
        // Moves the adapter's shared cursor to the pressed row to read its course_id; the cursor
        // stays at that position afterwards.
        cursor.moveToPosition(menuInfo.position);
        long courseId = cursor.getLong(cursor.getColumnIndex("course_id"));

        switch (item.getItemId()) {
        case R.id.context_menu_course_add_wish:
            addCourseToList(courseId, "My Wish List");
            break;
        case R.id.context_menu_course_add_pegboard:
            addCourseToList(courseId, "My Pegboard");
            break;
        case R.id.context_menu_course_add_faves:
            addCourseToList(courseId, "My Favorites");
            break;
        case R.id.context_menu_course_rate: {
            Intent rate = new Intent(this, CourseRatingActivity.class);
            rate.setData(GolfModel.GolfCourse.createUri("Search Results", courseId));
            startActivity(rate);
        }
            break;
        case R.id.context_menu_course_comment: {
            Intent comment = new Intent(this, CourseCommentActivity.class);
            comment.setData(GolfModel.GolfCourse.createUri("Search Results", courseId));
            startActivity(comment);
        }
            break;
        default:
            // Items this screen does not handle go to the default handling, and its result is
            // returned.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_course, menu);
        menu.setHeaderTitle((String) v.getTag(R.id.item_course_name));
        // The inflated menu includes a view entry that this screen does not offer.
        menu.removeItem(R.id.context_menu_course_view);
    }
}
