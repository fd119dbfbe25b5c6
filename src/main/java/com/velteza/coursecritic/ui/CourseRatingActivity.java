/*
 * Lets the user score one course on each criterion listed in the app's resources, then sends the
 * scores with an email to a background service. The course URI from the launching intent fills the
 * heading and is passed on unchanged with the request. Scores live in the adapter's array, which
 * each row's picker writes into and which is sent on submit. The service reports back through a
 * detachable receiver. A running status opens a blocking progress dialog, an error closes the
 * screen with a toast, and success opens a share screen listing the scores before closing.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.service.GolfService;
import com.velteza.coursecritic.ui.widget.RatingPickerDialog;
import com.velteza.coursecritic.util.CompatibilityHelper;
import com.velteza.coursecritic.util.DetachableResultReceiver;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;

public class CourseRatingActivity extends Activity implements View.OnClickListener, DetachableResultReceiver.Receiver {

	private String mCourseName;
	private EditText mEmail;
	private RatingCriteriaAdapter mAdapter;

	private DetachableResultReceiver mReceiver;
	
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_course_rating);

		FlurryAgent.onEvent("Rating Rate");

		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		findViewById(R.id.btn_rating_submit).setOnClickListener(this);
		findViewById(R.id.action_home).setOnClickListener(this);
		findViewById(R.id.action_settings).setOnClickListener(this);
		
		Uri courseQuery = getIntent().getData();

		// Only one column is requested, so it is read at index 0; if no row is found the heading
		// keeps its layout text and mCourseName stays null.
		Cursor courseData = managedQuery(courseQuery, new String[] { "facility_name" }, null, null, null);
		if (courseData != null) {
			if (courseData.moveToFirst()) {
				mCourseName = courseData.getString(0);
				((TextView)findViewById(R.id.rating_facility_name)).setText(mCourseName);
			}
		}

		mEmail = (EditText)findViewById(R.id.rating_edit_email);

		mAdapter = new RatingCriteriaAdapter(this);
		// Rows are added straight into a plain holder view rather than bound to a list, so each
		// criterion row is built once and kept.
		mAdapter.fill((ViewGroup)findViewById(R.id.rating_criteria_holder));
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
				Intent home = new Intent(this, MainActivity.class);
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				CompatibilityHelper.overridePendingTransition(this, R.anim.home_enter, R.anim.home_exit);
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.btn_rating_submit:
				// The keyboard is hidden before submitting so it is out of the way of the dialog
				// or toast that follows.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

				submitRating();
				break;
		}
	}

	private void submitRating() {
		// Only the email is required; it is trimmed first, so spaces alone count as empty. Scores
		// left at 0.0 are sent as they are.
		if (isEmpty(mEmail)) {
			Toast.makeText(this, R.string.rating_error_input, Toast.LENGTH_SHORT).show();
		} else {
			Intent rate = new Intent(this, GolfService.class);
			rate.setAction("com.velteza.coursecritic.action.RATE");
			rate.putExtra("com.velteza.coursecritic.extra.RATING", mAdapter.getRatings());
			rate.putExtra("com.velteza.coursecritic.extra.EMAIL", mEmail.getText().toString());
			rate.setData(getIntent().getData());
			// The receiver travels inside the intent, and statuses come back through
			// onReceiveResult on the handler created in onCreate.
			rate.putExtra("com.velteza.coursecritic.extra.STATUS_RECEIVER", mReceiver);
			startService(rate);
		}
	}

	private boolean isEmpty(EditText field) {
		String text = field.getText().toString().trim();
		return TextUtils.isEmpty(text);
	}

	/**
	 * Keeps the scores in one float array indexed like the criteria array; descriptions are read
	 * at the same index, so that array needs at least as many entries.
	 */
	public static class RatingCriteriaAdapter extends BaseAdapter {
		/**
		 * Always shows one decimal place, e.g. 8 as 8.0.
		 */
		static final DecimalFormat sFormat = new DecimalFormat("0.0");

		float[] mRatings;
		String[] mCriteria;
		String[] mDescriptions;

		Context mContext;

		private LayoutInflater mInflater;

		public RatingCriteriaAdapter(Context context) {
			mContext = context;

			Resources res = context.getResources();
			mCriteria = res.getStringArray(R.array.rating_criteria);
			mDescriptions = res.getStringArray(R.array.rating_criteria_desc);
			// A new float array starts at 0.0 for every criterion until a picker sets a score.
			mRatings = new float[mCriteria.length];

			mInflater = LayoutInflater.from(context);
		}

		public void fill(ViewGroup parent) {
			for (int i = 0; i < getCount(); i++)
				parent.addView(getView(i, null, parent));
		}

		/**
		 * Returns the array itself, the same one the pickers write into.
		 */
		public float[] getRatings() {
			return mRatings;
		}

		@Override
		public int getCount() {
			return mCriteria.length;
		}

		@Override
		public Object getItem(int position) {
			return mCriteria[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds one numbered line per criterion using plain float text rather than sFormat, e.g.
		 * a first criterion scored 8.5 gives "1. <criterion> - 8.5".
		 */
		public String getShareRatings() {
			StringBuilder share = new StringBuilder();
			for (int i=0;i<getCount();i++) {
				share.append(i+1);
				share.append(". " + mCriteria[i] + " - ");
				share.append(mRatings[i]);
				share.append("\n");
			}
			return share.toString();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; fill always passes null, so there each row is
			// inflated fresh.
			final ViewGroup row = (ViewGroup)(convertView == null ? mInflater.inflate(R.layout.item_rating_criterion, null, false) : convertView);

			((TextView)row.findViewById(R.id.item_rating_position)).setText(Integer.toString(position + 1) + ".");
			((TextView)row.findViewById(R.id.item_rating_criterion)).setText(mCriteria[position]);
			((TextView)row.findViewById(R.id.item_rating_desc)).setText(mDescriptions[position]);

			final Button rateBtn = (Button)row.findViewById(R.id.btn_set_rating);
			rateBtn.setText(sFormat.format(mRatings[position]));
			// The handler captures this position and this row's button, so a chosen score is
			// stored at that index and shown on the same button at once.
			rateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final RatingPickerDialog picker = new RatingPickerDialog(mContext);
					picker.setTitle(mCriteria[position] + ": &nbsp;<b>%s</b>");
					picker.setDescription(mDescriptions[position]);
					picker.setCurrentRating(mRatings[position]);
					picker.setOnRatingChosenListener(new RatingPickerDialog.OnRatingChosenListener() {
						
						@Override
						public void onRatingChosen(float rating) {
							mRatings[position] = rating;
							rateBtn.setText(sFormat.format(mRatings[position]));
						}
					});
					picker.show();
				}
			});

			return row;
		}

	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Error and finished dismiss the dialog shown for STATUS_RUNNING, so running must arrive
		// first.
		switch (resultCode) {
			case GolfService.STATUS_RUNNING:
				// This dialog is indeterminate and cannot be cancelled, so the user waits for the
				// error or finished status.
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rating_progress_dialog), true, false);
				break;
			case GolfService.STATUS_ERROR:
				mProgressDialog.dismiss();
				// The exception arrives as a serializable extra and is only logged; the user sees
				// a general failure toast and the screen closes.
				Exception e = (Exception)resultData.getSerializable("com.velteza.coursecritic.extra.EXCEPTION");
				Log.e("CourseCritic", "Error submitting rating", e);
				Toast.makeText(this, R.string.rating_failure, Toast.LENGTH_LONG).show();
				finish();
				break;
			case GolfService.STATUS_FINISHED:
				mProgressDialog.dismiss();
				Intent successShare = new Intent(this, SuccessShareActivity.class);

				// The share text puts the prefix, the course name and the numbered score lines
				// each on its own line.
				successShare.putExtra("share_text",
					getString(R.string.success_share_prefix_rate) + "\n" + mCourseName + "\n" + mAdapter.getShareRatings());
				startActivity(successShare);

				// Finishing after starting the share screen means going back from it skips this
				// form.
				finish();
				break;
		}
	}

}
