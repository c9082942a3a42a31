package com.bririlin.appstudio.util.subscription;

import android.content.Context;

/**
 * The user's subscription account.
 */
public interface AccountManager {

    boolean isLogin();

    String getAccountEmail();

    /**
     * Logs out a logged-in user, else asks for the log-in.
     */
    void openAccount(Context context);
}
