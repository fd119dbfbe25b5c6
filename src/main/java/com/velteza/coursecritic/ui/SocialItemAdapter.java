/*
 * Binds each row of a cursor-backed list to a recycled row view. newView inflates the row once and
 * caches its child views in a ViewHolder kept as the view's tag, and bindView fills those views
 * from the cursor's current row. This one adapter is the click listener for every row's reply and
 * retweet buttons. bindView stores the row's cursor position in each button's tag, and onClick
 * reads it back and forwards it to SocialActivity. The cursor must provide the columns from_user,
 * body_text, date and feed_type.
 */
package com.velteza.coursecritic.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;

/**
 * Rows of the social feed. Twitter rows get reply and retweet buttons, which hand the row's cursor
 * position to SocialActivity.
 */
public class SocialItemAdapter extends CursorAdapter implements View.OnClickListener {

	private SocialActivity mActivity;

	/**
	 * The activity is both the adapter's context and the target of reply and retweet clicks; the
	 * false flag turns off the adapter's automatic requery.
	 */
	public SocialItemAdapter(SocialActivity activity) {
		// No cursor yet; SocialActivity supplies it through changeCursor.
		super(activity, null, false);
		mActivity = activity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is always present because every row view comes from newView, which sets it as
		// the tag.
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.from.setText(cursor.getString(cursor.getColumnIndex("from_user")));
		// Html.fromHtml turns markup in the stored body into styled text, so tags do not show as
		// literal characters.
		holder.text.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("body_text"))));

		// The date is stored in milliseconds and may be missing.
		int dateColumn = cursor.getColumnIndex("date");
		if (cursor.isNull(dateColumn)) {
			holder.date.setText("");
		} else {
			// The date is shown relative to the current time, such as "5 minutes ago"; the text is
			// worked out at bind time and changes only on the next bind.
			holder.date.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(dateColumn)));
		}

		int feedType = cursor.getInt(cursor.getColumnIndex("feed_type"));
		// Any type other than TYPE_TWITTER is drawn with the Facebook icon and no action buttons.
		if (feedType == GolfModel.SocialFeed.TYPE_TWITTER) {
			holder.icon.setImageResource(R.drawable.twitter);
			// Visibility is set in both branches because a recycled view may last have shown the
			// other feed type.
			holder.reply.setVisibility(View.VISIBLE);
			holder.retweet.setVisibility(View.VISIBLE);
			// The position is read back in onClick.
			holder.reply.setTag(cursor.getPosition());
			holder.retweet.setTag(cursor.getPosition());
		} else {
			holder.icon.setImageResource(R.drawable.facebook);
			// Hidden buttons cannot be clicked, so a position tag left from an earlier Twitter row
			// is never read.
			holder.reply.setVisibility(View.GONE);
			holder.retweet.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the boxed cursor position set in bindView; the id tells the two buttons
		// apart, and any other id is ignored.
		int position = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.item_social_twitter_reply:
			mActivity.showTwitterReplyView(position);
			break;
		case R.id.item_social_twitter_retweet:
			mActivity.showTwitterRetweetView(position);
			break;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; the ListView adds and lays out the returned view itself.
		ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(
				R.layout.item_social, null, false);

		ViewHolder holder = new ViewHolder();
		holder.from = (TextView) v.findViewById(R.id.item_social_from);
		holder.text = (TextView) v.findViewById(R.id.item_social_text);
		holder.date = (TextView) v.findViewById(R.id.item_social_date);
		holder.icon = (ImageView) v.findViewById(R.id.item_social_icon);
		holder.reply = (ImageButton) v.findViewById(R.id.item_social_twitter_reply);
		holder.retweet = (ImageButton) v.findViewById(R.id.item_social_twitter_retweet);
		// Listeners are set once per row view here, not on every bind, since the adapter itself is
		// the listener for every row.
		holder.reply.setOnClickListener(this);
		holder.retweet.setOnClickListener(this);

		v.setTag(holder);

		return v;
	}

	/**
	 * Caches the row's child views so bindView avoids findViewById lookups on every bind.
	 */
	class ViewHolder {
		public TextView from;
		public TextView text;
		public TextView date;
		public ImageView icon;
		public ImageButton reply;
		public ImageButton retweet;
	}
}
