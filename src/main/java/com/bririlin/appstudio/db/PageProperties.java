package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.util.Constants;

/**
 * Whether an issue's pages are shown with hardware acceleration.
 */
public class PageProperties {

    public interface AccelerationCallback {
        void notifyAcceleration(boolean isEnabled);
    }

    /**
     * True when the issue was last modified after Constants.HA_WIDGET_RELEASE_DATE; the answer is
     * also told to the callback.
     */
    public static boolean shouldAccelerateIssue(Context context, SQLiteDatabase db, String issueIdentifier, AccelerationCallback callback) {
        Issue issue = Issue.issueForIdentifier(db, issueIdentifier, true);
        boolean accelerate = issue != null && issue.getLastModified() != null
                && issue.getLastModified().getTime() > Constants.HA_WIDGET_RELEASE_DATE;
        if (callback != null) {
            callback.notifyAcceleration(accelerate);
        }
        return accelerate;
    }
}
