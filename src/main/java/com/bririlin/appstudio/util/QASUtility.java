package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;

/**
 * Helpers shared by the screens.
 */
public class QASUtility {

    private static final String TAG = "QASUtility";

    /**
     * Opens the issue in the page view when it is viewable, else asks for its install.
     */
    public static void viewIssue(String issueId, Activity activity) {
        AppStudioCore core = AppStudioCore.getInstance();
        SQLiteDatabase db = core.getReadableDatabase();
        Issue issue = Issue.issueForIdentifier(db, issueId, true);
        if (issue == null) {
            Log.w(TAG, "No issue " + issueId);
        } else if (issue.viewable(db)) {
            core.startPageViewActivity(activity, issueId);
        } else {
            core.requestInstall(issueId);
        }
    }

    /**
     * Opens the url in a browser; offline, says there is no network.
     */
    public static void showLink(Context context, String url) {
        if (OfflineHelper.isOffline()) {
            new AlertDialog.Builder(context).setMessage(R.string.no_network_details)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to show " + url, e);
        }
    }

    /**
     * @return the issue's only orientation when it has one, else the view's.
     */
    public static PageOrientation getPageSupportedOrientation(View view, Issue issue) {
        int supported = issue.getSupportedOrientation();
        if (supported != Issue.SUPPORT_BOTH_ORIENTATION) {
            return PageOrientation.orientationForCode(supported);
        }
        return PageOrientation.getPageOrientation(view);
    }
}
