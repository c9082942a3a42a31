package com.bririlin.appstudio.tracking;

import android.app.Application;

import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

/**
 * The app's tracker. Google Analytics itself is not part of this build, so each event is written to
 * the log as one hit line.
 */
public class AppStudioGATrackerV3 extends AppStudioGATracker {
    private static final String TAG = "AppStudioGATrackerV3";

    public AppStudioGATrackerV3(Application application) {
        super(application);
    }

    @Override
    protected void send(String category, String action, String label, long value) {
        Log.i(TAG, "hit t=event tid=" + Constants.GA_TRACKING_ID + " ec=" + category + " ea=" + action + " el=" + label + " ev=" + value);
    }
}
