/*
 * Top-level tab container that starts an analytics session, builds five tabs each hosting its own
 * activity, and opens on the home tab. The action bar's home button and its separator are hidden
 * here, and the settings button opens SettingsActivity. The session is ended in onStop only when
 * the activity is finishing, so being stopped in the background keeps it open. showProgress lets
 * callers toggle the shared progress bar.
 */
package com.velteza.coursecritic.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.velteza.coursecritic.R;
import com.flurry.android.FlurryAgent;

public class MainActivity extends TabActivity implements View.OnClickListener {

    // @formatter:off
    private static final String TAB_HOME      = "home";
    private static final String TAB_COURSES   = "courses";
    private static final String TAB_FAVORITES = "favorites";
    private static final String TAB_RATE      = "rate";
    private static final String TAB_SOCIAL    = "social";
    // @formatter:on

    private TabHost mTabHost;
    private ProgressBar mProgress;

    @Override
    protected void onStop() {
        // A stop while still alive, such as moving to the background, keeps the session running.
        if (isFinishing()) {
            FlurryAgent.onEndSession(this);
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        mTabHost = getTabHost();
        mProgress = (ProgressBar) findViewById(R.id.progress);

        findViewById(R.id.action_home).setVisibility(View.GONE);
        findViewById(R.id.action_separator_home).setVisibility(View.GONE);
        
        findViewById(R.id.action_settings).setOnClickListener(this);

        // Tabs appear in the order they are added, with home first.
        addTab(TAB_HOME, R.string.home, R.drawable.ic_tab_home, HomeActivity.class);
        addTab(TAB_COURSES, R.string.courses, R.drawable.ic_tab_courses, CoursesActivity.class);
        addTab(TAB_FAVORITES, R.string.favorites, R.drawable.ic_tab_favorites, FavoritesActivity.class);
        addTab(TAB_RATE, R.string.rate, R.drawable.ic_tab_rate, RateActivity.class);
        addTab(TAB_SOCIAL, R.string.social, R.drawable.ic_tab_social, SocialActivity.class);

        mTabHost.setCurrentTabByTag(TAB_HOME);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.action_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            break;
        }
    }

    public void showProgress(boolean show) {
        // GONE removes the bar from layout, so hiding it also frees its space.
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a tab whose indicator shows the label string and icon, and whose content is a new
     * activity of the target class.
     */
    private void addTab(String tag, int labelId, int iconId, Class<?> target) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        spec.setIndicator(getString(labelId), getResources().getDrawable(iconId));
        spec.setContent(new Intent(this, target));
        mTabHost.addTab(spec);
    }
}
