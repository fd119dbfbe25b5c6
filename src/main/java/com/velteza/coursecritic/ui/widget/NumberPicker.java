/*
 * Shows an integer in a text field between increment and decrement buttons inflated from a layout.
 * The buttons step the value by one through changeCurrent, which wraps it and notifies the
 * listener. setRange, setCurrent and setFormatter only redraw the text. Until setRange is called
 * both bounds are zero, so any step lands back on 0.
 */
package com.velteza.coursecritic.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velteza.coursecritic.R;

/**
 * A vertical up / value / down picker over a range of integers. Stepping past either end wraps
 * around to the other.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	public interface Formatter {
		String toString(int value);
	}

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private final EditText mText;
	private Formatter mFormatter;
	private OnChangedListener mListener;
	private int mStart;
	private int mEnd;
	private int mCurrent;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The layout's root is a <merge>, so its views become this picker's children.
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

		findViewById(R.id.increment).setOnClickListener(this);
		findViewById(R.id.decrement).setOnClickListener(this);
		mText = (EditText) findViewById(R.id.numberpicker_input);
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Resets the value to the start; for example, setRange(1, 18) shows 1.
		mCurrent = start;
		updateView();
	}

	public void setCurrent(int current) {
		// The value is stored as given and not reported to the listener.
		mCurrent = current;
		updateView();
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.increment:
			changeCurrent(mCurrent + 1);
			break;
		case R.id.decrement:
			changeCurrent(mCurrent - 1);
			break;
		}
	}

	private void changeCurrent(int current) {
		// Wrap around the end of the range.
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		// For example, with range 1 to 18 and the value at 18, increment asks for 19, which wraps
		// to 1, and the listener receives (18, 1).
		int previous = mCurrent;
		mCurrent = current;
		updateView();
		if (mListener != null) {
			mListener.onChanged(this, previous, mCurrent);
		}
	}

	private void updateView() {
		// Without a formatter the value shows in decimal, for example "7".
		mText.setText(mFormatter == null ? String.valueOf(mCurrent)
				: mFormatter.toString(mCurrent));
	}
}
