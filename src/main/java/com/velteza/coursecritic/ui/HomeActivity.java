/*
 * Home tab page: adds an ad to its frame once when created, and on every resume logs a page event
 * and replays the logo and subtitle entrance animations, so they run again each time the tab comes
 * back into view.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.util.AdManager;
import com.flurry.android.FlurryAgent;

public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_home);

        ViewGroup adFrame = (ViewGroup) findViewById(R.id.ad_frame);
        adFrame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_HOME));
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onEvent("Home Page");

        // Play home animations
        Animation logoAnim = AnimationUtils.loadAnimation(this, R.anim.home_logo_in);
        // Both animations are loaded anew on each resume and start together; their timing comes
        // from the animation resources.
        findViewById(R.id.home_logo).startAnimation(logoAnim);
        
        Animation subtitleAnim = AnimationUtils.loadAnimation(this, R.anim.home_subtitle_in);
        findViewById(R.id.home_subtitle).startAnimation(subtitleAnim);
    }
}
