package com.velteza.coursecritic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;

/**
 * One page of FavoritesActivity: the courses of the list named by the "list_name" extra, with
 * buttons to share or clear the list.
 */
public class FavoriteListActivity extends ListActivity implements View.OnClickListener {

    private static final int DIALOG_CONFIRM_CLEAR = 1;
    private static final int DIALOG_SHARE = 2;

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

        Cursor courses = managedQuery(GolfModel.GolfCourse.createUri(mListName), null, null,
                null, "facility_name");
        mAdapter = new SimpleCourseAdapter(this, courses);
        setListAdapter(mAdapter);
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
        courseDetail.setData(GolfModel.GolfCourse.createUri(mListName, id));
        startActivity(courseDetail);
    }

    private void clearList() {
        getContentResolver().delete(GolfModel.Ranking.CONTENT_URI, "list_name=?",
                new String[] { mListName });
        // The adapter does not requery by itself, so the emptied list is reloaded here.
        mAdapter.getCursor().requery();
    }

    /**
     * The share message with the list name, then one course name per line.
     */
    private String getShareText() {
        StringBuilder text = new StringBuilder(String.format(
                getString(R.string.favorites_share_msg), mListName));
        Cursor cursor = mAdapter.getCursor();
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
