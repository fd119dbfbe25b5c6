/*
 * Hosts four favorite lists as child activities in one screen, each shown as a page of a
 * horizontally switching Workspace, with a row of page circles and an ad above. onCreate starts
 * each list through the local activity manager, keyed by its display name, and adds the list's
 * window view as the next page, so call order fixes page indices 0 to 3. Switching pages calls
 * onScreenSwitch, which highlights the matching circle and asks the manager for the list under the
 * same name. The visible page index is saved and restored when the activity is recreated.
 */
package com.velteza.coursecritic.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.ui.widget.Workspace;
import com.velteza.coursecritic.util.AdManager;
import com.flurry.android.FlurryAgent;

public class FavoritesActivity extends ActivityGroup implements
        View.OnClickListener, Workspace.ScreenSwitchListener {

    /**
     * Bundle key that onSaveInstanceState writes the page index under and onCreate reads it back
     * from.
     */
    private static final String KEY_STATE_PAGE = "state_page";

    private Workspace mWorkspace;
    /**
     * Holds one indicator view per page; child i is marked selected exactly when page i is
     * current.
     */
    private ViewGroup mCircleHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_favorites);

        ViewGroup adFrame = (ViewGroup) findViewById(R.id.ad_frame);
        adFrame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_FAVORITES));

        mCircleHolder = (ViewGroup) findViewById(R.id.favorites_circle_holder);
        mWorkspace = (Workspace) findViewById(R.id.favorites_workspace);

        // Adding screens/(favorite lists)
        addFavoriteList("My Wish List",
                getString(R.string.favorites_empty_wish));
        addFavoriteList("My Pegboard",
                getString(R.string.favorites_empty_pegboard));
        addFavoriteList("My Favorites",
                getString(R.string.favorites_empty_faves));
        addFavoriteList("My Ratings",
                getString(R.string.favorites_empty_ratings));

        // Registered before setCurrentScreen below, so the initial page selection also passes
        // through onScreenSwitch.
        mWorkspace.setScreenSwitchListener(this);

        // Shows the saved page, or the first one, which lights its circle and resumes its list.
        int page = 0;
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_STATE_PAGE)) {
            page = savedInstanceState.getInt(KEY_STATE_PAGE);
        }
        mWorkspace.setCurrentScreen(page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so each return to this tab counts again, not just the first
        // creation.
        FlurryAgent.onEvent("Favorites Page");

        Animation arrowAnim = AnimationUtils.loadAnimation(this,
                R.anim.favorites_arrow_pulse);
        // Three repeats after the first run means the arrow pulses four times per resume, each run
        // starting from the beginning.
        arrowAnim.setRepeatCount(3);
        arrowAnim.setRepeatMode(Animation.RESTART);
        findViewById(R.id.favorites_arrow_right).startAnimation(arrowAnim);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the visible page so onCreate can show it again.
        outState.putInt(KEY_STATE_PAGE, mWorkspace.getCurrentScreen());
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts FavoriteListActivity under the id name, passing the name and empty-list message as
     * extras, and appends its decor view as the next workspace page; the first call becomes page
     * 0, the second page 1, and so on.
     */
    private void addFavoriteList(String name, String emptyMsg) {
        Intent faveList = new Intent(this, FavoriteListActivity.class);
        faveList.putExtra("list_name", name);
        faveList.putExtra("empty_msg", emptyMsg);
        Window win = getLocalActivityManager().startActivity(name, faveList);
        View list = win.getDecorView();
        list.setClickable(true);
        mWorkspace.addView(list);
    }

    /**
     * For example, position 2 with four circles selects the third circle and deselects the other
     * three.
     */
    private void updatePageCircles(int position) {
        for (int i = 0; i < mCircleHolder.getChildCount(); ++i) {
            mCircleHolder.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void onScreenSwitch(View v, int position) {
        updatePageCircles(position);

        // Positions outside 0 to 3 leave activity null, so nothing is started.
        String activity = null;
        // Each name must equal the id used in onCreate for the same page index, so the manager is
        // asked for the list already started under that id.
        switch (position) {
        case 0:
            activity = "My Wish List";
            break;
        case 1:
            activity = "My Pegboard";
            break;
        case 2:
            activity = "My Favorites";
            break;
        case 3:
            activity = "My Ratings";
            break;
        }

        if (activity != null) {
            Intent faveList = new Intent(this, FavoriteListActivity.class);
            getLocalActivityManager().startActivity(activity, faveList);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

}
