/*
 * Shows the courses tab: an ad view at the top and three buttons, each starting CourseListActivity
 * on one published ranking list. The list name, logo, toast text and mode travel in the intent,
 * and each resume logs a page event to Flurry.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.provider.GolfModel;
import com.velteza.coursecritic.util.AdManager;
import com.flurry.android.FlurryAgent;

/**
 * Courses tab. Each button opens CourseListActivity on one ranking list, with its logo, toast and
 * list mode.
 */
public class CoursesActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_courses);

        ViewGroup adFrame = (ViewGroup) findViewById(R.id.ad_frame);
        // The ad view comes from the shared AdManager instance for the courses slot and fills
        // ad_frame.
        adFrame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_COURSES));

        findViewById(R.id.btn_courses_100_greatest).setOnClickListener(this);
        findViewById(R.id.btn_courses_100_public).setOnClickListener(this);
        findViewById(R.id.btn_courses_state).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning from a list counts as another view.
        FlurryAgent.onEvent("Courses Page");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_courses_100_greatest:
            // Both 100 lists share one toast text and allow sorting; the state list gets state
            // sections instead.
            openList(GolfModel.Ranking.LIST_100_GREATEST, R.drawable.title_100_greatest,
                    R.string.courses_toast_best_100, CourseListActivity.FLAG_ALLOW_SORTING);
            break;
        case R.id.btn_courses_100_public:
            openList(GolfModel.Ranking.LIST_100_GREATEST_PUBLIC, R.drawable.title_100_public,
                    R.string.courses_toast_best_100, CourseListActivity.FLAG_ALLOW_SORTING);
            break;
        case R.id.btn_courses_state:
            openList(GolfModel.Ranking.LIST_BEST_IN_STATE, R.drawable.title_best_in_state,
                    R.string.courses_toast_best_state,
                    CourseListActivity.FLAG_ENABLE_STATE_SECTIONS);
            break;
        }
    }

    /**
     * CourseListActivity reads its mode from the intent flags, compared for equality.
     */
    private void openList(String listName, int logoResId, int toastResId, int flags) {
        Intent intent = new Intent(this, CourseListActivity.class);
        intent.putExtra(CourseListActivity.EXTRA_LIST_NAME, listName);
        intent.putExtra(CourseListActivity.EXTRA_LIST_LOGO, logoResId);
        // The string is resolved here, so CourseListActivity gets text rather than a resource id.
        intent.putExtra(CourseListActivity.EXTRA_TOAST_MSG, getString(toastResId));
        // setFlags replaces all intent flags, so the intent carries exactly one mode value.
        intent.setFlags(flags);
        startActivity(intent);
    }
}
