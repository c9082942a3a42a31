package com.bririlin.appstudio.tracking;

import com.bririlin.appstudio.AppStudioCore;

/**
 * Tracking of billing outcomes that have no screen of their own.
 */
public class TrackingEventManager {

    public static void notifyRestoreTransactionComplete(boolean success) {
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackRestoreTransactionsEvent(success);
        }
    }
}
