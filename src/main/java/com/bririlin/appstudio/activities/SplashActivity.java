package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;

/**
 * The launcher: shows the splash image, asks for consent on first run and hands on to the issue
 * manager, or opens the issue in a single-issue app.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStudioCore core = AppStudioCore.getInstance();
        core.setActivityOrientation(this);

        ImageView splash = new ImageView(this);
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        splash.setImageResource(core.getSplashImageResourceId(PageOrientation.getPageOrientation(getResources().getConfiguration().orientation)));
        setContentView(splash);

        Issue issue = Constants.SINGLE_ISSUE_APP ? Issue.getLatestIssue(core.getReadableDatabase()) : null;
        if (issue != null) {
            core.startPageViewActivity(this, issue.getIdentifier());
        } else {
            startActivity(new Intent(this, core.getIssueManagerActivityClass()));
        }
        // Started last, so the consent screen is on top of the one it hands on to.
        if (core.showUserConsentView()
                && !getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getBoolean("user_consent_taken_preference", false)) {
            startActivity(new Intent(this, UserConsentActivity.class));
        }
        finish();
    }
}
