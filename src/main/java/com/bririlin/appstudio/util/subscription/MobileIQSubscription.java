/*
 * For a logged-in account, asks the subscription service which issue identifiers that email may
 * read and marks each matching issue as bought by a third party. The end event is also sent when
 * no one is logged in, so listeners waiting for it hear back either way.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.subscription.SubscriptionService;

/**
 * Standard subscription: the subscription service tells which issues the logged-in user may read.
 */
public class MobileIQSubscription implements SubscriptionInterface {

    protected final Context mContext;

    public MobileIQSubscription(Context context) {
        mContext = context;
    }

    @Override
    public void handleLatestIssuesAvailability() {
        AccountManager account = AppStudioCore.getInstance().getAccountManager();
        if (account.isLogin()) {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            for (String identifier : SubscriptionService.authorisedIssues(account.getAccountEmail())) {
                Issue issue = Issue.issueForIdentifier(db, identifier, true);
                // Unknown identifiers are skipped, and an issue that already has a purchase date
                // keeps it rather than being marked again.
                if (issue != null && issue.getPurchaseDate() == null) {
                    issue.markAsPurchased(PurchaseMethods.THIRD_PARTY);
                }
            }
        }
        AppStudioCore.getEventCentre().send("AUTHORISE_ISSUES_END", new Bundle());
    }
}
