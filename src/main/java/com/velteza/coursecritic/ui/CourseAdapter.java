/*
 * Binds rows of a course cursor into list items for a course list. newView inflates each row once
 * and stores its child views in a ViewHolder tag, and bindView fills them from the current row.
 * When state headers are enabled, a header appears only where the state differs from the row
 * before it. The SectionIndexer methods derive sections from the distinct states in cursor order.
 * That array is cached in mStateSections until changeCursor clears it. Several methods move the
 * shared cursor, so its position is only meaningful inside each call.
 */
package com.velteza.coursecritic.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.golf.CourseCritic;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CourseAdapter extends CursorAdapter implements SectionIndexer,
        View.OnClickListener {

    /**
     * Groups thousands, e.g. 6842 becomes "6,842".
     */
    private static final DecimalFormat sYardsFormat = new DecimalFormat(
            "###,###");
    /**
     * Always two decimals and no forced integer digit, e.g. 7.5 becomes "7.50" and 0.5 becomes
     * ".50".
     */
    private static final DecimalFormat sPointsFormat = new DecimalFormat(
            "###.00");

    private boolean mShowStateHeaders;
    private boolean mShowArchitects;
    private boolean mShowParsAndYards;
    /**
     * When true, the architect, par and yards are shown only if the matching preferences allow it;
     * outside search results they are always shown.
     */
    private boolean mIsSearchResult;

    /**
     * Distinct states in first-seen cursor order, built lazily by getSections; null means not
     * built yet.
     */
    private String[] mStateSections;

    public CourseAdapter(Context context, Cursor c,
            boolean showStateHeaders, boolean isSearchResult) {

        // The false argument turns off automatic requery, so new data arrives only through
        // changeCursor.
        super(context, c, false);

        mShowStateHeaders = showStateHeaders;
        mIsSearchResult = isSearchResult;
        // Preferences are read once here, so a later change takes effect only in a new adapter.
        mShowArchitects = CourseCritic.shouldShowArchitects(context);
        mShowParsAndYards = CourseCritic.shouldShowParsAndYards(context);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Drops the cached sections so the next getSections call rebuilds them from the new
        // cursor.
        mStateSections = null;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            // Falls back to the superclass when the cursor is missing or closed, or the position
            // is out of range.
            if (cursor.moveToPosition(position)) {
                // Only ranked items report their course id; all others
                // report -1.
                if (cursor.getInt(cursor.getColumnIndex("rank")) > 0) {
                    // Unranked rows all report -1, so several rows can share that id.
                    return cursor.getLong(cursor.getColumnIndex("course_id"));
                }
                return -1;
            }
        }
        return super.getItemId(position);
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        // Holder set by newView, so no child lookups are needed while binding.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // When headers are off, header visibility is never touched and keeps whatever the layout
        // gives it.
        if (mShowStateHeaders) {

            // Get state of the current cursor position.
            String state = c.getString(c.getColumnIndex("state"));

            // Get the state of the previous cursor position. If the
            // Cursor is currently in the first position or the
            // previous position has been updated to the current position.
            String prevState = state;

            // Stepping back and then forward again restores the position, which the rest of
            // bindView relies on to read the current row.
            if (!c.isFirst()) {
                // Move cursor back to previous and get its state.
                if (c.moveToPrevious()) {
                    prevState = c.getString(c.getColumnIndex("state"));
                    // Move the cursor forward to its original position.
                    c.moveToNext();
                }
            }

            // Hide the state header if the current item has the
            // same current state as the previous one.
            if (state.equals(prevState) && !c.isFirst()) {
                // The isFirst check makes the first row always show its header, e.g. states CA,
                // CA, NV give a header on rows 0 and 2 only.
                viewHolder.header.setVisibility(View.GONE);
            } else {
                viewHolder.header.setText(state);
                viewHolder.header.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.facilityName.setText(c.getString(c
                .getColumnIndex("facility_name")));

        // Construct location string of city, state (course type).
        StringBuilder sb = new StringBuilder();
        sb.append(c.getString(c.getColumnIndex("city")));
        sb.append(", ").append(c.getString(c.getColumnIndex("state")));
        sb.append(" (").append(c.getString(c.getColumnIndex("course_type")));
        sb.append(")");
        String locationStr = sb.toString();

        viewHolder.location.setText(locationStr);
        
        // If this check fails, the architect text is not set at all.
        if (!mIsSearchResult || mShowArchitects) {
            viewHolder.architect.setText(c.getString(c
                    .getColumnIndex("architect")));
        }

        int rank = -1;
        float points = -1;
        try {
            // The defaults of -1 stay when a column read throws; if rank is read and points then
            // fails, rank keeps its value.
            rank = c.getInt(c.getColumnIndex("rank"));
            // Points are stored in hundredths, e.g. 750 gives 7.5.
            points = c.getFloat(c.getColumnIndex("points")) / 100f;
        } catch (Exception e) {
            // Rank or points not present.
        }

        // Unranked rows show an empty rank.
        viewHolder.rank.setText(rank > 0 ? Integer.toString(rank) : "");

        if (points > 0) {
            viewHolder.pointsTag.setVisibility(View.VISIBLE);
            // Tag and text are hidden or cleared together so a reused row shows no value from an
            // earlier course.
            viewHolder.points.setText(sPointsFormat.format(points));
        } else {
            viewHolder.pointsTag.setVisibility(View.GONE);
            viewHolder.points.setText("");
        }

        int yards = c.getInt(c.getColumnIndex("yards"));
        // Example: 6842 shows as "6,842" with its tag; 0, or a search result with the preference
        // off, hides the tag and clears the text.
        if (yards > 0 && (!mIsSearchResult || mShowParsAndYards)) {
            viewHolder.yardsTag.setVisibility(View.VISIBLE);
            viewHolder.yards.setText(sYardsFormat.format(yards));
        } else {
            viewHolder.yardsTag.setVisibility(View.GONE);
            viewHolder.yards.setText("");
        }

        int par = c.getInt(c.getColumnIndex("par"));
        if (par > 0 && (!mIsSearchResult || mShowParsAndYards)) {
            viewHolder.parTag.setVisibility(View.VISIBLE);
            viewHolder.par.setText(Integer.toString(par));
        } else {
            viewHolder.parTag.setVisibility(View.GONE);
            viewHolder.par.setText("");
        }

        // Every row's more button shares this adapter as its listener.
        viewHolder.more.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Turns a plain tap on the more button into a long click on that same view, so whatever
        // handles long clicks runs for a tap as well.
        v.performLongClick();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.item_course, null, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.header = (TextView) view
                .findViewById(R.id.item_course_header);
        viewHolder.facilityName = (TextView) view
                .findViewById(R.id.item_course_name);
        viewHolder.location = (TextView) view
                .findViewById(R.id.item_course_location);
        viewHolder.architect = (TextView) view
                .findViewById(R.id.item_course_architect);
        viewHolder.yards = (TextView) view.findViewById(R.id.item_course_yards);
        viewHolder.par = (TextView) view.findViewById(R.id.item_course_par);
        viewHolder.points = (TextView) view
                .findViewById(R.id.item_course_points);
        viewHolder.rank = (TextView) view.findViewById(R.id.item_course_rank);
        viewHolder.more = (ImageView) view.findViewById(R.id.btn_course_more);
        viewHolder.yardsTag = (ImageView) view
                .findViewById(R.id.item_course_yards_tag);
        viewHolder.parTag = (ImageView) view
                .findViewById(R.id.item_course_par_tag);
        viewHolder.pointsTag = (ImageView) view
                .findViewById(R.id.item_course_points_tag);

        // The holder is kept as the tag so bindView can reuse it when the row is recycled.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns 0 if the cursor is missing or empty, or if no row has the section's state.
        int position = 0;
        // Linearly searches for the state associated with the
        // provided section using the section array given passed
        // in order to translate it to the first position with
        // the corresponding state.
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            // The section must be a valid index into getSections, or the lookup throws.
            String desiredState = (String) getSections()[section];
            // Linear scan that stops at the first row whose state matches, e.g. sections [CA, NV]
            // and section 1 give the first NV row.
            do {
                String state = cursor.getString(cursor.getColumnIndex("state"));
                if (desiredState.equals(state)) {
                    position = cursor.getPosition();
                    break;
                }
            } while (cursor.moveToNext());
        }

        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Stays 0 when the cursor is missing or the position is out of range.
        int section = 0;
        // Translates a list position to a section by using the
        // section array. Sections are state abbreviations so the
        // state for the given position is used to index into the
        // section array.
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            String state = cursor.getString(cursor.getColumnIndex("state"));
            // The sections are in cursor order, which need not be sorted, so they are searched
            // one by one.
            section = Arrays.asList(getSections()).indexOf(state);
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        // Distinct states in order of first appearance, e.g. rows CA, CA, NV, CA give [CA, NV].
        String[] sections;
        if (mStateSections != null) {
            sections = mStateSections;
        } else {
            List<String> states = new ArrayList<String>();
            Cursor cursor = getCursor();
            // An empty or missing cursor yields an empty array, which is cached like any other
            // result.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String state = cursor.getString(cursor
                            .getColumnIndex("state"));
                    // contains is a linear list search, so the build costs rows times distinct
                    // states.
                    if (!states.contains(state)) {
                        states.add(state);
                    }
                } while (cursor.moveToNext());

            }
            mStateSections = new String[states.size()];
            // toArray fills the pre-sized array, so the cache and the return value are the same
            // object.
            sections = mStateSections = states
                    .toArray(mStateSections);
        }
        return sections;
    }

    /**
     * Holds one inflated row's child views; each tag image is hidden or shown together with its
     * value text.
     */
    class ViewHolder {
        TextView facilityName;
        TextView location;
        TextView architect;
        TextView points;
        TextView yards;
        TextView par;
        TextView rank;
        TextView header;
        ImageView more;
        ImageView yardsTag;
        ImageView pointsTag;
        ImageView parTag;
    }

}
