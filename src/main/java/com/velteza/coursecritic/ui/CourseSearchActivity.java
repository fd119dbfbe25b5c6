/*
 * Lets the user search courses by city, state and facility name. A search starts GolfService with
 * the trimmed fields and a DetachableResultReceiver; the running, error and finished codes come
 * back in onReceiveResult, which shows and dismisses a progress dialog. On finish the activity
 * counts the Search Results list through the content resolver and opens SearchResultsActivity, or
 * shows a dialog offering to nominate the course by e-mail.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.util.CompatibilityHelper;
import com.velteza.coursecritic.util.DetachableResultReceiver;

/**
 * Searches courses by city, state and facility name through GolfService. Results land in the
 * "Search Results" list; when there are none the user may nominate the course by e-mail.
 */
public class CourseSearchActivity extends Activity implements View.OnClickListener,
        DetachableResultReceiver.Receiver {

    /**
     * Id for showDialog; onCreateDialog builds the dialog once and the activity reuses it on later
     * calls.
     */
    private static final int DIALOG_NO_RESULTS = 1;

    /**
     * Travels to the service inside the search intent; the service reports its status through it,
     * and onDestroy detaches this activity from it.
     */
    private DetachableResultReceiver mReceiver;
    private EditText mCity;
    private EditText mState;
    private EditText mFacility;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_course_search);

        // Created on the main thread, so onReceiveResult runs there and may touch views.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        mCity = (EditText) findViewById(R.id.search_edit_city);
        mState = (EditText) findViewById(R.id.search_edit_state);
        mFacility = (EditText) findViewById(R.id.search_edit_facility);
        findViewById(R.id.btn_search_submit).setOnClickListener(this);
        findViewById(R.id.action_home).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The service's later results are dropped rather than reaching the closed screen.
        mReceiver.setReceiver(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_search_submit:
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden whether or not the input then passes the check in
            // submitSearch.
            imm.hideSoftInputFromWindow(mFacility.getWindowToken(), 0);
            submitSearch();
            break;

        case R.id.action_home:
            // Go home.
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking
            // a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Called right after startActivity so the home animations replace the default
            // transition.
            CompatibilityHelper.overridePendingTransition(this, R.anim.home_enter,
                    R.anim.home_exit);
            break;

        case R.id.action_settings:
            // Go to settings
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
            break;
        }
    }

    private String getTrimmedText(EditText field) {
        // Trimming makes a field of only spaces count as empty, both in the check and in the
        // search sent.
        return field.getText().toString().trim();
    }

    private void submitSearch() {
        String city = getTrimmedText(mCity);
        String state = getTrimmedText(mState);
        String facility = getTrimmedText(mFacility);

        // At least one field is needed.
        if (TextUtils.isEmpty(city) && TextUtils.isEmpty(state) && TextUtils.isEmpty(facility)) {
            Toast.makeText(this, R.string.search_error_input, Toast.LENGTH_SHORT).show();
            return;
        }

        // Empty fields are sent as empty strings, not left out; e.g. a search by state alone gives
        // city "" and facility "".
        Intent search = new Intent(this, GolfService.class);
        search.setAction(GolfService.ACTION_SEARCH);
        search.putExtra(GolfService.EXTRA_CITY, city);
        search.putExtra(GolfService.EXTRA_STATE, state);
        search.putExtra(GolfService.EXTRA_FACILITY, facility);
        // The receiver travels as a Parcelable extra; results reach this activity only while it is
        // attached.
        search.putExtra(GolfService.EXTRA_STATUS_RECEIVER, mReceiver);
        startService(search);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Error and finished dismiss the dialog shown by running, which the service sends first.
        switch (resultCode) {
        case GolfService.STATUS_RUNNING:
            // Indeterminate and not cancelable, so the dialog stays up until error or finished
            // arrives.
            mProgressDialog = ProgressDialog.show(this, null,
                    getString(R.string.search_progress_dialog), true, false);
            break;

        case GolfService.STATUS_ERROR:
            mProgressDialog.dismiss();
            // The service puts the failure in the bundle as a Serializable; it is logged, and the
            // user sees only a toast.
            Exception e = (Exception) resultData.getSerializable(GolfService.EXTRA_EXCEPTION);
            Log.e("CourseCritic", "Error searching courses", e);
            Toast.makeText(this, R.string.search_error, Toast.LENGTH_LONG).show();
            break;

        case GolfService.STATUS_FINISHED:
            mProgressDialog.dismiss();
            // Finished only means the service is done; whether anything matched is read from the
            // stored list.
            if (hasResults()) {
                startActivity(new Intent(this, SearchResultsActivity.class));
            } else {
                showDialog(DIALOG_NO_RESULTS);
            }
            break;
        }
    }

    private boolean hasResults() {
        // Queries the course rows of the Search Results list; a null cursor counts as no results,
        // and the cursor is closed as soon as it is counted.
        Cursor results = getContentResolver().query(
                GolfModel.GolfCourse.createUri(GolfModel.Ranking.LIST_SEARCH_RESULTS), null, null,
                null, null);
        boolean found = false;
        if (results != null) {
            found = results.getCount() > 0;
            results.close();
        }
        return found;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_NO_RESULTS:
            dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.search_dialog_no_results_msg))
                    .setPositiveButton(getString(R.string.search_dialog_no_results_btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Closes only the dialog; the entered fields stay for another
                                    // try.
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getString(R.string.search_dialog_no_results_btn_nominate),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Read at click time, since this dialog is reused.
                                    launchNominationIntent(CourseSearchActivity.this,
                                            getTrimmedText(mCity), getTrimmedText(mState),
                                            getTrimmedText(mFacility));
                                }
                            }).create();
            break;
        }
        return dialog;
    }

    /**
     * Opens an e-mail asking for the course to be added, prefilled with the given search values.
     */
    public static void launchNominationIntent(Context context, String city, String state,
            String facility) {
        // message/rfc822 limits the chooser to e-mail apps; the subject names the facility and the
        // body carries all three values, any of which may be an empty string.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.search_nominate_subject, facility));
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.search_nominate_message, city, state, facility));
        context.startActivity(intent);
    }
}
