/*
 * Lists social items from the content provider, newest first, through an auto-query handler, and
 * asks GolfService to sync them on each resume, except the resume that follows an activity result.
 * The service reports progress through a detachable result receiver, which drives the parent
 * MainActivity's progress indicator. For a reply or retweet, the list position and action are
 * first stored as pending and Twitter authentication is checked. The matching dialog opens if the
 * check succeeds; otherwise sign-in starts and a later successful onAuthenticated reopens the
 * pending action. Both dialogs read their content from the adapter's cursor at the pending
 * position.
 */
package com.velteza.coursecritic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.social.SocialClient;
import com.velteza.coursecritic.social.TwitterClient;
import com.velteza.coursecritic.util.AdManager;
import com.velteza.coursecritic.util.AutoAsyncQueryHandler;
import com.velteza.coursecritic.util.DetachableResultReceiver;
import com.flurry.android.FlurryAgent;

public class SocialActivity extends ListActivity implements
		AutoAsyncQueryHandler.AsyncQueryListener, SocialClient.OnAuthenticatedListener,
		DetachableResultReceiver.Receiver {
	/**
	 * Request code for the Twitter sign-in screen, checked in onActivityResult.
	 */
	private static final int RESULT_TWITTER = 1;

	/**
	 * Dialog ids for showDialog and onCreateDialog.
	 */
	private static final int DIALOG_TWITTER_REPLY = 1;
	private static final int DIALOG_TWITTER_RETWEET = 2;

	private AutoAsyncQueryHandler mQueryHandler;
	private DetachableResultReceiver mReceiver;
	private SocialItemAdapter mAdapter;
	private TwitterClient mTwitter;

	/**
	 * Set by the show methods before the authentication check, so onAuthenticated and the dialog
	 * builders still know the row and action after a sign-in detour.
	 */
	private int mPendingPosition;
	private boolean mPendingReply;
	/**
	 * Set by onActivityResult and cleared at the end of every onResume, so only the resume right
	 * after a result skips the sync.
	 */
	private boolean mSkipSync = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_social);

		ViewGroup frame = (ViewGroup) findViewById(R.id.ad_frame);
		frame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_SOCIAL));

		// A Handler made here is bound to the main thread's looper, so service results arrive on
		// the UI thread.
		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		mAdapter = new SocialItemAdapter(this);
		setListAdapter(mAdapter);

		// The query listener is attached in onResume and cleared in onPause.
		mQueryHandler = new AutoAsyncQueryHandler(getContentResolver(), this);
		// newest item on top
		mQueryHandler.startAutoQuery(GolfModel.SocialItem.CONTENT_URI, "date DESC");
	}

	@Override
	protected void onResume() {
		super.onResume();

		FlurryAgent.onEvent("Social Page");

		// A new Twitter client is created on every resume. mTwitter is null until the first
		// onResume.
		mTwitter = new TwitterClient(this, "coursecritic",
				"YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");

		mQueryHandler.setQueryListener(this);

		if (!mSkipSync) { // skip sync if we're just returning with an activity result
			// The receiver passed as an extra lets the service report running, error and finished
			// states back to onReceiveResult.
			Intent intent = new Intent("com.velteza.coursecritic.action.SYNC_SOCIAL", null,
					this, GolfService.class);
			intent.putExtra("com.velteza.coursecritic.extra.STATUS_RECEIVER", mReceiver);
			startService(intent);
		}

		mSkipSync = false;
	}

	@Override
	protected void onPause() {
		// The listener is cleared before super.onPause, so query results stop reaching this paused
		// activity.
		mQueryHandler.clearQueryListener();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The service's later results are dropped rather than reaching the closed screen.
		mReceiver.setReceiver(null);
		super.onDestroy();
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The old cursor is released from activity management before changeCursor closes it, so
		// the activity does not later try to requery a closed cursor.
		stopManagingCursor(mAdapter.getCursor());
		startManagingCursor(cursor);
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Running shows progress. Error logs the exception from the extras and hides progress.
		// Finished hides progress. Any other code is ignored.
		switch (resultCode) {
		case GolfService.STATUS_RUNNING:
			showLoading(true);
			break;
		case GolfService.STATUS_ERROR:
			Exception e = (Exception) resultData
					.getSerializable("com.velteza.coursecritic.extra.EXCEPTION");
			Log.e("CourseCritic", "Error on social sync", e);
			showLoading(false);
			break;
		case GolfService.STATUS_FINISHED:
			showLoading(false);
			break;
		}
	}

	/**
	 * Requires this activity to be hosted inside a MainActivity. getParent() must return one, or
	 * the cast or call fails.
	 */
	private void showLoading(boolean show) {
		((MainActivity) getParent()).showProgress(show);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// onActivityResult runs before onResume, so setting the flag here stops the sync that the
		// following resume would start.
		super.onActivityResult(requestCode, resultCode, data);

		mSkipSync = true;

		switch (requestCode) {
		case RESULT_TWITTER:
			// Only a successful sign-in runs authenticate again. That call leads to
			// onAuthenticated, which opens the pending dialog.
			if (resultCode == TwitterClient.OAuthActivity.RESULT_SUCCESS) {
				mTwitter.authenticate(SocialActivity.this, RESULT_TWITTER,
						SocialActivity.this);
			}
			break;
		}
	}

	@Override
	public void onAuthenticated(SocialClient network, boolean result) {
		String msg;
		if (result) {
			msg = getString(R.string.social_auth_success);
		} else {
			msg = getString(R.string.social_auth_failure);
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

		// On success, the pending action is re-entered through its show method, which checks
		// authentication again before showing the dialog. On failure, the pending action is
		// dropped.
		if (result) {
			if (mPendingReply) {
				showTwitterReplyView(mPendingPosition);
			} else {
				showTwitterRetweetView(mPendingPosition);
			}
		}
	}

	/**
	 * removeDialog before showDialog throws away the cached dialog, so onCreateDialog builds a new
	 * one for the current pending row instead of reusing the previous row's content.
	 */
	public void showTwitterReplyView(int position) {
		mPendingPosition = position;
		mPendingReply = true;

		mTwitter.checkAuthentication(new TwitterClient.OnAuthCheckListener() {
			@Override
			public void onCheckComplete(boolean authenticated) {
				if (authenticated) {
					removeDialog(DIALOG_TWITTER_REPLY);
					showDialog(DIALOG_TWITTER_REPLY);
				} else {
					mTwitter.authenticate(SocialActivity.this, RESULT_TWITTER,
							SocialActivity.this);
				}
			}
		});
	}

	public void showTwitterRetweetView(int position) {
		mPendingPosition = position;
		mPendingReply = false;

		mTwitter.checkAuthentication(new TwitterClient.OnAuthCheckListener() {
			@Override
			public void onCheckComplete(boolean authenticated) {
				if (authenticated) {
					removeDialog(DIALOG_TWITTER_RETWEET);
					showDialog(DIALOG_TWITTER_RETWEET);
				} else {
					mTwitter.authenticate(SocialActivity.this, RESULT_TWITTER,
							SocialActivity.this);
				}
			}
		});
	}

	/**
	 * Posts the reply through the Twitter client and shows a toast saying whether it worked.
	 */
	public void twitterReply(String msg, String msgToId, Number replyStatusId) {
		mTwitter.reply(msg, msgToId, replyStatusId,
				new SocialClient.OnActionResultListener() {
					@Override
					public void onActionResult(boolean result) {
						String msg;
						if (result) {
							msg = getString(R.string.social_twitter_reply_success);
						} else {
							msg = getString(R.string.social_twitter_reply_failure);
						}
						Toast.makeText(SocialActivity.this, msg,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Retweets the given status and shows a toast saying whether it worked.
	 */
	public void twitterRetweet(Number statusId) {
		mTwitter.retweet(statusId, new SocialClient.OnActionResultListener() {
			@Override
			public void onActionResult(boolean result) {
				String msg;
				if (result) {
					msg = getString(R.string.social_twitter_retweet_success);
				} else {
					msg = getString(R.string.social_twitter_retweet_failure);
				}
				Toast.makeText(SocialActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TWITTER_REPLY:
			dialog = createTwitterReplyDialog();
			break;
		case DIALOG_TWITTER_RETWEET:
			dialog = createTwitterRetweetDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Reads the author, item id and HTML body at the pending position, shows the body rendered by
	 * Html.fromHtml, and prefills the reply with the author's handle.
	 */
	public Dialog createTwitterReplyDialog() {
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(mPendingPosition);

		final String replyTo = cursor.getString(cursor
				.getColumnIndex("from_user"));
		final String itemId = cursor.getString(cursor
				.getColumnIndex("id"));

		ViewGroup v = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.dialog_twitter_reply, null, false);

		TextView replyToView = (TextView) v
				.findViewById(R.id.dialog_twitter_reply_to);
		replyToView.setText(replyTo);

		TextView originalText = (TextView) v
				.findViewById(R.id.dialog_twitter_original_text);
		originalText.setText(Html.fromHtml(cursor.getString(cursor
				.getColumnIndex("body_text"))));

		final TextView charCount = (TextView) v
				.findViewById(R.id.dialog_twitter_reply_direction);
		final EditText replyMsg = (EditText) v
				.findViewById(R.id.dialog_twitter_reply_edit);
		replyMsg.setText("@" + replyTo + " ");

		// observe what's entered in the edit view and update char count
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts down from 140. The prefill "@golfer " is 8 characters, which leaves 132.
				// The count goes negative when the text is longer.
				int remaining = 140 - replyMsg.getText().length();
				charCount.setText(String.format(
						getString(R.string.social_twitter_reply_direction),
						remaining));
			}
		};
		replyMsg.addTextChangedListener(textWatcher);
		textWatcher.onTextChanged(null, 0, 0, 0); // simulate initial text
													// change

		return new AlertDialog.Builder(this)
				.setView(v)
				.setIcon(R.drawable.ic_dialog_twitter)
				.setTitle(getString(R.string.social_twitter))
				.setPositiveButton(
						getString(R.string.social_btn_twitter_reply),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The id column is read as text. Long.parseLong throws
								// NumberFormatException if it is not a whole number.
								twitterReply(replyMsg.getText().toString(),
										replyTo, Long.parseLong(itemId));
							}

						})
				.setNegativeButton(
						getString(R.string.social_dialog_btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
	}

	/**
	 * Same pending-row lookup as the reply dialog, but it shows only the author and rendered body,
	 * and confirming retweets the item by its id.
	 */
	public Dialog createTwitterRetweetDialog() {
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(mPendingPosition);

		final String itemId = cursor.getString(cursor
				.getColumnIndex("id"));

		ViewGroup v = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.dialog_twitter_retweet, null, false);

		TextView from = (TextView) v.findViewById(R.id.from);
		from.setText(cursor.getString(cursor
				.getColumnIndex("from_user")));

		TextView originalText = (TextView) v.findViewById(R.id.original_text);
		originalText.setText(Html.fromHtml(cursor.getString(cursor
				.getColumnIndex("body_text"))));

		return new AlertDialog.Builder(this)
				.setView(v)
				.setIcon(R.drawable.ic_dialog_twitter)
				.setTitle(getString(R.string.social_twitter))
				.setPositiveButton(
						getString(R.string.social_btn_twitter_retweet),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The id is parsed here when the user confirms, not when the
								// dialog is built.
								twitterRetweet(Long.parseLong(itemId));
							}
						})
				.setNegativeButton(
						getString(R.string.social_dialog_btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
	}
}
