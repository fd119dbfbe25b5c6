/*
 * A cursor-backed list adapter. Each row shows a course's facility name, adds the user's own
 * rating on a second line when it is positive, and has a "more" button whose tap becomes a long
 * click. newView inflates the row and caches its child views in a ViewHolder tag, and bindView
 * fills them. Item ids come from the course_id column.
 */
package com.velteza.coursecritic.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.coursecritic.R;

import java.text.DecimalFormat;

public class SimpleCourseAdapter extends CursorAdapter implements
		View.OnClickListener {
	/**
	 * At least one integer digit and one or two decimals: 3.5 formats as "3.5" and 4.25 as "4.25".
	 */
	private static final DecimalFormat sFormat = new DecimalFormat("##0.0#");

	public SimpleCourseAdapter(Context context) {
		this(context, null);
	}

	public SimpleCourseAdapter(Context context, Cursor c) {
		// Passing false turns off the adapter's automatic requery when content changes.
		super(context, c, false);
	}

	/**
	 * Returns course_id so click handlers get the course id, not the row id. It falls back to the
	 * superclass when the cursor is null, closed, or cannot move to the position.
	 */
	@Override
	public long getItemId(int position) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()
				&& cursor.moveToPosition(position)) {
			return cursor.getLong(cursor
					.getColumnIndex("course_id"));
		}

		return super.getItemId(position);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String courseName = cursor.getString(cursor
				.getColumnIndex("facility_name"));
		// Points are hundredths: 350 becomes 3.5. Zero or negative values add no rating line.
		float rating = cursor.getFloat(cursor
				.getColumnIndex("points")) / 100.0f;
		if (rating > 0) {
			String label = context
					.getString(R.string.favorites_label_my_rating);
			courseName += "\n    " + String.format(label, sFormat.format(rating));
		}

		holder.facilityName.setText(courseName);
		holder.more.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Turns a tap on the "more" button into a long click on that same button, so its
		// long-press handling runs.
		v.performLongClick();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with no parent. The holder is stored as the view's tag so bindView can find the
		// child views without searching again.
		ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.item_simple_course, null, false);

		ViewHolder holder = new ViewHolder();
		holder.facilityName = (TextView) v
				.findViewById(R.id.item_simple_course_name);
		holder.more = (ImageView) v.findViewById(R.id.btn_simple_course_more);

		v.setTag(holder);

		return v;
	}

	class ViewHolder {
		public TextView facilityName;
		public ImageView more;
	}
}
