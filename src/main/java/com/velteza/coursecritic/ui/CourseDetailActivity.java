/*
 * Shows one course, loaded from the intent's data URI, with an ad banner and action bar buttons.
 * updateCourse fills the labels, hides tags and sections that have no value, and saves the name,
 * id, phone and map URI in fields. Click handlers and the add-to-list dialog later read those
 * fields, so they stay null or zero when the query returns no row. The options menu passes the
 * same URI to the rating and comment screens. It can also open a dialog that inserts the course
 * into one of three named lists through the ranking provider.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;
import com.velteza.coursecritic.util.AdManager;
import com.velteza.coursecritic.util.CompatibilityHelper;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;

public class CourseDetailActivity extends Activity implements View.OnClickListener {

    private static final DecimalFormat sYardsFormat = new DecimalFormat(
            "###,###");
    private static final DecimalFormat sPointsFormat = new DecimalFormat(
            "###.00");

    /**
     * Id passed to showDialog; the activity creates the dialog once and reuses it for later shows.
     */
    private static final int DIALOG_ADD_TO_LIST = 1;

    private String mFacilityName;
    private long mCourseId;
    private String mPhoneNumber;
    /**
     * Set only by updateCourse, which must run before the click handlers and dialog use these
     * fields.
     */
    private Uri mMapData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_course_detail);

        FlurryAgent.onEvent("Course Detail");
        
        ViewGroup adFrame = (ViewGroup) findViewById(R.id.ad_frame);
        adFrame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_COURSES));

        findViewById(R.id.action_home).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);

        Uri courseUri = getIntent().getData();
        // A null projection asks for all columns, since updateCourse reads many of them.
        Cursor cursor = managedQuery(courseUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            updateCourse(cursor);
        }
    }

    private void updateCourse(Cursor c) {
        // Address line one, an optional line two, then "city, state", each separated by newlines.
        StringBuilder location = new StringBuilder();
        location.append(c.getString(c.getColumnIndex("address_1"))).append('\n');
        String address2 = c.getString(c.getColumnIndex("address_2"));
        if (!TextUtils.isEmpty(address2)) {
            location.append(address2).append('\n');
        }
        location.append(c.getString(c.getColumnIndex("city"))).append(", ");
        location.append(c.getString(c.getColumnIndex("state")));

        mFacilityName = c.getString(c.getColumnIndex("facility_name"));
        mCourseId = c.getLong(c.getColumnIndex("course_id"));
        mPhoneNumber = c.getString(c.getColumnIndex("phone"));
        // A geo URI with a 0,0 point and a q query lets a maps app search by name plus address;
        // Uri.encode escapes the spaces and newlines.
        mMapData = Uri.parse("geo:0,0?q="
                + Uri.encode(c.getString(c.getColumnIndex("facility_name"))
                        + " " + location.toString()));

        bindText(R.id.course_detail_name, mFacilityName);

        String architect = c.getString(c.getColumnIndex("architect"));
        // With no architect the label is left untouched and keeps whatever text the layout gives
        // it.
        if (!TextUtils.isEmpty(architect)) {
            bindText(
                    R.id.course_detail_architect,
                    String.format(getString(R.string.course_detail_architect,
                            architect)));
        }
        bindText(R.id.course_detail_location, location.toString());

        // The comment column holds HTML and may be null. If the rendered text is empty, the label
        // and divider are hidden.
        String comment = c.getString(c.getColumnIndex("comment"));
        Spanned moreInfo = Html.fromHtml(comment == null ? "" : comment);
        if (!TextUtils.isEmpty(moreInfo.toString())) {
            ((TextView) findViewById(R.id.course_detail_more_info))
                    .setText(moreInfo);
        } else {
            findViewById(R.id.course_detail_more_info_divider).setVisibility(
                    View.GONE);
            findViewById(R.id.course_detail_label_more_info).setVisibility(
                    View.GONE);
        }

        int yards = c.getInt(c.getColumnIndex("yards"));
        // Example: 6842 shows as "6,842"; zero or less hides the yards tag.
        if (yards > 0) {
            bindText(R.id.course_detail_yards, sYardsFormat.format(yards));
        } else {
            findViewById(R.id.course_detail_tag_yards).setVisibility(View.GONE);
        }

        int par = c.getInt(c.getColumnIndex("par"));
        if (par > 0) {
            bindText(R.id.course_detail_par, Integer.toString(par));
        } else {
            findViewById(R.id.course_detail_tag_par).setVisibility(View.GONE);
        }

        int rank = -1;
        float points = -1;
        try {
            rank = c.getInt(c.getColumnIndex("rank"));
            // Points are stored in hundredths, e.g. 750 shows as "7.50".
            points = c.getFloat(c.getColumnIndex("points")) / 100f;
        } catch (Exception e) {
            // Rank or points not present.
        }

        if (points > 0) {
            bindText(R.id.course_detail_points, sPointsFormat.format(points));
        } else {
            findViewById(R.id.course_detail_tag_points)
                    .setVisibility(View.GONE);
        }

        // The rank label is a format string that takes the rank, e.g. 12; unranked courses lose
        // both the rank text and its divider.
        if (rank > 0) {
            String rankStr = getString(R.string.course_detail_label_rank);
            bindText(R.id.course_detail_rank, String.format(rankStr, rank));
        } else {
            findViewById(R.id.course_detail_rank).setVisibility(View.GONE);
            findViewById(R.id.course_detail_rank_divider).setVisibility(
                    View.GONE);
        }

        Button phoneBtn = (Button) findViewById(R.id.btn_course_phone);
        // Without a number the button is hidden, so the phone click case only runs when a number
        // exists.
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            phoneBtn.setText(mPhoneNumber);
            phoneBtn.setOnClickListener(this);
        } else {
            phoneBtn.setVisibility(View.GONE);
        }

        // Map and directions open the same geo URI.
        findViewById(R.id.btn_course_map).setOnClickListener(this);
        findViewById(R.id.btn_course_directions).setOnClickListener(this);
    }

    private void bindText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
        case R.id.btn_course_phone:
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            String uriStr = "tel://" + mPhoneNumber;
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uriStr));
            startActivity(intent);
            break;

        case R.id.btn_course_map:
        case R.id.btn_course_directions:
            intent = new Intent(Intent.ACTION_VIEW, mMapData);
            startActivity(intent);
            break;

        // ACTION BAR BUTTONS
        case R.id.action_home:
            // Go home.
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            CompatibilityHelper.overridePendingTransition(this, R.anim.home_enter,
                    R.anim.home_exit);
            break;

        case R.id.action_settings:
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            break;

        // Views with no matching id do nothing.
        default:

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_course_detail, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.option_menu_course_detail_rate:
            Intent intent = new Intent(this, CourseRatingActivity.class);
            // The same course URI is passed on so the rating screen loads this course.
            intent.setData(getIntent().getData());
            startActivity(intent);
            return true;

        case R.id.option_menu_course_detail_comment:
            intent = new Intent(this, CourseCommentActivity.class);
            intent.setData(getIntent().getData());
            startActivity(intent);
            return true;

        case R.id.option_menu_course_detail_faves:
            // Returns the superclass result rather than true, after asking for the add-to-list
            // dialog.
            showDialog(DIALOG_ADD_TO_LIST);
            return super.onOptionsItemSelected(item);

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs once per id because the activity caches the dialog, so the title keeps the facility
     * name from the first show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ADD_TO_LIST:
            final CharSequence[] options = new CharSequence[3];
            options[0] = getString(R.string.context_menu_course_add_wish);
            options[1] = getString(R.string.context_menu_course_add_pegboard);
            options[2] = getString(R.string.context_menu_course_add_faves);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(mFacilityName)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which follows the order of the options array: 0 is the wish list, 1
                            // the pegboard, 2 favorites.
                            switch (which) {
                            case 0:
                                addCourseToList(mCourseId,
                                        "My Wish List");
                                break;
                            case 1:
                                addCourseToList(mCourseId,
                                        "My Pegboard");
                                break;
                            case 2:
                                addCourseToList(mCourseId,
                                        "My Favorites");
                                break;
                            }
                        }
                    })
                    .setNegativeButton(
                            getString(R.string.favorites_dialog_btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                }
                            }).create();
            break;

        default:
            break;
        }
        return dialog;
    }

    /**
     * Inserts one row that links the course id to the list name through the ranking content URI;
     * the insert's result is not read.
     */
    private void addCourseToList(long courseId, String listName) {
        ContentValues values = new ContentValues();
        values.put("list_name", listName);
        values.put("fk_course_id", courseId);
        getContentResolver().insert(GolfModel.Ranking.CONTENT_URI, values);
    }

}
