package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.tracking.AppStudioGATracker;

/**
 * Base of every screen of the app.
 */
public class AppStudioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStudioCore.getInstance().setActivityOrientation(this);
    }

    /**
     * @return the orientation of the current configuration.
     */
    public PageOrientation getOrientation() {
        return PageOrientation.getPageOrientation(getResources().getConfiguration().orientation);
    }

    public boolean isGAEnabled() {
        return AppStudioGATracker.isGAEnabled();
    }
}
