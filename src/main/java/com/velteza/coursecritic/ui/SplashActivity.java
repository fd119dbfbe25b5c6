/*
 * Starts the service's startup action when created and reacts to the statuses it reports back
 * through a DetachableResultReceiver. Progress text updates the message view. An error shows a
 * non-cancelable dialog whose retry button sends the startup intent again. Completion opens
 * MainActivity and closes this screen. The receiver is attached in onCreate and detached in
 * onDestroy, so results that arrive after the screen is gone are dropped.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.util.DetachableResultReceiver;

/**
 * Launcher screen. Runs the service's startup routine and opens MainActivity once it finishes;
 * an error offers to retry or quit.
 */
public class SplashActivity extends Activity implements DetachableResultReceiver.Receiver {

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_TIMEOUT = 1;

    private DetachableResultReceiver mReceiver;
    private TextView mProgressMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_splash);

        mProgressMsg = (TextView) findViewById(R.id.splash_progress_msg);

        // Created on the main thread, so results arrive there and may touch views.
        mReceiver = new DetachableResultReceiver(new Handler());
        mReceiver.setReceiver(this);

        startup();
    }

    @Override
    protected void onDestroy() {
        // The service's later results are dropped rather than reaching the closed screen.
        mReceiver.setReceiver(null);
        super.onDestroy();
    }

    private void startup() {
        // The receiver travels inside the intent, which lets the service report back to this
        // activity's handler; startup runs once on create and again on each retry.
        Intent intent = new Intent(GolfService.ACTION_STARTUP, null, this, GolfService.class);
        intent.putExtra(GolfService.EXTRA_STATUS_RECEIVER, mReceiver);
        startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
        case GolfService.STATUS_RUNNING:
            // The first running report has no text; the one before a content download has.
            String text = resultData.getString(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(text)) {
                mProgressMsg.setText(text);
            }
            break;

        case GolfService.STATUS_ERROR:
            // showDialog builds the dialog through onCreateDialog the first time and reuses it on
            // later errors.
            showDialog(DIALOG_TIMEOUT);
            break;

        case GolfService.STATUS_FINISHED:
            startActivity(new Intent(this, MainActivity.class));
            // Finishing takes the splash screen off the back stack, so Back from MainActivity does
            // not return here.
            finish();
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TIMEOUT:
            // The dialog is not cancelable, so Back cannot dismiss it and the user must choose
            // retry or quit.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.timeout_dialog_title))
                    .setMessage(getString(R.string.timeout_dialog_msg))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.timeout_dialog_btn_retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Sends the startup intent again with the same receiver; the
                                    // dialog closes on the button press.
                                    startup();
                                }
                            })
                    .setNegativeButton(getString(R.string.timeout_dialog_btn_quit),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            }).create();
            break;
        }
        return dialog;
    }
}
