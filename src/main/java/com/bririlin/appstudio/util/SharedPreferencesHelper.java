package com.bririlin.appstudio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preference files of the app's state: the user's settings and the last viewed issue and
 * publication. clearUsedPreferences empties them when the application state is reset.
 */
public class SharedPreferencesHelper {

    public static final String USERS_SETTINGS_PREFERENCES = "users_settings";
    public static final String APP_STATE_PREFERENCES = "app_state";

    private static final String[] USED_PREFERENCES = { USERS_SETTINGS_PREFERENCES, APP_STATE_PREFERENCES };

    public static SharedPreferences getUsersSettingsPreferences(Context context) {
        return context.getSharedPreferences(USERS_SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppStatePreferences(Context context) {
        return context.getSharedPreferences(APP_STATE_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void clearUsedPreferences(Context context) {
        for (String name : USED_PREFERENCES) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}
