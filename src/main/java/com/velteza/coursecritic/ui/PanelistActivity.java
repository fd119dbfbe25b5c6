/*
 * Panelist sign-up form that takes first name, last name and email and sends them to GolfService
 * as a PANELIST_REQUEST action. A requirements button opens WebActivity with the name of a bundled
 * HTML file. Status codes from the service come back through a result receiver: RUNNING opens a
 * progress dialog, while ERROR logs the exception and FINISHED confirms; both dismiss the dialog,
 * show a toast and close the screen. The receiver is detached in onDestroy so late results are not
 * delivered here.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.util.DetachableResultReceiver;

public class PanelistActivity extends Activity implements View.OnClickListener,
        DetachableResultReceiver.Receiver {

    /**
     * Passed to WebActivity under the filename extra when the requirements button is pressed.
     */
    public static final String PANELIST_REQUIREMENTS_FILENAME = "panelist_requirements.html";
    
    private ProgressDialog mProgressDialog;
    private DetachableResultReceiver mReceiver;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_panelist);
        // The soft keyboard stays hidden whenever the window gains focus, until a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Action Bar setup
        ImageButton actionHome = (ImageButton) findViewById(R.id.action_home);
        // The home button shows a gear icon and closes this screen; the settings button and
        // separator are removed.
        actionHome.setImageResource(R.drawable.gear_icon);
        actionHome.setOnClickListener(this);
        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_separator_settings).setVisibility(View.GONE);

        // Setting up result receiver
        mReceiver = new DetachableResultReceiver(new Handler());
        // Created on the main thread, so service results are handled on the UI thread.
        mReceiver.setReceiver(this);

        mFirstName = (EditText) findViewById(R.id.panelist_edit_first);
        mLastName = (EditText) findViewById(R.id.panelist_edit_last);
        mEmail = (EditText) findViewById(R.id.panelist_edit_email);

        findViewById(R.id.btn_panelist_submit).setOnClickListener(this);
        findViewById(R.id.btn_panelist_requirements).setOnClickListener(this);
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
        case R.id.action_home:
            finish();
            break;
        case R.id.btn_panelist_submit:
            // Dismiss keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Any field's window token works because all fields share this window.
            imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

            submitPanelistRequest();
            break;
        case R.id.btn_panelist_requirements:
            Intent requirements = new Intent(this, WebActivity.class);
            // Only the file name is passed; WebActivity decides how to load and show it.
            requirements.putExtra("filename", PANELIST_REQUIREMENTS_FILENAME);
            startActivity(requirements);
            break;
        }
    }

    private void submitPanelistRequest() {
        // All three fields are required. A field of only spaces counts as empty.
        if (isEmpty(mFirstName) || isEmpty(mLastName) || isEmpty(mEmail)) {
            Toast.makeText(this, R.string.panelist_error_input, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent panelistRequest = new Intent(this, GolfService.class);
        panelistRequest.setAction("com.velteza.coursecritic.action.PANELIST_REQUEST");
        // Values are trimmed before sending, matching the check, so " Ann " goes out as "Ann". The
        // email is checked only for being non-blank, not for its format.
        panelistRequest.putExtra("com.velteza.coursecritic.extra.FIRST_NAME", mFirstName.getText().toString()
                .trim());
        panelistRequest.putExtra("com.velteza.coursecritic.extra.LAST_NAME", mLastName.getText().toString().trim());
        panelistRequest.putExtra("com.velteza.coursecritic.extra.EMAIL", mEmail.getText().toString().trim());
        // The receiver travels as a Parcelable extra so the service can post status codes back.
        panelistRequest.putExtra("com.velteza.coursecritic.extra.STATUS_RECEIVER", mReceiver);
        startService(panelistRequest);
    }

    /**
     * Trims before testing, so a field of only whitespace fails the check.
     */
    private boolean isEmpty(EditText field) {
        return TextUtils.isEmpty(field.getText().toString().trim());
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Other codes are ignored. The dialog cannot be cancelled, so it stays until error or
        // finished dismisses it.
        switch (resultCode) {
        case GolfService.STATUS_RUNNING:
            mProgressDialog = ProgressDialog.show(this, null,
                    getString(R.string.panelist_progress_dialog), true, false);
            break;

        case GolfService.STATUS_ERROR:
            mProgressDialog.dismiss();

            // The service stores the cause under this key; it is logged with its stack trace.
            Exception e = (Exception) resultData
                    .getSerializable("com.velteza.coursecritic.extra.EXCEPTION");
            Log.e("CourseCritic", "Error submitting panelist request", e);
            Toast.makeText(this, R.string.panelist_failure, Toast.LENGTH_LONG)
                    .show();
            // Closes on failure as well as success, so a retry means reopening the screen.
            finish();
            break;

        case GolfService.STATUS_FINISHED:
            mProgressDialog.dismiss();

            Toast.makeText(this, R.string.panelist_success, Toast.LENGTH_LONG)
                    .show();
            finish();
            break;
        }
    }
}
