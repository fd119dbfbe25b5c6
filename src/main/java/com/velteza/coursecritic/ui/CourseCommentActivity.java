/*
 * Form for sending a comment about one course, identified by the intent's data URI. The course
 * name is read from that URI for the heading and for the share text. Submitting validates both
 * fields and hands the message, email, URI and a DetachableResultReceiver to GolfService. The
 * service's status callbacks then drive the screen: running shows a progress dialog, error logs
 * the problem, toasts and closes, and finished opens the share screen and closes. onDestroy
 * detaches the receiver.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.util.CompatibilityHelper;
import com.velteza.coursecritic.util.DetachableResultReceiver;
import com.flurry.android.FlurryAgent;

public class CourseCommentActivity extends Activity implements
        View.OnClickListener, DetachableResultReceiver.Receiver {

    /**
     * Created on the main thread's Handler, so service results arrive on the UI thread, where
     * dialogs and toasts can be used.
     */
    private DetachableResultReceiver mReceiver;
    private EditText mMessage;
    private EditText mEmail;
    private ProgressDialog mProgressDialog;
    /**
     * Stays null when the course query returns no row.
     */
    private String mCourseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_course_comment);

        FlurryAgent.onEvent("Rating Comment");
        
        // Keeps the keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        mMessage = (EditText) findViewById(R.id.comment_edit_message);
        mEmail = (EditText) findViewById(R.id.comment_edit_email);
        findViewById(R.id.btn_comment_submit).setOnClickListener(this);
        findViewById(R.id.action_home).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);

        Uri courseUri = getIntent().getData();
        // A managed query ties the cursor to this activity's lifecycle; with a single projected
        // column the name is at index 0.
        Cursor cursor = managedQuery(courseUri, new String[] { "facility_name" }, 
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mCourseName = cursor.getString(0);
                ((TextView) findViewById(R.id.comment_facility_name)).setText(mCourseName);
            }
        }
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
        case R.id.btn_comment_submit:
            // Attempt to hide the keyboard from the user.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Any view in the window supplies a usable token; the email field is used here.
            imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
            // Submit comment.
            submitComment();
            break;

        case R.id.action_home:
            // Go home.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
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

    private void submitComment() {
        // Both fields are required; text that is only whitespace counts as empty after trimming.
        if (!isEmpty(mMessage) && !isEmpty(mEmail)) {

            Intent intent = new Intent(this, GolfService.class);
            intent.setAction("com.velteza.coursecritic.action.COMMENT");
            intent.putExtra("com.velteza.coursecritic.extra.MESSAGE", mMessage.getText().toString());
            intent.putExtra("com.velteza.coursecritic.extra.EMAIL", mEmail.getText().toString());
            // Passes on the same course URI so the service knows which course the comment is for.
            intent.setData(getIntent().getData());
            // The service reports its status back to this receiver, handled in onReceiveResult.
            intent.putExtra("com.velteza.coursecritic.extra.STATUS_RECEIVER", mReceiver);
            // No dialog is shown here; it appears only once the service reports STATUS_RUNNING.
            startService(intent);

        } else {
            Toast.makeText(this, R.string.comment_error_input, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(editText.getText().toString().trim());
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // mProgressDialog is assigned only by STATUS_RUNNING, so error and finished rely on it
        // arriving first. Other codes are ignored.
        switch (resultCode) {
        case GolfService.STATUS_RUNNING:
            // The flags true and false make the dialog indeterminate and not cancelable, so it
            // stays up until a later status dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, getString(
                    R.string.comment_progress_dialog), true, false);
            break;

        case GolfService.STATUS_ERROR:
            mProgressDialog.dismiss();
            // The service puts the failure into the result bundle as a serializable extra.
            Exception error = (Exception) resultData
                    .getSerializable("com.velteza.coursecritic.extra.EXCEPTION");
            Log.e("CourseCritic", "Error submitting comment", error);
            Toast.makeText(this, R.string.comment_failure, Toast.LENGTH_LONG)
                    .show();
            // After a failure the screen closes and the typed comment is not kept.
            finish();
            break;

        case GolfService.STATUS_FINISHED:
            mProgressDialog.dismiss();

            // Start a new success share activity with the comment information.
            Intent success = new Intent(this, SuccessShareActivity.class);
            // Share text is the prefix, the course name and the message, each on its own line.
            String shareText = getString(R.string.success_share_prefix_comment)
                    + "\n" + mCourseName + "\n" + mMessage.getText().toString();
            success.putExtra("share_text", shareText);
            startActivity(success);

            // Finishing means going back from the share screen skips this form.
            finish();
            break;
        }
    }

}
