/*
 * Shows one saved course list, named by the list_name extra, sorted by facility name through a
 * managed cursor. A tap opens CourseDetailActivity; the context menu rates or comments on a course
 * or adds it to one of the three personal lists, and on the list being shown its entry removes the
 * course instead. The share and clear buttons open reused dialogs: clearing deletes every ranking
 * row of the list, and sharing builds text from the current cursor for SuccessShareActivity to
 * send by e-mail or Facebook.
 */
package com.velteza.coursecritic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;

/**
 * One page of FavoritesActivity: the courses of the list named by the "list_name" extra, with
 * buttons to share or clear the list. A long press or a row's more button opens the course
 * context menu, where the page's own "Add to" entry removes the course from this list.
 */
public class FavoriteListActivity extends ListActivity implements View.OnClickListener {

    private static final int DIALOG_CONFIRM_CLEAR = 1;
    private static final int DIALOG_SHARE = 2;

    /** The lists a course can be added to, their context menu entries and removal titles. */
    private static final String[] LISTS = { "My Wish List", "My Pegboard", "My Favorites" };
    private static final int[] LIST_ITEMS = { R.id.context_menu_course_add_wish,
            R.id.context_menu_course_add_pegboard, R.id.context_menu_course_add_faves };
    private static final int[] REMOVE_TITLES = { R.string.context_menu_course_remove_wish,
            R.string.context_menu_course_remove_pegboard, R.string.context_menu_course_remove_faves };

    /**
     * Used both for the page's content URI and as the list_name of its ranking rows; it also
     * decides which menu entry becomes a remove.
     */
    private String mListName;
    private SimpleCourseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_favorite_list);

        mListName = getIntent().getStringExtra("list_name");
        ((TextView) findViewById(R.id.favorites_list_title)).setText(mListName);
        ((TextView) findViewById(android.R.id.empty)).setText(getIntent().getStringExtra(
                "empty_msg"));

        findViewById(R.id.btn_share_list).setOnClickListener(this);
        findViewById(R.id.btn_clear_list).setOnClickListener(this);

        // managedQuery ties the cursor to the activity's lifecycle; rows come sorted by
        // facility_name.
        Cursor courses = managedQuery(GolfModel.GolfCourse.createUri(mListName), null, null,
                null, "facility_name");
        mAdapter = new SimpleCourseAdapter(this, courses);
        setListAdapter(mAdapter);
        registerForContextMenu(getListView());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_share_list:
            showDialog(DIALOG_SHARE);
            break;
        case R.id.btn_clear_list:
            showDialog(DIALOG_CONFIRM_CLEAR);
            break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item id is the course id.
        Intent courseDetail = new Intent(this, CourseDetailActivity.class);
        // The URI carries both this list's name and the course id.
        courseDetail.setData(GolfModel.GolfCourse.createUri(mListName, id));
        startActivity(courseDetail);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_course, menu);
        // The pressed position selects the adapter's cursor row, which then sits on that course so
        // its name can be read.
        Cursor course = (Cursor) mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(course.getString(course.getColumnIndex("facility_name")));
        // The view entry is dropped because a plain tap on the row already opens the course.
        menu.removeItem(R.id.context_menu_course_view);
        // E.g. on My Pegboard the pegboard entry is retitled as remove, while the other two still
        // add.
        for (int i = 0; i < LISTS.length; i++) {
            if (LISTS[i].equals(mListName)) {
                menu.findItem(LIST_ITEMS[i]).setTitle(REMOVE_TITLES[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter's item id is the course id.
        long courseId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        Uri course = GolfModel.GolfCourse.createUri(mListName, courseId);
        switch (item.getItemId()) {
        case R.id.context_menu_course_rate:
            startActivity(new Intent(this, CourseRatingActivity.class).setData(course));
            return true;
        case R.id.context_menu_course_comment:
            startActivity(new Intent(this, CourseCommentActivity.class).setData(course));
            return true;
        }
        // Finds the list whose entry was chosen; an item matching no list falls through to the
        // superclass.
        for (int i = 0; i < LISTS.length; i++) {
            if (item.getItemId() != LIST_ITEMS[i]) {
                continue;
            }
            if (LISTS[i].equals(mListName)) {
                // Removing deletes only the row of this list and course, and the cursor is
                // requeried so the course leaves the page at once.
                getContentResolver().delete(GolfModel.Ranking.CONTENT_URI,
                        "list_name=? AND fk_course_id=?",
                        new String[] { mListName, String.valueOf(courseId) });
                mAdapter.getCursor().requery();
            } else {
                // Adding inserts a bare row with just the list name and course id; this page's
                // cursor is left alone since it does not show that list.
                ContentValues values = new ContentValues();
                values.put("list_name", LISTS[i]);
                values.put("fk_course_id", courseId);
                getContentResolver().insert(GolfModel.Ranking.CONTENT_URI, values);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void clearList() {
        // The delete touches only ranking rows of this list name, not the course rows.
        getContentResolver().delete(GolfModel.Ranking.CONTENT_URI, "list_name=?",
                new String[] { mListName });
        // The adapter does not requery by itself, so the emptied list is reloaded here.
        mAdapter.getCursor().requery();
    }

    /**
     * The share message with the list name, then one course name per line.
     */
    private String getShareText() {
        // The list name fills the format's placeholder; e.g. a list with two courses yields the
        // message line followed by two name lines.
        StringBuilder text = new StringBuilder(String.format(
                getString(R.string.favorites_share_msg), mListName));
        Cursor cursor = mAdapter.getCursor();
        // moveToFirst is false on an empty list, so only the message is shared.
        if (cursor.moveToFirst()) {
            do {
                text.append('\n').append(cursor.getString(cursor.getColumnIndex("facility_name")));
            } while (cursor.moveToNext());
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_CLEAR:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.favorites_dialog_confirm_clear))
                    .setPositiveButton(getString(R.string.favorites_dialog_btn_clear),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Runs only from the positive button; cancel just closes the
                                    // dialog.
                                    clearList();
                                }
                            })
                    .setNegativeButton(getString(R.string.favorites_dialog_btn_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create();
            break;

        case DIALOG_SHARE:
            // Indexes 0 and 1 are the which values handled in the click switch below.
            final CharSequence[] options = new CharSequence[2];
            options[0] = getString(R.string.favorites_share_email);
            options[1] = getString(R.string.favorites_share_facebook);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.favorites_dialog_share_title))
                    .setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The text is built at each click, since this dialog is reused.
                            switch (which) {
                            case 0:
                                SuccessShareActivity.shareByEmail(FavoriteListActivity.this,
                                        getShareText());
                                break;
                            case 1:
                                SuccessShareActivity.shareOnFacebook(FavoriteListActivity.this,
                                        getShareText());
                                break;
                            }
                        }
                    }).create();
            break;
        }
        return dialog;
    }
}
