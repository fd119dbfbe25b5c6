/*
 * Shows a dialog in which a rating from 0.0 to 9.9 is picked as two digits, a whole part and a
 * tenth. Each picker writes its digit into mUnit or mTenth and re-renders the title, whose text is
 * a format string that receives the rating. setCurrentRating pushes an existing rating into both
 * pickers, and the positive button hands the combined value to the registered listener.
 */
package com.velteza.coursecritic.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velteza.coursecritic.R;

import java.text.DecimalFormat;

/**
 * Customized dialog to present a 0.0 - 9.9 rating picker.
 * ============================================================================
 */
public class RatingPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * The pattern "0" renders each picker value as bare digits with no grouping or decimals, so 7
	 * shows as "7".
	 */
	private static final DecimalFormat sFormat = new DecimalFormat("0");

	private NumberPicker mUnitPicker;
	private NumberPicker mTenthPicker;
	private TextView     mDescription;
	private String       mTitle;
	/**
	 * The two digits currently chosen; they stay 0 until a picker changes or setCurrentRating
	 * runs.
	 */
	private int          mUnit, mTenth;

	private OnRatingChosenListener mListener;

	private NumberPicker.Formatter mFormatter = new NumberPicker.Formatter() {
		@Override
		public String toString(int value) {
			return sFormat.format(value);
		}
	};

	protected RatingPickerDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		// Every public constructor chains here, so the views and listeners exist before any setter
		// such as setDescription or setCurrentRating touches them.
		initDialog(context);
	}
	
	public RatingPickerDialog(Context context) {
		this(context, true, null);
	}

	/**
	 * Helper method to initialize views and set listeners.
	 */
	private void initDialog(Context context) {
		ViewGroup layout =
			(ViewGroup) LayoutInflater.from(context).inflate(
					R.layout.dialog_ratingpicker, null);

		mDescription = (TextView) layout.findViewById(R.id.dialog_ratingpicker_desc);

		mUnitPicker = (NumberPicker) layout.findViewById(R.id.dialog_ratingpicker_unit);
		mUnitPicker.setRange(0, 9);
		mUnitPicker.setFormatter(mFormatter);
		// Disables the picker's text input so the digit is changed only through the picker's own
		// controls.
		mUnitPicker.findViewById(R.id.numberpicker_input).setEnabled(false);
		mUnitPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				mUnit = newVal;
				updateTitleWithRating();
			}
		});

		mTenthPicker = (NumberPicker) layout.findViewById(R.id.dialog_ratingpicker_tenth);
		mTenthPicker.setRange(0, 9);
		mTenthPicker.setFormatter(mFormatter);
		mTenthPicker.findViewById(R.id.numberpicker_input).setEnabled(false);
		mTenthPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				mTenth = newVal;
				updateTitleWithRating();
			}
		});

		setView(layout);
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(R.string.rating_dialog_btn_rate), this);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.rating_dialog_btn_cancel), this);

		setIcon(R.drawable.ic_tab_rate);
	}

	/**
	 * Public helper method to update the description text in this dialog.
	 */
	public void setDescription(String description) {
		mDescription.setText(description);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Keeps the raw format string so every later digit change can rebuild the title from it.
		mTitle = title.toString();
		updateTitleWithRating();
	}

	private void updateTitleWithRating() {
		// Until a title is set the rating is not shown, since there is no format string to fill.
		if (!TextUtils.isEmpty(mTitle)) {
			// The first %s in the title receives the rating text, e.g. unit 7 and tenth 3 insert
			// "7.3"; the result is then parsed as HTML so the title may carry markup.
			super.setTitle(Html.fromHtml(String.format(mTitle, mUnit + "." + mTenth)));
		}
	}

	public void setOnRatingChosenListener(OnRatingChosenListener listener) {
		mListener = listener;
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case BUTTON_NEGATIVE:
			dismiss();
			break;
		case BUTTON_POSITIVE:
			// fire the rating back to our listener
			if (mListener != null) {
				// Combines the digits into one value: unit 7 and tenth 3 give 7 + 0.3 = 7.3; with
				// no listener set the choice is dropped.
				mListener.onRatingChosen((float) (mUnit + mTenth * 0.1));
			}
			break;
		}
	}
	
	/**
	 * Helper method to split the rating into 2 number pickers.
	 */
	public void setCurrentRating(float rating) {
		// Rounds the rating to tenths, then splits it into whole and tenth digits. For example,
		// 7.25 gives 73 tenths, unit 7 and tenth 3; 4.97 gives 50 tenths, unit 5 and tenth 0.
		int tenths = (int) Math.round(rating * 10.0);
		mUnit   = tenths / 10;
		mTenth  = tenths % 10;

		mUnitPicker.setCurrent(mUnit);
		mTenthPicker.setCurrent(mTenth);

		updateTitleWithRating();
	}
	
	public interface OnRatingChosenListener {
		public abstract void onRatingChosen(float rating);
	}

}
