/*
 * Collects a feedback message, zip code and subscriber choice and sends them to GolfService as a
 * FEEDBACK action. Submitting hides the keyboard, checks only that the zip code is not blank, then
 * starts the service with a result receiver attached as an extra. The service reports through
 * onReceiveResult: RUNNING opens a progress dialog, while ERROR or FINISHED dismisses it, shows a
 * toast and closes the screen. The receiver is detached in onDestroy.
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
import android.widget.RadioGroup;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.util.DetachableResultReceiver;

public class FeedbackActivity extends Activity implements View.OnClickListener,
        DetachableResultReceiver.Receiver {

    private ProgressDialog mProgressDialog;
    private DetachableResultReceiver mReceiver;

    private EditText mMessage;
    private EditText mZipcode;
    private RadioGroup mSubscriberRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_feedback);
        // The soft keyboard stays hidden whenever the window gains focus, until the user taps a
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Action Bar setup
        ImageButton actionHome = (ImageButton) findViewById(R.id.action_home);
        // The home button shows a gear icon and closes this screen in onClick; the settings button
        // and its separator are removed.
        actionHome.setImageResource(R.drawable.gear_icon);
        actionHome.setOnClickListener(this);
        findViewById(R.id.action_settings).setVisibility(View.GONE);
        findViewById(R.id.action_separator_settings)
                .setVisibility(View.GONE);

        // Setting up result receiver
        mReceiver = new DetachableResultReceiver(new Handler());
        // The Handler is created on the main thread here, so results from the service arrive on
        // the UI thread, where onReceiveResult can show dialogs and toasts.
        mReceiver.setReceiver(this);

        mMessage = (EditText) findViewById(R.id.feedback_edit_message);
        mZipcode = (EditText) findViewById(R.id.feedback_edit_zipcode);
        mSubscriberRadio = (RadioGroup) findViewById(R.id.feedback_subscriber_radio);

        findViewById(R.id.btn_feedback_submit).setOnClickListener(this);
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
        case R.id.btn_feedback_submit:
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Any view's window token works here because all the fields share this activity's
            // window.
            imm.hideSoftInputFromWindow(mZipcode.getWindowToken(), 0);
            submitFeedback();
            break;
        }
    }

    private void submitFeedback() {
        // Only the zip code is required; a blank message is still sent. A zip of only spaces trims
        // to an empty string and shows the error toast.
        if (isEmpty(mZipcode)) {
            Toast.makeText(this, R.string.feedback_error_input,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // @formatter:off
        Intent feedback = new Intent(this, GolfService.class);
        feedback.setAction("com.velteza.coursecritic.action.FEEDBACK");
        // Message and zip code are sent as typed, without the trim used by the check.
        feedback.putExtra("com.velteza.coursecritic.extra.MESSAGE", mMessage.getText().toString());
        feedback.putExtra("com.velteza.coursecritic.extra.SUBSCRIBER", 
                mSubscriberRadio.getCheckedRadioButtonId() == R.id.feedback_yes);
        feedback.putExtra("com.velteza.coursecritic.extra.ZIPCODE", mZipcode.getText().toString());
        // The receiver travels as a Parcelable extra so the service can post status codes back to
        // this activity.
        feedback.putExtra("com.velteza.coursecritic.extra.STATUS_RECEIVER", mReceiver);
        startService(feedback);
        // @formatter:on
    }

    /**
     * Trims before testing, so a field holding only whitespace counts as empty.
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
                    getString(R.string.feedback_progress_dialog), true, false);
            break;

        case GolfService.STATUS_ERROR:
            mProgressDialog.dismiss();

            // The service puts the cause under this key; it is logged with its stack trace.
            Exception e = (Exception) resultData
                    .getSerializable("com.velteza.coursecritic.extra.EXCEPTION");
            Log.e("CourseCritic", "Error submitting feedback", e);
            Toast.makeText(this, R.string.feedback_failure, Toast.LENGTH_LONG)
                    .show();
            // The screen closes on failure as well as on success, so the user must reopen it to
            // retry.
            finish();
            break;

        case GolfService.STATUS_FINISHED:
            mProgressDialog.dismiss();
            Toast.makeText(this, R.string.feedback_success, Toast.LENGTH_LONG)
                    .show();
            finish();
            break;
        }
    }
}
