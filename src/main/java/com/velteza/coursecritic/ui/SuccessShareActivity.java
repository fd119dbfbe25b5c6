/*
 * Lets the user share a text after sending a rating or comment. onCreate reads the text from the
 * launching intent and routes the home, settings and both share buttons to onClick. Sharing by
 * e-mail hands the text to any app that accepts a plain-text ACTION_SEND. Sharing on Facebook
 * first authenticates a FacebookClient, then shows an editable dialog, posts whatever the user
 * left in it and reports the outcome in a toast. Both share paths are static, so another activity
 * can call them with its own text.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.social.FacebookClient;
import com.velteza.coursecritic.social.SocialClient;
import com.velteza.coursecritic.util.CompatibilityHelper;

/**
 * Shown after a rating or comment is sent. Offers to share the "share_text" extra by e-mail or on
 * Facebook; the static helpers are shared with FavoriteListActivity.
 */
public class SuccessShareActivity extends Activity implements View.OnClickListener {

    private String mShareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_success_share);

        // This is null when the intent carries no share_text extra; the value is passed on
        // unchanged.
        mShareText = getIntent().getStringExtra("share_text");

        findViewById(R.id.action_home).setOnClickListener(this);
        findViewById(R.id.action_settings).setOnClickListener(this);
        findViewById(R.id.success_share_btn_email).setOnClickListener(this);
        findViewById(R.id.success_share_btn_facebook).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.success_share_btn_email:
            shareByEmail(this, mShareText);
            break;

        case R.id.success_share_btn_facebook:
            shareOnFacebook(this, mShareText);
            break;

        case R.id.action_home:
            // Go home.
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity and closes the activities above it,
            // this one included, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The transition animation is set right after startActivity so that it applies to this
            // switch.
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

    public static void shareByEmail(Context context, String text) {
        // ACTION_SEND is not limited to mail apps; the system lets the user pick any app that
        // takes plain text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /**
     * Signs in to Facebook when needed, then lets the user edit the text before posting it.
     */
    public static void shareOnFacebook(final Activity activity, final String text) {
        // A new client is created on every share, so each call authenticates on its own and asks
        // for permission to publish to the stream.
        final FacebookClient facebook = new FacebookClient(activity, "YOUR_FACEBOOK_APP_ID",
                "YOUR_FACEBOOK_APP_SECRET",
                new String[] { FacebookClient.PERMISSION_PUBLISH_STREAM });
        // The outcome arrives only in the listener, so the share dialog or the failure toast
        // appears after authentication completes, not when this method returns.
        facebook.authenticate(activity, -1, new SocialClient.OnAuthenticatedListener() {
            @Override
            public void onAuthenticated(SocialClient s, boolean authenticated) {
                if (authenticated) {
                    showFacebookShareDialog(activity, facebook, text);
                } else {
                    Toast.makeText(activity, R.string.social_auth_failure, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    private static void showFacebookShareDialog(final Activity activity,
            final FacebookClient facebook, String text) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_facebook_share, null,
                false);
        final EditText edit = (EditText) v.findViewById(R.id.dialog_facebook_share_edit);
        // The text is prefilled but editable; the post uses the field's contents at the moment the
        // share button is pressed, not the original text.
        edit.setText(text);

        new AlertDialog.Builder(activity)
                .setView(v)
                .setIcon(R.drawable.ic_dialog_facebook)
                .setTitle(activity.getString(R.string.settings_facebook))
                .setPositiveButton(activity.getString(R.string.favorites_dialog_btn_share),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Reads the edited text at press time; when the post completes,
                                // the result listener shows a success or failure toast on the
                                // activity.
                                facebook.postOnWall(edit.getText().toString(), null,
                                        new SocialClient.OnActionResultListener() {
                                            @Override
                                            public void onActionResult(boolean success) {
                                                Toast.makeText(activity, success
                                                        ? R.string.favorites_facebook_success
                                                        : R.string.favorites_facebook_failure,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                .setNegativeButton(activity.getString(R.string.favorites_dialog_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only closes the dialog; nothing is posted.
                                dialog.cancel();
                            }
                        }).show();
    }
}
