package com.bririlin.appstudio.plugin.handlers;

import android.content.Context;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

/**
 * Hands settings to the push notification provider. No provider SDK is part of this build, so the
 * opt-out is kept in the app preferences.
 */
public class NotificationProviderHandler {
    private static final String TAG = "NotificationProviderHandler";
    private static final String OPT_OUT_PREFERENCE = "notifications_opt_out_preference";

    /**
     * Sets the push provider's opt-out.
     *
     * @param optOut true to stop push notifications.
     * @param fromSettings true when the change comes from the app's settings screen.
     */
    public void setOptOutState(boolean optOut, boolean fromSettings) {
        Log.d(TAG, "Push opt-out: " + optOut);
        AppStudioCore.getAppContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean(OPT_OUT_PREFERENCE, optOut).apply();
    }
}
