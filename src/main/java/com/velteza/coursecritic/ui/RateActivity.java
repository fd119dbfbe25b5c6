/*
 * Rate tab page showing an ad and logging a page event on every resume. Both buttons log their own
 * analytics event and then open the same CourseSearchActivity, so the choice between rating and
 * commenting is recorded only in analytics and not passed to the search screen.
 */
package com.velteza.coursecritic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velteza.coursecritic.R;
import com.velteza.coursecritic.util.AdManager;
import com.flurry.android.FlurryAgent;

public class RateActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_rate);

        ViewGroup adFrame = (ViewGroup) findViewById(R.id.ad_frame);
        adFrame.addView(AdManager.getInstance().createAdView(this, AdManager.AD_RATE));
        
        findViewById(R.id.btn_rate).setOnClickListener(this);
        findViewById(R.id.btn_comment).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.onEvent("Ratings Page");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // This intent is identical to the comment case; no extra tells the search screen which
        // button was pressed.
        case R.id.btn_rate:
            FlurryAgent.onEvent("Rating Rate Search");
            startActivity(new Intent(this, CourseSearchActivity.class));
            break;
        case R.id.btn_comment:
            FlurryAgent.onEvent("Rating Comment Search");
            startActivity(new Intent(this, CourseSearchActivity.class));
            break;
        }
    }
}
